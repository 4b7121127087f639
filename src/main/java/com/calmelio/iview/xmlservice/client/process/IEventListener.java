/*
 * Routes CONNECTED and DISCONNECTED events to handlers registered, and removable, per event type.
 */
package com.calmelio.iview.xmlservice.client.process;

/**
 * 事件监听器
 */
public interface IEventListener {
	public enum EventType {CONNECTED, DISCONNECTED};
	public void process(EventType eventType);
	public void addEventHandler(EventType eventType, IEventHandler handler);
	public void removeEventHandler(EventType eventType);
}
