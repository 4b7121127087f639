/*
 * Keeps one XML message stream open over a socket, either dialed from the configuration or handed
 * in already accepted by a LocalSocketServer. start() launches a reader thread (run) and a watch
 * thread. The reader feeds each chunk it reads to processResponses, which splits the bytes into
 * complete messages and hands each one to the message listener. The watch thread probes a silent
 * socket once a minute and, for dialed connections only, redials. Outgoing messages go through
 * sendMessage onto a thread pool shared by every instance; sendMessage0 then writes them under a
 * write lock that the probe also takes. m_lastIOOperationTime, refreshed by reads, writes and
 * probes, is the shared state that decides whether a probe is due.
 */
package com.calmelio.iview.xmlservice.client.connection;

import com.calmelio.iview.xmlservice.client.XMLServiceConfiguration;
import com.calmelio.iview.xmlservice.client.exception.IViewException;
import com.calmelio.iview.xmlservice.client.logging.Logger;
import com.calmelio.iview.xmlservice.client.process.IEventListener;
import com.calmelio.iview.xmlservice.client.process.IMessageListener;
import com.calmelio.iview.xmlservice.client.process.MessageInfo;
import com.calmelio.iview.xmlservice.client.util.SimpleThreadFactory;
import com.calmelio.iview.xmlservice.client.util.StringHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class describes TCP connection
 */
public class TCPConnection implements Runnable {
	private Socket m_s = null;
	/**
	 * Serializes all socket writes; the watch thread takes it with tryLock so its probe never
	 * waits behind a slow write.
	 */
	private ReentrantLock m_writeLock = new ReentrantLock();
	/**
	 * Ends the reader loop and makes sendMessage refuse; it does not end the watch loop, so stop()
	 * alone leaves the watch thread free to redial.
	 */
	private volatile boolean m_stop = false;
	/**
	 * Only close() sets this, ending the watch loop at its next check.
	 */
	private volatile boolean m_stopWatch = false;
	private volatile boolean m_started = false;
	/**
	 * Holds decoded text between reads in unframed mode, because one read may end partway through
	 * a message.
	 */
	private StringBuffer m_responsesBuf = new StringBuffer();
	private String m_elementToken = "MCU_XML_API";
	private String m_remoteIP = null;
	private InetSocketAddress m_socketAddress = null;
	private int m_remotePort = 0;
	private int m_minThreadPoolSize = 5;
	private int m_maxThreadPoolSize = 20;
	/**
	 * Static, so one pool serves every connection in the JVM; its sizes come from whichever
	 * instance creates it first.
	 */
	private static ExecutorService m_executorService;
	private long m_connectedTime = 0;
	/**
	 * Starts at construction, so the first probe waits for a full minute of silence.
	 */
	private long m_lastIOOperationTime = System.currentTimeMillis();
	private String m_charset = "UTF-8";
	private int writeTimeout = 20; // seconds
	private IMessageListener messageListener = null;
	private IEventListener eventListener = null;
	private XMLServiceConfiguration config;
	private volatile Thread mainThread;
	private LocalSocketServer localServer = null;
	/**
	 * Selects length-prefixed frames (true) or raw XML text (false) for both reading and writing;
	 * no code in this class assigns it, so it holds false.
	 */
	private boolean enableMessageBlock = false;

	/**
	 * Constructor. Using for client
	 * 
	 * @param config - XMLServiceConfiguration
	 * @param messageListener - message listener
	 * @param eventListener - event listener
	 * @throws Exception
	 */
	public TCPConnection(XMLServiceConfiguration config,
			IMessageListener messageListener, IEventListener eventListener)
			throws Exception {
		this.config = config;
		// Dials before anything else; a failure throws IViewException before the pool exists or
		// any thread starts.
		m_s = getSocket(config);

		initExecutorService();

		m_connectedTime = System.currentTimeMillis();
		// Captured once here; after a redial in the watch thread, these fields keep the values of
		// the first socket.
		m_socketAddress = (InetSocketAddress) m_s.getRemoteSocketAddress();
		m_remoteIP = m_socketAddress.getHostName();
		m_remotePort = m_socketAddress.getPort();
		this.messageListener = messageListener;
		this.eventListener = eventListener;
	}

