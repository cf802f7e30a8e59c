/*
 * Stand-in for the phone's JSR 120 (Wireless Messaging API) type javax.wireless.messaging.MessageConnection.
 * No registry serves that API; only the members the game calls are declared. Nothing implements it:
 * MicroEmulator's Connector has no sms:// handler, so every send fails and the paid store answers unpaid.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	Message newMessage(String type);

	void send(Message message) throws IOException;
}
