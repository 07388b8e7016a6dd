/*
 * Stand-in for the JSR 120 (Wireless Messaging API) type of the same name, which no package
 * registry serves. It only declares the members the game calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String data);
}
