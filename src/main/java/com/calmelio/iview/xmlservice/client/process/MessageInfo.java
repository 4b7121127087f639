package com.calmelio.iview.xmlservice.client.process;

import java.util.GregorianCalendar;

/**
 * Description: the message model used when processing data. Holds the
 * responses and the notifications received from the server: the message
 * content, the server address, whether the message has been handled and its
 * expiry time.
 * 
 */
public class MessageInfo {

	/*
	 * the message received from client or server(It's will be responses or
	 * notifications)
	 */
	private String message;

	/*
	 * the message sent from the IP address.(IP address of the client or the
	 * server)
	 */
	private String serverAddressInfo;

	/*
	 * message has process status. All the messages are send to the real handler
	 * for each handler (When the messages have been processed once, the
	 * following handlers will not do processing.)
	 */
	private boolean handled = false;

	/*
	 * Time in milliseconds after which the message is expired.
	 */
	private long expiry;

	/**
	 * Constructor.
	 * 
	 * @param message
	 *            The message content.
	 * @param serverAddressInfo
	 *            The server address information.
	 * @param timeOut
	 *            The object exist the time.
	 */
	public MessageInfo(String message, String serverAddressInfo, long timeOut) {
		this.message = message;
		this.serverAddressInfo = serverAddressInfo;
		// expiry is an absolute time in ms, e.g. created at T with timeOut 30000 it expires at T +
		// 30000; a zero or negative timeOut makes it expire at once.
		this.expiry = new GregorianCalendar().getTimeInMillis() + timeOut;
	}

	/**
	 * Get the message content.
	 * 
	 * @return message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Get the server address information.
	 * 
	 * @return serverAddressInfo
	 */
	public String getServerAddressInfo() {
		return serverAddressInfo;
	}

	/**
	 * Get the object has been processed.
	 * 
	 * @return handled
	 */
	public boolean isHandled() {
		return handled;
	}

	/**
	 * Set the object has been processed statue.
	 * 
	 * @param handled
	 *            Object has been processed statue
	 */
	public void setHandled(boolean handled) {
		// The flag is never reset here, so a reused instance stops every handler chain at the
		// first handler.
		this.handled = handled;
	}

	/**
	 * Gets the object expired time.
	 * 
	 * @return expiry expired time
	 */
	public long getExpiry() {
		return expiry;
	}

	/**
	 * Sets the object expired time.
	 * 
	 * @param m_expiry
	 *            The object expired time
	 */
	public void setExpiry(long m_expiry) {
		// Takes an absolute time in ms, not a duration as the constructor does.
		this.expiry = m_expiry;
	}

	/**
	 * Whether the expiry time has been reached.
	 * 
	 * @return true if the message is expired
	 */
	public boolean isExpired() {
		// A message counts as expired from the exact expiry instant onward, because the check is
		// <=.
		return expiry <= new GregorianCalendar().getTimeInMillis();
	}
}
