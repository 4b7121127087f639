package com.calmelio.iview.xmlservice.client.proxy;

/**
 * <b>AbstractProxy</b> 
 * </p>
 * 
 */
public abstract class AbstractProxy {

    /**
     * Send asynchronous messages.
     */
    public abstract void sendMessageByAsyn(Object request) throws Exception;

    /**
     * This method is used for user to send request messages to the XMLService; 
     * and gets the response object directly.
     * @param request
     * @return the response object of the request
     * @throws Exception
     */
    public abstract Object sendMessage(Object request) throws Exception;
    
    /**
     * This method is used for user to send request messages to the XMLService; 
     * and gets the response string directly.
     * @param request
     * @return the response string of the request
     * @throws Exception
     */   
    public abstract String sendMessage(String request) throws Exception;

    /**
     * @return is Connected
     */
    public abstract boolean isConnected();
}
