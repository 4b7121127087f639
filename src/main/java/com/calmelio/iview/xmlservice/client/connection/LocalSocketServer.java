/*
 * Listens on a local port, plain or TLS, for connections back from the configured iView server and
 * keeps a TCPConnection per remote address. The constructor binds the server socket, and start
 * runs the accept loop on a new thread. Each accepted socket from the expected IP is wrapped,
 * registered through addClient and started; sockets from other hosts are closed. The send methods
 * pick connections whose host address matches the target IP. close ends the loop from another
 * thread, after which run closes every registered connection and the server socket.
 */
package com.calmelio.iview.xmlservice.client.connection;

import com.calmelio.iview.xmlservice.client.XMLServiceConfiguration;
import com.calmelio.iview.xmlservice.client.exception.IViewException;
import com.calmelio.iview.xmlservice.client.logging.Logger;
import com.calmelio.iview.xmlservice.client.process.IEventListener;
import com.calmelio.iview.xmlservice.client.process.IMessageListener;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocket;

public class LocalSocketServer implements Runnable {
	private ServerSocket m_ss = null;
	private boolean isSecure = false;
	/**
	 * Volatile because close() sets it from a caller's thread while run() reads it on the accept
	 * thread.
	 */
	private volatile boolean m_stop = false;
	
	private XMLServiceConfiguration config;
	private IMessageListener messageListener = null; 
	private IEventListener eventListener = null;
	/**
	 * Keyed by remote address including the port, so a reconnect from the same host gets a new
	 * key. The map is concurrent because the accept thread changes it while other threads read it.
	 */
	private ConcurrentHashMap<InetSocketAddress,TCPConnection> clientsMap = new ConcurrentHashMap<InetSocketAddress,TCPConnection>();
	private String iviewIPAddress = null;
	
	public LocalSocketServer(XMLServiceConfiguration config,IMessageListener messageListener,IEventListener eventListener) throws IViewException {
		this.config = config;
		this.isSecure = config.isSecure();
		this.messageListener = messageListener;
		this.eventListener = eventListener;
		// A null or empty server leaves the target IP unset until setiViewIPAddress is called.
		// Until then run() closes every accepted socket and isConnected returns false.
		if(this.config.getServer()!=null&&!this.config.getServer().isEmpty()){
			this.iviewIPAddress = this.config.getServer();
		}
		try {
			if (config.isSecure()) {
				m_ss = SSLSocketProvider.getSSLServerSocket(this.config);
			} else {
				m_ss = new ServerSocket(this.config.getLocalSocketServerPort());
			}
		} catch (Exception e) {
			throw new IViewException(e.getMessage(),IViewException.CREATE_SOCKET_SERVER_FAILED);
		}
		Logger.info("Local Socket Server created. ");

	}
	
	public void setiViewIPAddress(String iViewIPAddress){
		this.iviewIPAddress = iViewIPAddress;
	}
	
	public void start(){
		Thread thread = new Thread(this);
		thread.start();
	}
	public boolean isConnected(){
		if(this.clientsMap.isEmpty()){
			Logger.debug("There is no any socket connections in local socket server");
			return false;
		}
		
		if(this.iviewIPAddress == null || this.iviewIPAddress.isEmpty()){
			Logger.debug("The target iView ip address is not set, please set it before send message.");
			return false;
		}
		
		return this.isConnected(this.iviewIPAddress);
	}
	public void addClient(TCPConnection conn){
		// The new connection is stored first, then each entry with a different address is stopped
		// so that only the newest is meant to stay. The stopped entries are not removed from the
		// map here.
		clientsMap.put(conn.getRemoteSocketAddress(), conn);
		for(Map.Entry<InetSocketAddress,TCPConnection> entry:clientsMap.entrySet()){
			if(!entry.getKey().equals(conn.getRemoteSocketAddress())){
				Logger.warn("try to clean the redundant connection "+entry.getKey().toString());
				entry.getValue().stop();
				Logger.warn("clean redundant connection is done.");
			}
		}
		Logger.warn("addClient, current count: " + this.clientsMap.size());
	}
	protected void removeClient(TCPConnection conn){
		this.clientsMap.remove(conn.getRemoteSocketAddress());
		Logger.warn("removeClient, current count: " + this.clientsMap.size());
	}
	
