package com.calmelio.iview.xmlservice.client;

import com.calmelio.iview.xmlservice.client.exception.IViewException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractClient {
    
    /**
     * Non-greedy group, so the first RequestID element wins and its text runs only to the first
     * closing tag, e.g. "<RequestID>42</RequestID>" gives "42". "." does not match line breaks, so
     * an id split across lines is not found.
     */
    private Pattern requestIdPattern = Pattern.compile("<RequestID>(.*?)</RequestID>");
    
    /**
     * The connection type between client and server
     */
    public enum ConnectionType {
        TCP, // Raw TCP socket connection
        HTTP, // Raw HTTP connection
        LOCALSOCKETSERVER // Local socket server connection 
    }

	/**
	 * Check the connection exists or not. Only used for TCP/LocalSocketServer connection
	 */
	public abstract boolean isConnected();

	/**
	 * Send request only, don't wait for response.
	 * @param request
	 * @throws IViewException
	 */
	public abstract void sendMessageByAsyn(String request) throws IViewException;
	
	/**
	 * Send request and get response.
	 * @param request including request id.
	 * @throws IViewException
	 */
	public String sendMessage(String request) throws IViewException {
	    // A new Matcher per call keeps this usable from several threads; only the compiled Pattern
	    // is shared.
	    Matcher matcher = requestIdPattern.matcher(request);
	    if (matcher.find()) {
	        String requestID = matcher.group(1);
	        return sendMessage(request, requestID);
	    } else {
	        // No RequestID element means there is no key to match the response, so this fails with
	        // code 11.
	        throw new IViewException("Wrong request message ", IViewException.WRONG_REQUEST_MESSAGE);
	    }
	}
	
	/**
	 * Send request and get response.
	 * @param request
	 * @param requestID id used to look up the response
	 * @throws IViewException
	 */
	public abstract String sendMessage(String request, String requestID) throws IViewException;

	/**
	 * Send notification to iView
	 * @param message
	 * @throws IViewException
	 */
	public abstract void sendNotification(String message) throws IViewException;

}
