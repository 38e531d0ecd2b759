/*
 * Stand-in for the phone's SMS sending, which the emulator lacks. MicroEmulator
 * opens "sms://<number>" with the class org.microemu.cldc.<protocol>.Connection;
 * this one sends nothing out but records each text message sent: in SENT
 * ("<number> <text>"), on standard output and, when the system property
 * "sms.log" names a file, in that file.
 */
package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    /** The messages sent so far, "<number> <text>" */
    public static final List<String> SENT = Collections.synchronizedList(new ArrayList<String>());

    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        Connection connection = new Connection();
        connection.number = name.substring(name.indexOf("://") + 3);
        if (connection.number.length() == 0) {
            throw new IOException("no number in " + name);
        }
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        return new Text();
    }

    public void send(Message message) throws IOException {
        String record = number + " " + ((Text) message).text;
        SENT.add(record);
        System.out.println("sms sent to " + record);
        String log = System.getProperty("sms.log");
        if (log != null) {
            FileWriter out = new FileWriter(log, true);
            out.write(record + "\n");
            out.close();
        }
    }

    public Message receive() throws IOException {
        throw new IOException("the stand-in receives no messages");
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        String text;

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
