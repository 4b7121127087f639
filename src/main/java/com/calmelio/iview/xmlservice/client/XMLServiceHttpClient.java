/*
 * Sends each request through HttpConnection and returns the first line of the reply, one blocking
 * call per request. With no lasting session, asynchronous sending is rejected, isConnected always
 * answers false, and a notification is a plain request whose reply is thrown away. Both
 * sendMessage forms end in the one-argument version, which overrides the base class, so requests
 * need no RequestID element here.
 */
package com.calmelio.iview.xmlservice.client;

import com.calmelio.iview.xmlservice.client.connection.HttpConnection;
import com.calmelio.iview.xmlservice.client.exception.IViewException;
import com.calmelio.iview.xmlservice.client.logging.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * This class creates HTTP client communication to VSXMLService
 */
public class XMLServiceHttpClient extends AbstractClient {

	protected String SERVER_HOST = "localhost";
	protected int PORT=8080;
	/**
	 * Field initializers run in declaration order, so this first uses localhost and 8080; the
	 * constructor rebuilds it from the configuration.
	 */
	protected String SERVICE_RUL = "http://"+SERVER_HOST+ ":"+PORT+"/xmlservice/entry";
	private HttpConnection conn = null;
	
	public XMLServiceHttpClient(XMLServiceConfiguration config) throws IViewException {
	    SERVER_HOST = config.getServer();
	    PORT = config.getPort();
	    if(config.isSecure()){
            SERVICE_RUL = "https://"+SERVER_HOST+ ":"+PORT+"/xmlservice/entry";
        }
        else{
            SERVICE_RUL = "http://"+SERVER_HOST+ ":"+PORT+"/xmlservice/entry";
        }
	    
	    conn = new HttpConnection(config);
	}

	/* (non-Javadoc)
     * @see com.calmelio.iview.xmlservice.client.AbstractClient#sendMessage(java.lang.String)
     */
    @Override
    public String sendMessage(String req) throws IViewException {
        try {
            // Send XMLMessage
            InputStream inputStream = conn.writeProperties(req , 10, 20);
            BufferedReader reader =new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
            // Only the first line is read, so a multi-line reply is cut after its first line, and
            // an empty body yields null.
            String strResp = reader.readLine();
            Logger.debug("Get the response string: " + strResp);
            return strResp;
        } catch (IViewException e) {
            Logger.error(e);
            throw e;
        }catch (Exception e) {
            Logger.error(e);
            throw new IViewException("Send message failed: " + e.getMessage(),IViewException.SEND_MESSAGE_FAILED);
        }

    }

    /* (non-Javadoc)
     * @see com.calmelio.iview.xmlservice.client.AbstractClient#sendMessage(java.lang.String, java.lang.String)
     */
    @Override
    public String sendMessage(String message ,String requestID) throws IViewException {
        // requestID is not used, because the reply comes back on the same HTTP call.
        return sendMessage(message);
    }
    

    /* (non-Javadoc)
     * @see com.calmelio.iview.xmlservice.client.AbstractClient#isConnected()
     */
    @Override
    public boolean isConnected() {
        Logger.debug("isConnected() is only used for TCP/LocalSocketServer connection type");
        return false;
    }

    /* (non-Javadoc)
     * @see com.calmelio.iview.xmlservice.client.AbstractClient#sendMessageByAsyn(java.lang.String)
     */
    @Override
    public void sendMessageByAsyn(String message) throws IViewException {
        throw new IViewException("Can't send message by Asyn in httpclient ",IViewException.SEND_MESSAGE_FAILED);
    }

    /* (non-Javadoc)
     * @see com.calmelio.iview.xmlservice.client.AbstractClient#sendNotification(java.lang.String)
     */
    
    @Override
    public void sendNotification(String message) throws IViewException {
        sendMessage(message);
    }

}
