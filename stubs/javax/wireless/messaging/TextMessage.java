/*
 * Stand-in for the Wireless Messaging API (JSR 120), which the MIDP host jar
 * lacks: only the members the client calls.
 */
package javax.wireless.messaging;

/**
 * JSR 120 also declares getPayloadText, which this stub lacks.
 */
public interface TextMessage extends Message {
    void setPayloadText(String text);
}
