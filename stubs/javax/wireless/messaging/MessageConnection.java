package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: the connection
 * Connector.open("sms://...") would return. The host has no sms:// connection, so the game's
 * paid SMS never gets one and answers unpaid. Only the members the game calls are here.
 */
public interface MessageConnection extends Connection {
	public static final String TEXT_MESSAGE = "text";

	public Message newMessage(String type);

	public void send(Message msg) throws IOException;
}
