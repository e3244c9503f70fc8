package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves. The game uses it
 * only for its paid SMS; the host has no sms:// connection, so every purchase answers unpaid.
 * Only the members the game calls are here.
 */
public interface Message {
	public void setAddress(String addr);
}
