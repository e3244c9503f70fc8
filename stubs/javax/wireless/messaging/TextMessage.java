package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: a text SMS.
 * Only the members the game calls are here.
 */
public interface TextMessage extends Message {
	public void setPayloadText(String data);
}
