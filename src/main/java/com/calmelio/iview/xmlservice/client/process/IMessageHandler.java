/*
 * Receives each dispatched MessageInfo; marking it handled ends the dispatch loops.
 */
package com.calmelio.iview.xmlservice.client.process;

/**
 * 消息处理器
 */
public interface IMessageHandler {
	public void onPerform(MessageInfo info);
}
