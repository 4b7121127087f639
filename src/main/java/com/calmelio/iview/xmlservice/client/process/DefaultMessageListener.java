package com.calmelio.iview.xmlservice.client.process;

import com.calmelio.iview.xmlservice.client.logging.Logger;
import com.calmelio.iview.xmlservice.client.util.SimpleThreadFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 默认的消息监听器
 */
public class DefaultMessageListener implements IMessageListener {

	/*
	 * This keeps the list of event handlers. We use CopyOnWriteArrayList here
	 * because the list of event handlers will not likely be modified, but they
	 * will be looped through often.
	 */
	private List<IMessageHandler> responsehandlers = new CopyOnWriteArrayList<IMessageHandler>();
	private List<IMessageHandler> notificationhandlers = new CopyOnWriteArrayList<IMessageHandler>();

	/*
	 * Responses containing one of these names are sent to the response
	 * handlers. Others are put into the cache.
	 */
	private List<String> asynResponses = new CopyOnWriteArrayList<String>();

	/*
	 * messageCache used for holding responses until they are fetched by
	 * synchronous message processing.
	 */
	private MessageCache messageCache = MessageCache.getInstance();

	/**
	 * Snapshot of the notification handlers; it stays null until the first one is added. It is
	 * volatile, so the dispatching threads see the newest array.
	 */
	private volatile IMessageHandler[] mhs = null;

	/**
	 * Both pools are static, so every listener instance shares them; they are created once under
	 * the class lock.
	 */
	private static ExecutorService m_responseExecutorService;
	private static ExecutorService m_notificationexecutorService;

	private String responseTag = "<Response>";
	private String notificationTag = "<Notification>";

	private void initExecutorService() {
		synchronized (DefaultMessageListener.class) {
			if (m_responseExecutorService == null) {
				// Response pool: 5 core threads, 50 queued tasks, and extra threads up to 25 only
				// once the queue is full; idle extras stop after 300 s.
				m_responseExecutorService = new ThreadPoolExecutor(5, 25, 300,
						TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(50),
						new SimpleThreadFactory("MessageProcessor"),
						new RejectedExecutionHandler() {
							@Override
							public void rejectedExecution(Runnable r,
									ThreadPoolExecutor executor) {
								Logger.info("Response MessageProcessor is too busy, "
										+ "execute the task in current thread - "
										+ Thread.currentThread().getName());
								// When threads and queue are all in use, the task runs on the
								// submitting thread instead of being dropped.
								r.run();
							}
						});
			}

			if (m_notificationexecutorService == null) {
				// Notification pool: 20 core threads, 500 queued tasks, at most 50 threads.
				m_notificationexecutorService = new ThreadPoolExecutor(20,
						50, 300, TimeUnit.SECONDS,
						new LinkedBlockingQueue<Runnable>(500),
						new SimpleThreadFactory("MessageProcessor"),
						new RejectedExecutionHandler() {
							@Override
							public void rejectedExecution(Runnable r,
									ThreadPoolExecutor executor) {
								Logger.info("MessageProcessor is too busy, "
										+ "execute the task in current thread - "
										+ Thread.currentThread().getName());
								r.run();
							}
						});
			}
		}
	}

	public DefaultMessageListener() {
		initExecutorService();
	}

	public void onPerform(MessageInfo info) {
		String message = info.getMessage();
		int repind = message.indexOf(responseTag);
		// The check is > 0, so a tag at index 0 is not counted; the response check comes first, so
		// a message with both tags is a response.
		if (repind > 0) {
			handleResponse(info);
		} else {
			int notind = message.indexOf(notificationTag);
			if (notind > 0) {
				handleNotification(info);
			}
		}

	}

	/* Extracts the RequestID that is used as the cache key. */
	private Pattern requestIdPattern = Pattern
			.compile("<RequestID>(.*?)</RequestID>");

	private void handleResponse(final MessageInfo info) {
		m_responseExecutorService.execute(new Runnable() {

			@Override
			public void run() {
				boolean isAsyn = false;
				// A response containing any registered name after index 0 goes to the handlers in
				// order until one marks it handled.
				if (asynResponses.size() > 0) {
					for (String response : asynResponses) {
						int repind = info.getMessage().indexOf(response);
						if (repind > 0) {
							for (IMessageHandler messageHandler : responsehandlers) {
								messageHandler.onPerform(info);
								if (info.isHandled()) {
									break;
								}
							}

							isAsyn = true;
							break;

						}
					}
				}

				// All other responses are cached by RequestID for a thread waiting in
				// MessageCache.get; one without a RequestID is not stored.
				if (!isAsyn) {
					// The lazy match takes the first element only, e.g.
					// "<RequestID>42</RequestID>" caches under "42".
					Matcher idMatcher = requestIdPattern.matcher(info
							.getMessage());
					if (idMatcher.find()) {
						try {
							String id = idMatcher.group(1);
							messageCache.add(id, info);
						} catch (Exception e) {
							Logger.warn(e.getMessage());
						}
					}
				}

			}
		});

	}

	private void handleNotification(final MessageInfo info) {
		Logger.info("Get a Notification:" + info.getMessage());
		// Until a notification handler is added, notifications are only logged.
		if (mhs == null) {
			return;
		}

		m_notificationexecutorService.execute(new Runnable() {

			@Override
			public void run() {
				// Iterates the snapshot, so a handler added while this runs is not called for this
				// message.
				for (int i = 0; i < mhs.length; i++) {
					mhs[i].onPerform(info);
					if (info.isHandled()) {
						break;
					}
				}

			}
		});

	}

	@Override
	public void addResponseHandler(IMessageHandler handler) {
		responsehandlers.add(handler);
	}

	@Override
	public void addNotificationHandler(IMessageHandler handler) {
		this.notificationhandlers.add(handler);
		// The array is rebuilt on every add so the notification task can loop over it without
		// locking.
		mhs = notificationhandlers.toArray(new IMessageHandler[0]);
	}

	@Override
	public void addAsynResponseName(String responseName) {
		asynResponses.add(responseName);

	}

}
