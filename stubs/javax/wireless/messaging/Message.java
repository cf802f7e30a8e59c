/*
 * Stand-in for the phone's JSR 120 (Wireless Messaging API) type javax.wireless.messaging.Message.
 * No registry serves that API; only the member the game calls is declared. Nothing implements it:
 * MicroEmulator's Connector has no sms:// handler, so every send fails and the paid store answers unpaid.
 */
package javax.wireless.messaging;

public interface Message {
	void setAddress(String address);
}
