/*
 * Talks to the service over a TCPConnection whose incoming traffic goes to a
 * DefaultMessageListener and a DefaultEventListener. The constructor loads configured handlers and
 * async response names into those listeners, creates the connection with them and starts it if
 * asked. A synchronous request writes the message as UTF-8 bytes, then reads the reply from the
 * MessageCache instance under the request ID and deletes that entry. Asynchronous sends and
 * notifications only write. Handlers can still be added or removed after construction.
 */
package com.calmelio.iview.xmlservice.client;

import com.calmelio.iview.xmlservice.client.connection.TCPConnection;
import com.calmelio.iview.xmlservice.client.exception.IViewException;
import com.calmelio.iview.xmlservice.client.logging.Logger;
import com.calmelio.iview.xmlservice.client.process.DefaultEventListener;
import com.calmelio.iview.xmlservice.client.process.DefaultMessageListener;
import com.calmelio.iview.xmlservice.client.process.IEventHandler;
import com.calmelio.iview.xmlservice.client.process.IEventListener;
import com.calmelio.iview.xmlservice.client.process.IMessageHandler;
import com.calmelio.iview.xmlservice.client.process.MessageCache;
import com.calmelio.iview.xmlservice.client.process.MessageInfo;

import java.nio.charset.Charset;

/**
 * This class creates TCP socket client communication to VSXMLService
 * 
 */
public class XMLServiceSocketClient extends AbstractClient {

    private TCPConnection tc;
    private DefaultMessageListener defaultMessageListener = new DefaultMessageListener();
    private DefaultEventListener defaultEventListener = new DefaultEventListener();
    /**
     * Nothing in this class adds entries; sendMessage only reads and deletes them by request ID.
     */
    private MessageCache messageCache = MessageCache.getInstance();
    
    public XMLServiceSocketClient(XMLServiceConfiguration config, boolean autoStarted) throws IViewException {
        // List entries are copied one at a time, so handlers added to the configuration lists
        // later do not reach this client; use its add methods instead.
        try {
            if(null != config.getNotificationhandlers())
                for (IMessageHandler messageHandler: config.getNotificationhandlers())
                    defaultMessageListener.addNotificationHandler(messageHandler);

            if(null != config.getResponsehandlers())
                for (IMessageHandler messageHandler: config.getResponsehandlers())
                    defaultMessageListener.addResponseHandler(messageHandler);

            if(null != config.getAsynResponseNames())
                for (String respName : config.getAsynResponseNames())
                    defaultMessageListener.addAsynResponseName(respName);
            
            if(null != config.getEventHandlerMap()) 
                defaultEventListener.setEventHandlerMap(config.getEventHandlerMap());
            
            tc = new TCPConnection(config, defaultMessageListener, defaultEventListener);
            
            // When false, the connection is built but not started, and start() must be called
            // before sending.
            if (autoStarted) {
                tc.start();
            }
            
        } catch (Exception e) {
            Logger.error(e);
            // Any failure, including one from starting the connection, becomes
            // DONOT_ESTABLISHED_CONNECTION with the cause attached.
            throw new IViewException("Can't establish connection: " + e.getMessage(),IViewException.DONOT_ESTABLISHED_CONNECTION,e);
        }
    }
    
    public void start(){
        tc.start();
    }
    
    public void shutdown(){
        tc.close();
    }
    
    public void addEventHandler(IEventListener.EventType eventType,IEventHandler handler){
        defaultEventListener.addEventHandler(eventType, handler);
    }
    
    public void removeEventHandler(IEventListener.EventType eventType) {
        defaultEventListener.removeEventHandler(eventType);
    }
    
    public void addNotificationHandler(IMessageHandler messageHandler) {
        defaultMessageListener.addNotificationHandler(messageHandler);
    }
    
    /* (non-Javadoc)
     * @see com.calmelio.iview.xmlservice.client.AbstractClient#sendMessage(java.lang.String, java.lang.String)
     */
    @Override
    public String sendMessage(String message , String requestID) throws IViewException {
        try {
            if(tc != null){
                tc.sendMessage(message.getBytes(Charset.forName("UTF-8")));
            }
            // The key is the ID the caller passed or that AbstractClient.sendMessage pulled from
            // the message, e.g. <RequestID>42</RequestID> gives "42".
            MessageInfo m =  messageCache.get(requestID);
            // Deleting right after reading keeps a finished request's reply from staying in the
            // cache.
            messageCache.delete(requestID);
            return m.getMessage();
        } catch (IViewException e) {
            Logger.error(e);
            throw e;
        } catch (Exception e) {
            Logger.error(e);
            throw new IViewException("Send message failed: " + e.getMessage(),IViewException.SEND_MESSAGE_FAILED,e);
        }
    }



    /* (non-Javadoc)
     * @see com.calmelio.iview.xmlservice.client.AbstractClient#isConnected()
     */
    @Override
    public boolean isConnected() {
        // tc is always assigned once the constructor returns, because the constructor throws if
        // creating it fails.
        return tc.isConnected();
    }

    /* (non-Javadoc)
     * @see com.calmelio.iview.xmlservice.client.AbstractClient#sendMessageByAsyn(java.lang.String)
     */
    @Override
    public void sendMessageByAsyn(String message) throws IViewException {
        try {
            if(tc != null){
                tc.sendMessage(message.getBytes(Charset.forName("UTF-8")));
            }
        } catch (IViewException e) {
            Logger.error(e);
            throw e;
        } catch (Exception e) {
            Logger.error(e);
            throw new IViewException("Send message failed: " + e.getMessage(),IViewException.SEND_MESSAGE_FAILED,e);
        }
        
    }
    
    /* (non-Javadoc)
     * @see com.calmelio.iview.xmlservice.client.AbstractClient#sendNotification(java.lang.String)
     */
    @Override
    public void sendNotification(String message) throws IViewException {
        try {
            if (tc != null) {
                // Uses sendMessage0 rather than sendMessage, and no reply is awaited; every
                // failure, IViewException included, is wrapped as SEND_MESSAGE_FAILED.
                tc.sendMessage0(message.getBytes(Charset.forName("UTF-8")));
            }
        } catch (Exception e) {
            Logger.error(e);
            throw new IViewException("Send message failed: " + e.getMessage(),IViewException.SEND_MESSAGE_FAILED,e);
        }
    }
    
    
}