	/**
	 * Constructor for an already accepted client socket.
	 * 
	 * @param socket - Client socket
	 * @param server - LocalSocketServer
	 * @param config - XMLServiceConfiguration
	 * @param messageListener - message listener
	 * @param eventListener - event listener
	 * @throws Exception
	 */
	public TCPConnection(Socket socket, LocalSocketServer server,
			XMLServiceConfiguration config,
			IMessageListener messageListener, IEventListener eventListener)
			throws Exception {
		this.config = config;
		m_s = socket;
		// Set here because accepted sockets do not pass through getSocket.
		m_s.setKeepAlive(true);
		// A non-null server marks a server-side connection: the watch thread never redials it, and
		// run() deregisters it on exit.
		this.localServer = server;

		initExecutorService();

		m_connectedTime = System.currentTimeMillis();
		m_socketAddress = (InetSocketAddress) m_s.getRemoteSocketAddress();
		m_remoteIP = m_socketAddress.getHostName();
		m_remotePort = m_socketAddress.getPort();
		this.messageListener = messageListener;
		this.eventListener = eventListener;
	}

	/**
	 * Uses SSLSocketProvider when the configuration is secure, otherwise plain TCP with a 6000 ms
	 * connect timeout. Any exception closes the half-built socket and is rethrown as
	 * IViewException with DONOT_ESTABLISHED_CONNECTION; the final throw covers a socket that came
	 * back unconnected.
	 */
	private synchronized Socket getSocket(XMLServiceConfiguration config)
			throws IViewException {
		Socket soc = null;
		try {

			if (config.isSecure()) {
				soc = SSLSocketProvider.generateSSLSocket(config);
			} else {
				soc = new Socket();
				soc.connect(new InetSocketAddress(config.getServer(), config
						.getPort()), 6000);
			}
			soc.setKeepAlive(true);
			Logger.info("Main Socket created. ");

			if (soc.isConnected()) {
				return soc;
			}

		} catch (Exception e) {
			Logger.error(e);
			if (soc != null) {
				try {
					soc.close();
				} catch (IOException e1) {
					Logger.warn(e1.getMessage());
				}
			}
			throw new IViewException(e.getMessage(), IViewException.DONOT_ESTABLISHED_CONNECTION);
		}

		throw new IViewException("Can't establish connection.", IViewException.DONOT_ESTABLISHED_CONNECTION);
	}

	/**
	 * Check if the socket has been connected
	 * 
	 * @return true if the socket has been connected
	 */
	public boolean isConnected() {
		// Socket.isConnected stays true after close, so this reports that a connection was once
		// made, not that it is still live.
		return m_s.isConnected();
	}

	/**
	 * The method to start TCP connection
	 */
	public void start() {
		// Guards against a second start; only close() clears m_started.
		if (m_started) {
			Logger.info("Start TCP connection again? please check your code logic.");
			return;
		}
		startMainThread();
		startWatchThread();
		m_started = true;
	}

	/**
	 * The to start Main thread
	 */
	public void startMainThread() {
		// Also called by the watch thread after a redial: each call builds a fresh reader on the
		// current m_s and clears m_stop so sendMessage accepts again. The CONNECTED event runs on
		// the pool, so it fires on every redial too.
		mainThread = new Thread(this);
		m_stop = false;
		mainThread.setName("Main thread -" + m_s.getRemoteSocketAddress());
		mainThread.start();
		Logger.info("Main thread begin to work.");
		m_executorService.execute(new Runnable() {
			public void run() {
				eventListener.process(IEventListener.EventType.CONNECTED);
			}
		});
	}

