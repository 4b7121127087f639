/*
 * Posts an XML request over HTTP or HTTPS to the /xmlservice/entry URL built from the
 * configuration and returns the response stream. The constructor resolves the URL, installs the
 * login as the default Authenticator and, for HTTPS, builds the socket factory once. Each
 * writeProperties call opens a fresh connection, resets the retry fields and lets getStream retry
 * obtaining the output stream. The retry fields are instance state that writeProperties writes and
 * getStream reads.
 */
package com.calmelio.iview.xmlservice.client.connection;

import com.calmelio.iview.xmlservice.client.XMLServiceConfiguration;
import com.calmelio.iview.xmlservice.client.exception.IViewException;
import com.calmelio.iview.xmlservice.client.logging.Logger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpConnection {
	private final static String URLEncoding = "UTF-8";
	
	private final URL servletURL;
	/**
	 * Connect timeout in milliseconds; it is applied only to opening the connection.
	 */
	private final int timeout = 6000;
	private int maxRetryCount = 0;
	private int currRetryCount = 0;
	private int retryInterval = 0;
	private boolean isInfiniteRetry = false;
	
	private boolean isSecure = false;
	private SSLSocketFactory sslSocketFactory;

	public HttpConnection(XMLServiceConfiguration config) throws IViewException {
		try {
			String SERVER_HOST = config.getServer();
			int PORT = config.getPort();
			String userName = config.getLoginID();
			String memberName = config.getMemberName();
			String password = config.getPassword();
			String SERVICE_RUL; 
			if (config.isSecure()) {
				SERVICE_RUL = "https://" + SERVER_HOST + ":" + PORT + "/xmlservice/entry";
			} else {
				SERVICE_RUL = "http://" + SERVER_HOST + ":" + PORT + "/xmlservice/entry";
			}
			String loginID;
			// An empty member name gives the bare login; otherwise the login is user@member, so
			// admin and m1 give admin@m1.
			if (memberName.isEmpty()) {
				loginID = userName;
			} else {
				loginID = userName + "@" + memberName;
			}

			// Authenticator.setDefault replaces the handler for the whole JVM, so the most
			// recently constructed instance decides the credentials that all URL connections use.
			Authenticator.setDefault(new BasicHttpAuthentication(loginID, password));
			this.servletURL = new URL(SERVICE_RUL);
			this.isSecure = config.isSecure();
			if(this.isSecure){
				this.sslSocketFactory = SSLSocketProvider.getSSLContext(config).getSocketFactory();
			}
			
		} catch (Exception e) {
			Logger.error(e);
			// Any setup failure, such as a malformed URL or an unreadable keystore, surfaces as
			// HTTP_CONNECTION_PROBLEM.
			throw new IViewException("Http connection creation failed: " + e.getMessage(),IViewException.HTTP_CONNECTION_PROBLEM);
		}
	}

	/**
	 * Write the request content to the connection and return a reference to the input stream
	 */
	public InputStream writeProperties(String requestXmlStr,int maxRetryCount,int retryInterval) throws IViewException {
		try {

			this.maxRetryCount = maxRetryCount;
			this.retryInterval = retryInterval;
			this.currRetryCount = 0;
			// A value of -1 means retry without limit; any other value caps the total number of
			// attempts, including the first one.
			this.isInfiniteRetry = this.maxRetryCount==-1;

			URLConnection urlConnection = servletURL.openConnection();
			if(this.isSecure){
				((HttpsURLConnection)urlConnection).setSSLSocketFactory(sslSocketFactory);
			}
			urlConnection.setConnectTimeout(this.timeout);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestProperty("Content-Type","text/xml; charset="+URLEncoding);
			// The length is counted in UTF-8 bytes, not characters, so a two-byte character such
			// as é adds 2.
			urlConnection.setRequestProperty("Content-Length", requestXmlStr.getBytes(URLEncoding).length+"");
			DataOutputStream dataOutputStream = getStream(urlConnection);
			dataOutputStream.write(requestXmlStr.getBytes(URLEncoding));
			dataOutputStream.flush();
			// The body is fully written and the stream closed before getInputStream, which waits
			// for the server's reply.
			dataOutputStream.close();
			return urlConnection.getInputStream();
		} catch (ProtocolException e) {
			Logger.error(e);
			// A ProtocolException is reported as an authentication failure, and every other error
			// becomes SERVER_CONNECTION_PROBLEM.
			throw new IViewException(e.getMessage(),IViewException.AUTHENTICATION_FAILED);
		}catch (Exception e) {
			Logger.error(e);
			throw new IViewException(e.getMessage(),IViewException.SERVER_CONNECTION_PROBLEM);
		}
	}

	/**
	 * Gets a reference to the URL connection's DataOutputStream. If the invocation fails, it retries
	 * up to maxRetryCount times (without limit when it is -1), pausing retryInterval milliseconds
	 * between each retry.
	 */
	private DataOutputStream getStream(URLConnection urlConnection) throws IViewException {

		DataOutputStream dataOutputStream = null;
		try {
			// The first attempt counts toward maxRetryCount. With 3, attempts run at counts 1, 2
			// and 3, so two retries follow the first failure. With 0 or 1 there is no retry.
			this.currRetryCount++;
			dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
		} catch (IOException e) {
			while (this.isInfiniteRetry || this.currRetryCount < this.maxRetryCount) {
				try {
					Thread.sleep(this.retryInterval);
				} catch (InterruptedException e1) {
					// An interrupt during the pause ends retrying at once.
					throw new IViewException(e1.getMessage(),IViewException.SERVER_CONNECTION_PROBLEM);
				}
				try {
					this.currRetryCount++;
					return new DataOutputStream(urlConnection.getOutputStream());
				} catch (IOException retryException) {
					// try again until the retry count is used up
				}
			}
			// When the retries run out, the error message from the first attempt is reported, not
			// the one from the last.
			throw new IViewException(e.getMessage(),IViewException.SERVER_CONNECTION_PROBLEM);
		}
		return dataOutputStream;
	}
	
	

	/**
	 * Encode the extended properties as a string, ready for posting
	 */
	@SuppressWarnings("deprecation")
	public static String encodeToString(Properties properties) throws IOException {
		StringBuffer properitesString = new StringBuffer();
		Enumeration enumeration = properties.propertyNames();
		while (enumeration.hasMoreElements()) {
			String name = (String) enumeration.nextElement();
			String value = properties.getProperty(name);
			// Names and values are URL-encoded in UTF-8, so a=1 2 becomes a=1+2. Pairs are joined
			// with & in enumeration order, with no trailing separator.
			properitesString.append(URLEncoder.encode(name, URLEncoding)+ "=" + URLEncoder.encode(value,URLEncoding));
			if (enumeration.hasMoreElements()) {
				properitesString.append("&");
				
			}
		}
		return properitesString.toString();
	}
	
}
