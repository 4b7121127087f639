/*
 * No-argument callback that a listener runs for a registered event type.
 */
package com.calmelio.iview.xmlservice.client.process;

/**
 * 事件处理器
 */
public interface IEventHandler {
	public void process();
}