	/**
	 * The to start Watch thread
	 */
	private void startWatchThread() {
		Logger.info("Begin to create Watch thread.");
		// Its own thread, not the shared pool: the loop never ends while the connection lives.
		new SimpleThreadFactory("Watch thread").newThread(new Runnable() {
			public void run() {
				// Counts consecutive failed redials; only a successful probe resets it, not a
				// successful redial.
				int reconnectTryTime = 0;
				boolean connected = false;
				while (!m_stopWatch) {
					long currentTime = System.currentTimeMillis();
					long passTime = currentTime
							- m_lastIOOperationTime;
					// Probes only after more than 60 s with no read, write or probe. Example: last
					// I/O 90 s ago triggers a probe; last I/O 30 s ago just sets connected.
					if (passTime > 60 * 1000) {
						Logger.debug("currentTime "
								+ currentTime + " lastIOOperationTime :"
								+ m_lastIOOperationTime);
						boolean locked = false;
						try {
							// If a writer holds the lock, the probe is skipped this round and
							// connected keeps its previous value.
							locked = m_writeLock.tryLock();
							if (locked) {
								Logger.debug("Get the write lock to check main thread.");
								// This throws once the socket is broken, which is the failure
								// signal; success counts as I/O.
								m_s.sendUrgentData(255);
								m_lastIOOperationTime = currentTime;
								reconnectTryTime = 0;
								connected = true;
								Logger.debug("main thread works fine.");
							}
						} catch (Exception e) {
							Logger.error("Socket is done, try to reconnect, reason: " + e.getMessage());
							// Closes the socket and interrupts the reader, whose finally block
							// fires DISCONNECTED.
							stop();
							connected = false;
						} finally {
							if (locked) {
								m_writeLock.unlock();
								Logger.debug("unlock the write lock in watch thread.");
							}
						}

						if (!connected && localServer == null) {
							if (reconnectTryTime < 10) {
								try {
									Logger.warn("Try to  reconnect server ("
											+ (reconnectTryTime + 1)
											+ " times)");
									m_s = getSocket(config);
									startMainThread();
									Logger.warn("Socket reconnection sucessfully.");
								} catch (Exception e) {
									reconnectTryTime++;
									Logger.error("reconnect failed for "
											+ reconnectTryTime
											+ " times, reason: "
											+ e.getMessage());
								}
							} else {
								// After ten failed redials the watch thread exits for good;
								// nothing restarts it.
								Logger.error("Reconnect tried 10 times, give up");
								return;
							}
						}

					} else {
						connected = true;
					}

					try {
						// Checks run only once a minute, so a dead socket is noticed roughly one
						// to two minutes after its last I/O.
						Thread.sleep(1000 * 60); // every one minutes
					} catch (Exception e) {
						Logger.warn(e.getMessage());

					}
				}
			}
		}).start();
	}

