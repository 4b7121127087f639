/*
 * Runs a LocalSocketServer built from the configuration, with the same listener setup as the TCP
 * socket client: configured handlers and async response names go into a DefaultMessageListener and
 * a DefaultEventListener, which the server receives when created. Unlike the TCP client, the
 * server is started inside the constructor, with no deferred start. A synchronous request writes
 * the message as UTF-8 bytes through the server, then reads the reply from the MessageCache
 * instance by request ID and deletes it. Asynchronous sends and notifications only write.
 */
package com.calmelio.iview.xmlservice.client;

import com.calmelio.iview.xmlservice.client.connection.LocalSocketServer;
import com.calmelio.iview.xmlservice.client.exception.IViewException;
import com.calmelio.iview.xmlservice.client.logging.Logger;
import com.calmelio.iview.xmlservice.client.process.DefaultEventListener;
import com.calmelio.iview.xmlservice.client.process.DefaultMessageListener;
import com.calmelio.iview.xmlservice.client.process.IMessageHandler;
import com.calmelio.iview.xmlservice.client.process.MessageCache;
import com.calmelio.iview.xmlservice.client.process.MessageInfo;

import java.nio.charset.Charset;

/**
 * This class creates a TCP socket server. 
 * iView will send notification to this vsxmlservice local socket server.
 * 
 */
public class XMLServiceSocketServer extends AbstractClient {

    private DefaultMessageListener defaultMessageListener = new DefaultMessageListener();
    private DefaultEventListener defaultEventListener = new DefaultEventListener();
    private MessageCache messageCache = MessageCache.getInstance();
    private LocalSocketServer localServer = null;

    public XMLServiceSocketServer(XMLServiceConfiguration config) throws IViewException {
        try {
            // Entries are copied one at a time, so handlers added to the configuration lists after
            // construction do not reach this server.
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
            
            localServer = new LocalSocketServer(config, defaultMessageListener, defaultEventListener);
            // Starts at once; a failure here is logged and wrapped by the catch below as
            // DONOT_ESTABLISHED_CONNECTION.
            localServer.start();
        } catch (Exception e) {
            Logger.error(e);
            throw new IViewException("Create Socket Server failed: " + e.getMessage(),IViewException.DONOT_ESTABLISHED_CONNECTION,e);
        }
    }
    
    /**
     * localServer is always set once the constructor returns, since a failed construction throws.
     */
    public void setiViewIPAddress(String iViewIPAddress) {
        localServer.setiViewIPAddress(iViewIPAddress);
    }
    
    /* (non-Javadoc)
     * @see com.calmelio.iview.xmlservice.client.AbstractClient#sendMessage(java.lang.String, java.lang.String)
     */
    @Override
    public String sendMessage(String message , String requestID) throws IViewException {
        try {
            localServer.sendMessage(message.getBytes(Charset.forName("UTF-8")));
            // The request ID must be the one carried in the message, since the reply is looked up
            // under it and then deleted.
            MessageInfo m =  messageCache.get(requestID);
            messageCache.delete(requestID);
            return m.getMessage();
        } catch (IViewException e) {
            Logger.error(e);
            throw e;
        } catch (Exception e) {
            // Any non-IViewException failure becomes SEND_MESSAGE_FAILED with the cause attached.
            Logger.error(e);
            throw new IViewException("Send message failed: " + e.getMessage(),IViewException.SEND_MESSAGE_FAILED,e);
        }
    }



    /* (non-Javadoc)
     * @see com.calmelio.iview.xmlservice.client.AbstractClient#isConnected()
     */
    @Override
    public boolean isConnected() {
        return localServer != null && localServer.isConnected();
    }

    /* (non-Javadoc)
     * @see com.calmelio.iview.xmlservice.client.AbstractClient#sendMessageByAsyn(java.lang.String)
     */
    @Override
    public void sendMessageByAsyn(String message) throws IViewException {
        try {
            localServer.sendMessage(message.getBytes(Charset.forName("UTF-8")));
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
        // Not inside a try, so an IViewException from the server reaches the caller without being
        // logged here.
        localServer.sendMessage(message.getBytes(Charset.forName("UTF-8")));

    }
}
