/*
 * Builds TLS objects from the configuration's keystore settings. getSSLContext assembles an
 * SSLContext, and both a connected client socket and a listening server socket are derived from
 * it. Each call reloads the keystore files and creates a new context.
 */
package com.calmelio.iview.xmlservice.client.connection;

import com.calmelio.iview.xmlservice.client.XMLServiceConfiguration;
import com.calmelio.iview.xmlservice.client.exception.IViewException;
import com.calmelio.iview.xmlservice.client.logging.Logger;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLSocketProvider {
	private static String sslProtocol = "TLS";

	public static Socket generateSSLSocket(XMLServiceConfiguration config)  throws IViewException {
		
		try {	
			SSLContext sslContext = getSSLContext(config);
			SSLSocketFactory factory = sslContext.getSocketFactory();
			// The socket is created unconnected so its SSL parameters can be set before it
			// connects.
			SSLSocket socket =   (SSLSocket) factory.createSocket();
			// The server's certificate must name the configured server host.
			SSLParameters sslParameters = socket.getSSLParameters();
			sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
			socket.setSSLParameters(sslParameters);
			 SocketAddress address = new InetSocketAddress(config.getServer(),config.getPort());
			 // Connecting times out after 6000 ms, and any failure here is reported as
			 // DONOT_ESTABLISHED_CONNECTION.
			 socket.connect(address,6000);
		     if(socket.isConnected()){
			    return socket;
		     }
		}catch (Exception e) {
			Logger.warn("generateSSLSocket failed: "+e.getMessage());
			throw new IViewException(e.getMessage(), IViewException.DONOT_ESTABLISHED_CONNECTION);
		}
		
		// Reached only if connect returned but the socket does not report itself as connected.
		throw new IViewException("GenerateSSLSocket failed.", IViewException.DONOT_ESTABLISHED_CONNECTION);
	}

	public static SSLServerSocket getSSLServerSocket(XMLServiceConfiguration config) throws Exception {
		SSLContext context = getSSLContext(config);
		SSLServerSocketFactory ssf = context.getServerSocketFactory();
		// Binds the configured local port on all interfaces.
		SSLServerSocket ss = (SSLServerSocket) ssf.createServerSocket(config.getLocalSocketServerPort());
		return ss;
	}
	/**
	 * Also used by HttpConnection to get the socket factory for HTTPS posts.
	 */
	public static SSLContext getSSLContext(XMLServiceConfiguration config) throws Exception{
		String clientTrustCerFile = config.getClientTrustKeystoreFilePath();
		String clientTrustCerPwd = config.getClientTrustKeystorePwd();
		String keyStoreFile = config.getClientKeystoreFilePath();
		String keyStorePwd = config.getClientKeystorePwd();

		TrustManager tms[] = null;
		// Both the trust store path and its password must be non-empty; otherwise tms stays null
		// and init falls back to the default trust managers.
		if (!clientTrustCerFile.isEmpty() && !clientTrustCerPwd.isEmpty()) {
			// The store type comes from the configuration and must be a type that
			// KeyStore.getInstance accepts.
			KeyStore keyStore = KeyStore.getInstance(config.getClientTrustKeystoreType());
			keyStore.load(new FileInputStream(clientTrustCerFile),clientTrustCerPwd.toCharArray());
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			
			trustManagerFactory.init(keyStore);
			tms = trustManagerFactory.getTrustManagers(); 
			
		}
		
		KeyManager kms[] = null;
		if(!keyStoreFile.isEmpty()&&!keyStorePwd.isEmpty()){
			KeyStore keyStore = KeyStore.getInstance(config.getClientKeystoreType());
			keyStore.load(new FileInputStream(keyStoreFile),keyStorePwd.toCharArray());
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The keystore password also unlocks the private keys, so each key must use that same
			// password.
			keyManagerFactory.init(keyStore, keyStorePwd.toCharArray());
			kms = keyManagerFactory.getKeyManagers();
		}
		
		// TLS lets the provider negotiate the protocol version.
		SSLContext sslContext =SSLContext.getInstance(sslProtocol);
		// If the KeyManager[] and TrustManager[] are specified, they are used to initialize the SSLContext.
		// Otherwise, the installed JSSE security Providers in jre\java.security will be used instead.
		 sslContext.init(kms, tms, null);
		 return sslContext;
	}

}