	private void initExecutorService() {
		// Class lock because the pool is static and constructors on different threads could race
		// to create it.
		synchronized (TCPConnection.class) {
			if (m_executorService == null) {
				// The queue holds 100 tasks (20 × 5). Once 20 threads are busy and the queue is
				// full, the handler runs the task on the submitting thread, which slows the
				// submitter instead of dropping work.
				m_executorService = new ThreadPoolExecutor(m_minThreadPoolSize,
						m_maxThreadPoolSize, 300, TimeUnit.SECONDS,
						new LinkedBlockingQueue<Runnable>(m_maxThreadPoolSize * 5),
						new SimpleThreadFactory("ClientSocketConnection"), new RejectedExecutionHandler() {
							public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
								Logger.info("Socket ThreadPool is too busy, execute the task in current thread - "
										+ Thread.currentThread().getName());
								r.run();
							}

						});
			}
		}

	}

	public void run() {
		try {
			// A 4 KB buffer reused for every read; processResponses copies or decodes what it
			// needs before the next read overwrites it.
			byte[] bs = new byte[1024 * 4];
			Logger.info("The XML API Socket Connection for " + m_socketAddress
					+ " localPort:" + getLocalPort() + " started!");

			notifyConnected();

			while (!m_stop) {
				// Blocks here; stop() unblocks it by closing the socket. That surfaces as an
				// IOException, which is logged only when m_stop is not set.
				int rt = m_s.getInputStream().read(bs);

				if (rt == -1) {
					// End of stream means the peer closed; throwing sends it down the same cleanup
					// path as an I/O error.
					throw new IOException("socket reader is -1");
				}
				m_lastIOOperationTime = System.currentTimeMillis();
				try {
					processResponses(bs, 0, rt);
				} catch (RuntimeException re) {
					Logger.error(re.getMessage());
				}
			}
		} catch (IOException ee) {
			if (m_stop) {
				// do nothing.
			} else {
				Logger.error(ee);
			}
		} finally {
			// Runs on every exit: it closes the socket, deregisters from the local server and
			// fires DISCONNECTED on this reader thread.
			Logger.error("Socket closed");
			if (!m_s.isClosed()) {
				try {
					m_s.close();
				} catch (IOException e) {
					Logger.error(e.getMessage());
				}
			}

			if (localServer != null) {
				localServer.removeClient(this);
			}

			notifyDisconnected();
		}
	}

	/**
	 * Method to stop TCP connection
	 */
	public void stop() {
		Logger.warn("Stop Socket Connection for  " + getRemoteIP() + ":"
				+ getRemotePort());
		m_stop = true;
		try {
			if (!m_s.isClosed()) {
				m_s.close();
			}

			if(mainThread!=null)
				mainThread.interrupt();

		} catch (Exception e) {
			Logger.warn(e.getMessage());
		}
	}
	
	/**
	 * Method to close TCP connection
	 */
	public void close() {
		// Stops the watch loop as well as the reader, so no redial follows.
		this.m_stopWatch = true;
		this.m_started = false;
		stop();
	}

	/**
	 * Framed-mode reassembly buffer, 40 KB at first and grown to fit; position is the count of
	 * valid bytes.
	 */
	private byte[] byteBuf = new byte[1024 * 40];
	private int position = 0;

	/**
	 * Framed mode appends the chunk, then parses frames. Each frame has an 8-byte header (the two
	 * leading bytes getHeader writes, two unused bytes, a big-endian length) followed by that many
	 * UTF-8 bytes. Example: 20 buffered bytes with length 10 yield one message, startIndex becomes
	 * 18, and the 2 leftover bytes move to the front.
	 */
	private void processResponses(byte[] bs, int start, int len) {
		String[] responseStrs = null;

		if (this.enableMessageBlock) {
			if (byteBuf.length < position + len) {
				byte[] newBuf = new byte[position + len];
				System.arraycopy(byteBuf, 0, newBuf, 0, position);
				System.arraycopy(bs, start, newBuf, position, len);
				byteBuf = newBuf;
			} else {
				System.arraycopy(bs, start, byteBuf, position, len);
			}

			position = position + len;

			int startIndex = 0;

			List<String> strs = new ArrayList<String>();
			// At least nine unread bytes are needed before a header is examined, so an 8-byte
			// frame with an empty payload waits for more data.
			while (position > startIndex + 8) {
				if (90 == byteBuf[startIndex]
						&& -91 == byteBuf[startIndex + 1]) {
					byte[] contentByte = new byte[4];
					contentByte[0] = byteBuf[startIndex + 4];
					contentByte[1] = byteBuf[startIndex + 5];
					contentByte[2] = byteBuf[startIndex + 6];
					contentByte[3] = byteBuf[startIndex + 7];
					int length = ByteBuffer.wrap(contentByte).getInt();

					// A negative length discards everything buffered.
					if (length < 0) {
						this.position = 0;
						startIndex = 0;
						Logger.warn("Invalid message format.");
						break;
					}

					// If the payload is incomplete, parsing stops and the bytes are kept for the
					// next read.
					if (position - startIndex - 8 >= length) {
						String msg = null;
						try {
							msg = new String(byteBuf, startIndex + 8, length,
									"UTF-8");
						} catch (UnsupportedEncodingException e) {
							Logger.warn(e);
						}
						if (msg != null) {
							strs.add(msg);
						}
						startIndex = startIndex + 8 + length;
					} else {
						break;
					}
				} else {
					// A bad marker drops the whole buffer, ending the loop; messages already
					// parsed in this call are still delivered.
					this.position = 0;
					startIndex = 0;
					Logger.warn("Invalid message format.");
				}
			}

			// Moves the unparsed tail to the front through a temporary array.
			if (startIndex != 0) {
				position = position - startIndex;
				if (position != 0) {
					byte[] newBuf = new byte[position];
					System.arraycopy(byteBuf, startIndex, newBuf, 0, position);
					System.arraycopy(newBuf, 0, byteBuf, 0, position);
				}
			}
			responseStrs = strs.toArray(new String[strs.size()]);
		} else {
			String msg = null;
			try {
				msg = new String(bs, start, len, this.m_charset);
			} catch (UnsupportedEncodingException e) {
				Logger.warn(e);
			}

			this.m_responsesBuf.append(msg);

			// The whole accumulated buffer is handed over, so text left from earlier reads is
			// searched again together with the new chunk.
			responseStrs = StringHelper.pickupXmlStrings(this.m_responsesBuf, this.m_elementToken);

			if (responseStrs.length > 0) {
				for (int i = 0; i < responseStrs.length; i++) {
					// strip leading garbage in front of the XML declaration
					if (!responseStrs[i].startsWith("<?xml") &&
							responseStrs[i].indexOf(this.m_elementToken) > 20) {
						int ind = responseStrs[i].indexOf("<?xml");
						if(ind > 0) {
							responseStrs[i] = responseStrs[i].substring(ind);
						}
					}
				}
			}
		}

		if (responseStrs.length > 0) {
			for (int i = 0; i < responseStrs.length; i++) {
				// Each message carries the remote IP and a 30000 ms value. Delivery happens on the
				// reader thread, so a slow listener delays further reads.
				MessageInfo mInfo = new MessageInfo(responseStrs[i],
						m_remoteIP, 30 * 1000L);
				messageListener.onPerform(mInfo);
			}
		}
	}

	public void sendMessage(final byte[] bytes) throws IViewException {

		// Refuses once the connection is stopped. Writes then run on the pool, so the caller never
		// blocks; write failures are only logged by sendMessage0 and are not reported back.
		if (m_stop) {
			throw new IViewException("TCP connection stopped.", IViewException.TCP_CONNECTION_STOPPED);
		}

		if (m_executorService != null) {
			m_executorService.execute(new Runnable() {
				public void run() {
					sendMessage0(bytes);
				}
			});
		} else {
			sendMessage0(bytes);
		}
	}

	/**
	 * Big-endian: 300 becomes {0, 0, 1, 44}.
	 */
	private byte[] intToByteArray(final int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16),
				(byte) (value >>> 8), (byte) value };
	}

	/**
	 * Builds the header that processResponses expects; the length is the payload's byte count.
	 */
	private byte[] getHeader(byte[] bytes) {
		byte[] lastPartInHeader = intToByteArray(bytes.length);
		byte[] header = new byte[8];
		header[0] = 'Z';
		header[1] = -91;
		header[2] = 0;
		header[3] = 0;
		header[4] = lastPartInHeader[0];
		header[5] = lastPartInHeader[1];
		header[6] = lastPartInHeader[2];
		header[7] = lastPartInHeader[3];
		return header;
	}

	/**
	 * Method to send message
	 * 
	 * @param bytes
	 */
	public void sendMessage0(byte[] bytes) {
		boolean locked = false;
		try {

			long st = System.currentTimeMillis();
			// Waits up to writeTimeout (20 s). If the lock is not obtained, the peer is treated as
			// stuck: the connection is stopped and the message dropped.
			locked = m_writeLock.tryLock(writeTimeout, TimeUnit.SECONDS);
			if (locked) {
				if (enableMessageBlock) {
					// Header and body are written under the same lock, so frames from concurrent
					// senders never interleave.
					this.m_s.getOutputStream().write(getHeader(bytes));
				}
				this.m_s.getOutputStream().write(bytes);
				this.m_s.getOutputStream().flush();
			} else {
				Logger.warn("Failed to get write lock to " + m_socketAddress
						+ " in " + writeTimeout
						+ " seconds, buffer blocked?, try to reset the socket.");
				stop();
				return;
			}
			m_lastIOOperationTime = System.currentTimeMillis();

			long ut = m_lastIOOperationTime - st;
			// Writes taking longer than one second are logged as a sign of a busy peer.
			if (ut > 1000) {
				Logger.info("Took "
						+ ut + " ms to write a message to "
						+ m_socketAddress + ", peer seems busy.");
			}

		} catch (IOException ioe) {
			Logger.error(ioe.getMessage());
			Logger.warn("Failed to send message to ivew server " + getRemoteIP()
					+ ":" + getRemotePort() + " cause :" + ioe.getMessage());
			stop();
		} catch (InterruptedException ie) {
			// An interrupt while waiting drops this message but keeps the connection.
			Logger.warn(ie.getMessage());
		} finally {
			if (locked) {
				m_writeLock.unlock();
			}
		}
	}

	/**
	 * Method to get remote IP
	 * 
	 * @return remote IP
	 */
	public String getRemoteIP() {
		return m_remoteIP;
	}

	/**
	 * Method to get remote port
	 * 
	 * @return remote port
	 */
	public int getRemotePort() {
		return m_remotePort;
	}

	/**
	 * Method to get connected time
	 * 
	 * @return connected time
	 */
	public long getConnectedTime() {
		return m_connectedTime;
	}

	private void notifyConnected() {
		Logger.info("IView Notify connected. Socket Connection: "
				+ m_socketAddress);
	}

	private void notifyDisconnected() {
		Logger.info("IView Notify disconnected. Socket Connection: "
				+ m_socketAddress);
		eventListener.process(IEventListener.EventType.DISCONNECTED);
	}

	/**
	 * Method to get last IO operation time
	 * 
	 * @return last IO operation time
	 */
	public long getLastIOOperationTime() {
		return m_lastIOOperationTime;
	}

	/**
	 * Method to get remote socket address
	 * 
	 * @return remote socket address
	 */
	public InetSocketAddress getRemoteSocketAddress() {
		return m_socketAddress;
	}

	/**
	 * Method to get local socket address
	 * 
	 * @return local socket address
	 */
	public InetSocketAddress getLocalSocketAddress() {
		// Reads the current socket, so after a redial it can differ from what the remote-address
		// getters return.
		return (InetSocketAddress) m_s.getLocalSocketAddress();
	}

	/**
	 * Method to get local port
	 * 
	 * @return local port
	 */
	public int getLocalPort() {
		if (m_s != null) {
			return m_s.getLocalPort();
		}
		return 0;
	}

	@Override
	protected void finalize() {
		// Stops the reader if the object is collected while still running.
		stop();
	}
}