	public boolean isConnected(String ip){
		for(InetSocketAddress socketAddress:clientsMap.keySet()){
			if(socketAddress.getAddress().getHostAddress().equals(ip)){
				return true;
			}
		}
		return false;
	}
	public void sendMessage(byte[] bytes) throws IViewException{
		// Throws only when the map is empty; if no key matches the target IP, the call returns
		// without sending anything.
		if(this.clientsMap.values().size()==0){
			throw new IViewException("There is no socket connection ready in local socket server.",IViewException.NO_SOCKET_READY);
		}else{
			for(InetSocketAddress socketAddress:clientsMap.keySet()){
				if(socketAddress.getAddress().getHostAddress().equals(this.iviewIPAddress)){
					// The get can return null if the entry was removed after its key was read
					// during iteration.
					TCPConnection conn = this.clientsMap.get(socketAddress);
					if(conn!=null){
						conn.sendMessage(bytes);
						Logger.debug("Send message sucessfully for " + socketAddress);
					}else{
						Logger.warn("Connection not found for " + socketAddress);
					}
				}
			}
		}
	}
	
	public void sendMessage(String targetIP,byte[] bytes) throws IViewException{
		if(this.clientsMap.values().size()==0){
			throw new IViewException("There is no socket connection ready in local socket server.",IViewException.NO_SOCKET_READY);
		}else{
			for(InetSocketAddress socketAddress:clientsMap.keySet()){
				if(socketAddress.getAddress().getHostAddress().equals(targetIP)){
					TCPConnection conn = this.clientsMap.get(socketAddress);
					if(conn!=null){
						conn.sendMessage(bytes);
						Logger.debug("Send message sucessfully for " + socketAddress);
					}else{
						Logger.warn("Connection not found for " + socketAddress);
					}
				}
			}
		}
	}
	@SuppressWarnings("restriction")
	public void run() {
		try{
			while (!m_stop) {
				Socket s = m_ss.accept();
				Logger.info("Local Socket Server accept a socket conntion from: "+s.getRemoteSocketAddress().toString());
				try{
					InetSocketAddress address = (InetSocketAddress) s.getRemoteSocketAddress();
					if(!address.getAddress().getHostAddress().equals(this.iviewIPAddress)){
						Logger.info("As the accepted socket is not from the iView server, try to close the connection:"+address.getAddress().getHostAddress());
						s.close();
					}else{
						if(this.isSecure){
							SSLSocket ssls = (SSLSocket) s;
							ssls.addHandshakeCompletedListener(new DefaultSSLClientCheckListener());
						}
						TCPConnection connection = new TCPConnection(s,this,this.config,this.messageListener,this.eventListener);
						this.addClient(connection);
						connection.startMainThread();
					}
				}catch(Exception ex){
					Logger.error(ex);
				}
			}
		}catch(Exception e){
			// Once close() has set m_stop, the exception from the closed socket is expected and is
			// not logged.
			if(!m_stop){
				Logger.error(e);
			}
		}finally{
			// Reached on any exit from the loop, so registered connections are closed even after
			// an unexpected failure.
			for(TCPConnection conn:clientsMap.values()){
				conn.close();
			}
			try{
				m_ss.close();
			}catch(Exception ex){
				Logger.warn(ex);
			}
		}
		Logger.info("Local Socket Server  stopped!");
	}

	/**
	 * Sets the flag and closes the server socket, so a waiting accept() fails and the loop ends.
	 */
	public void close() {
		// The flag is set before closing so that run() treats the resulting accept exception as a
		// normal stop.
		m_stop = true;
		try{
			m_ss.close();
		}catch(Exception ex){
			Logger.warn(ex);
		}
	}
	
}
