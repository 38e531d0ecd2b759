/*
 * Sends a text SMS through the Wireless Messaging API, and receives one message on each push
 * connection that has pending input.
 */
package joca;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class WmaImpl implements Runnable {

  public final Object sendSms(Object[] args) {
    try {
      String addr = "sms://" + args[0];
      MessageConnection c = (MessageConnection) Connector.open(addr);

      TextMessage m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
      m.setPayloadText(args[1].toString());
      c.send(m);

      c.close();
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    return null;
  }




  public void run() {
    String[] conns;
    MessageConnection mc;

    // listConnections(true) lists only connections with input waiting; each is opened and one
    // message is received.
    conns = PushRegistry.listConnections(true);
    if (conns != null) {
      for (int i = 0; i < conns.length; i++) {
        try {
          mc = (MessageConnection) Connector.open(conns[i]);
          mc.receive();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
}
