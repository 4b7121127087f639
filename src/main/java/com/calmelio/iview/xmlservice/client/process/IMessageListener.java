package com.calmelio.iview.xmlservice.client.process;

/**
 * 消息监听器
 */
public interface IMessageListener {

	/**
	 * callback method invoked after a message is received from server
	 * 
	 * @param info
	 *            message data received from server
	 */
	public void onPerform(MessageInfo info);

	public void addResponseHandler(IMessageHandler handler);

	public void addNotificationHandler(IMessageHandler handler);

	/**
	 * Responses whose text contains this name go to the response handlers instead of the cache.
	 */
	public void addAsynResponseName(String responseName);

}
