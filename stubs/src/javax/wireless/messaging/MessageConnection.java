/*
 * Stand-in for the JSR 120 (Wireless Messaging API) type of the same name, which no package
 * registry serves. It only declares the members the game calls. MicroEmulator has no "sms"
 * protocol, so Connector.open("sms://...") fails and no connection of this type is ever made:
 * every purchase answers unpaid.
 */
package javax.wireless.messaging;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    Message newMessage(String type);
}
