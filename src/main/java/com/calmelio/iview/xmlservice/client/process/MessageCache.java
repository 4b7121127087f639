package com.calmelio.iview.xmlservice.client.process;

import com.calmelio.iview.xmlservice.client.exception.IViewException;
import com.calmelio.iview.xmlservice.client.logging.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * this class is used for caching response message from server. when response
 * arrived the waiting thread could consumer it. When connection is lost
 * between client and server while sending/receiving messages the thread would
 * be blocked in get method, so the wait has a timeout of 1 minute。作为消息的缓存在响应对象请求是，
 * 会从这部分缓存中获取。关于消息超时后；get()方法中会进行超时校验，当超过1分钟后抛出IViewException异常。
 * 
 */
public class MessageCache {

	/*
	 * the dataStore is used to store response message from server. expired
	 * data is removed during cleanup. Cache key is the RequestID, cached value
	 * is response message.
	 */
	private ConcurrentHashMap<String, MessageInfo> dataStore = new ConcurrentHashMap<String, MessageInfo>();

	/**
	 * Used only to wake waiters; they also poll every 500 ms, so a missed notify costs at most
	 * that.
	 */
	private Object signal = new Object();

	private static MessageCache messageCache = new MessageCache();

	/**
	 * private constructor to prohibit create multiply instances
	 * 
	 */
	private MessageCache() {

	}

	/**
	 * Get message cache's unique instance.
	 * 
	 * @return message cache instance;
	 */
	public static MessageCache getInstance() {
		return messageCache;
	}

	/**
	 * get message body from cache, if not in the cache then process timeout.
	 * this method is executed in synchronous communication between client and
	 * server.
	 * 
	 * @param key
	 * @return the cached message, or null if it has expired
	 */
	public MessageInfo get(String key) throws Exception {

		long enterTime = System.currentTimeMillis();
		// The entry is not removed once read; callers remove it with delete.
		while (!dataStore.containsKey(key)) {
			synchronized (signal) {
				signal.wait(500);
			}

			long currentTime = System.currentTimeMillis();
			long passTime = currentTime - enterTime;
			// Gives up after more than 60 s, e.g. entered at 0 and still missing at 60500 ms; a
			// negative elapsed time keeps waiting.
			if (passTime >= 0 && passTime > 60 * 1000) {
				Logger.warn("Time out for message " + key + " , enter time: "
						+ enterTime + " , currentTime " + currentTime
						+ " costTime " + passTime);
				throw new IViewException("Timeout for get message, the key is: "
						+ key, IViewException.TIMEOUT);
			}
		}
		Logger.info("Message " + key + " arrives, Get it from cache.");
		MessageInfo vo = dataStore.get(key);

		// A message that arrived but already expired yields null, not an exception.
		if (vo == null || vo.isExpired()) {
			return null;
		}
		return vo;
	}

	/**
	 * delete message in the cache.
	 * 
	 * @param key
	 */
	public void delete(String key) {
		dataStore.remove(key);
	}

	/**
	 * add message to the cache. Expired messages are cleaned up once the cache
	 * holds 1024 entries or more.
	 * 
	 * @param key
	 * @param mInfo
	 */
	public void add(String key, MessageInfo mInfo) {
		Logger.info("Put a response message into Cache, Key: " + key);
		dataStore.put(key, mInfo);
		// Only expired entries are removed, so the cache can stay at 1024 or more and clean up on
		// every later add.
		if (dataStore.size() >= 1024) {
			cleanup();
		}

		// Wakes threads blocked in get right after the put, so they find the key on their next
		// check.
		synchronized (signal) {
			signal.notifyAll();
		}
	}

	/**
	 * delete all expired messages.
	 */
	private void cleanup() {
		Logger.info("Begin to clean response Cache:"
				+ System.currentTimeMillis());
		Iterator<Map.Entry<String, MessageInfo>> itEntry = dataStore.entrySet()
				.iterator();

		while (itEntry.hasNext()) {
			Map.Entry<String, MessageInfo> entry = itEntry.next();
			if (entry.getValue().isExpired()) {
				// Removing through the map while iterating is allowed because ConcurrentHashMap
				// iterators are weakly consistent.
				dataStore.remove(entry.getKey());
			}
		}
		Logger.info("clean Cache done ");
	}

}
