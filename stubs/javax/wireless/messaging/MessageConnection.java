/*
 * Stand-in for the Wireless Messaging API (JSR 120), which the MIDP host jar
 * lacks: only the members the client calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Unlike JSR 120, there is no BINARY_MESSAGE, no newMessage with an address, and no
 * setMessageListener.
 */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;

    Message receive() throws IOException;
}
