package com.calmelio.iview.xmlservice.client.process;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The default implementation of IEventListener.
 * 默认的连接信息事件监听器
 */
public class DefaultEventListener implements IEventListener	{
	
	/**
	 * Maps each EventType to its IEventHandler instance.
	 */
	private Map<EventType, IEventHandler> eventHandlerMap = new ConcurrentHashMap<EventType, IEventHandler>();
	
	/**
	 * Event types with no registered handler are ignored; the handler runs on the calling thread.
	 */
	public void process(EventType eventType) {
		if(eventHandlerMap.containsKey(eventType))	{
			IEventHandler handler = eventHandlerMap.get(eventType);
			handler.process();
		}
	}
	
	/**
	 * Register a specified EventType handler.
	 * @param eventType The Event type.
	 * @param handler The Event handler.
	 */
	public void addEventHandler(EventType eventType, IEventHandler handler) {
		// One handler per type; registering again replaces the earlier handler.
		eventHandlerMap.put(eventType, handler);
	}
	
	/**
	 * Remove specify EventType's handler.
	 * @param eventType Which the handler to remove.
	 */
	public void removeEventHandler(EventType eventType) {
		if(eventHandlerMap.containsKey(eventType))	{
			eventHandlerMap.remove(eventType);
		}
	}
	
	/**
	 * Register all Handlers. 
	 * @param map The map to register.
	 */
	public void setEventHandlerMap(Map<EventType, IEventHandler> map) {
		// All existing handlers are dropped, then the entries of the argument are copied in.
		eventHandlerMap.clear();
		eventHandlerMap.putAll(map);
	}
}
