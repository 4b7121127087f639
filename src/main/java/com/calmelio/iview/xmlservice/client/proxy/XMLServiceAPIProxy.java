package com.calmelio.iview.xmlservice.client.proxy;

import com.calmelio.icm.xmlapi.extensions.bindings.MCUNotificationType;
import com.calmelio.icm.xmlapi.extensions.bindings.MCURequestType;
import com.calmelio.icm.xmlapi.sd.bindings.SDNotificationType;
import com.calmelio.icm.xmlapi.sd.bindings.SDRequestType;
import com.calmelio.iview.xmlservice.client.AbstractClient;
import com.calmelio.iview.xmlservice.client.XMLServiceConfiguration;
import com.calmelio.iview.xmlservice.client.XMLServiceFactory;
import com.calmelio.iview.xmlservice.client.exception.IViewException;
import com.calmelio.iview.xmlservice.client.logging.Logger;
import com.calmelio.iview.xmlservice.client.util.MessageMarshaller;
import com.calmelio.iview.xmlservice.client.util.MessageUnmarshaller;
import com.calmelio.iview.xmlservice.client.util.SDMessageMarshaller;
import com.calmelio.iview.xmlservice.client.util.SDMessageUnmarshaller;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <b>XMLServiceProxy</b>
 */
public class XMLServiceAPIProxy extends AbstractProxy {
    /** To send message and receive response from XMLService Server **/
    private AbstractClient xmlserviceClient = null;

    /**
     * Mask written in place of each Password element's content, only in the logged copy; the
     * string that is sent keeps the real value.
     */
    private final String replaceString = "<Password>****</Password>";
    
    /**
     * Construct the proxy with AbstractClient for XMLService
     * @param xmlserviceClient
     * @throws IViewException
     */
    public XMLServiceAPIProxy(AbstractClient xmlserviceClient) throws IViewException {
        this.xmlserviceClient = xmlserviceClient;
    }
    
    /**
     * Construct the proxy with XMLService configuration object.
     * @param config
     * @throws IViewException
     */
    public XMLServiceAPIProxy(XMLServiceConfiguration config) throws IViewException {
        this.xmlserviceClient = XMLServiceFactory.getXMLServiceClient(config);
        Logger.setLogLevel(config.getLogLevel());
    }
    
    /**
     * This method is used for user to send request messages to the XMLService; 
     * and gets the response object directly.
     * @param object
     * @return the response object of the request
     * @throws IViewException
     */
    @Override
    public Object sendMessage(Object object) throws IViewException {
        // Only these three request kinds are accepted. Any other object, null included, fails with
        // code 11 before anything is marshalled or sent.
        boolean isMCURequest = false;
        boolean isExtendedNotification = false;
        
        if (object instanceof MCURequestType) {
            isMCURequest = true;
        } else if (object instanceof SDRequestType) {
            isMCURequest = false;
        } else if (object instanceof MCUNotificationType) {            
            isExtendedNotification = true;
        } else {
            throw new IViewException("Wrong request message ", IViewException.WRONG_REQUEST_MESSAGE);
        }
        
        String reqString = null;
        try {
            String requestId = null;
            
            // MCU and SD requests carry a request ID that is passed on with the request. A
            // notification has none, so requestId stays null for it.
            if (isMCURequest) {
                MCURequestType mcuRequest = (MCURequestType) object;
                requestId = mcuRequest.getRequestID();
                reqString = MessageMarshaller.getInstance().createMCURequestString(mcuRequest);
            } else if (isExtendedNotification) {
                MCUNotificationType mcuNotification = (MCUNotificationType) object;
                reqString = MessageMarshaller.getInstance().createNotificationString(mcuNotification);
            } else {
                SDRequestType sdRequest = (SDRequestType) object;
                requestId = sdRequest.getRequestID();
                reqString = SDMessageMarshaller.getInstance().createSDRequestString(sdRequest);
            }
            
            // To hide password's plaintext in log.
            String logMessage = hidePasswordOfReqInLog(reqString);
            Logger.debug("---> " + logMessage);

            String strResp = null;
            // Notifications are one-way and no reply is awaited. strResp stays null, the log shows
            // "<--- null" and the method returns null.
            if (isExtendedNotification) {
                xmlserviceClient.sendNotification(reqString);
            } else {
                strResp = xmlserviceClient.sendMessage(reqString, requestId);
            }
            Logger.debug("<--- " + strResp);

            Object response = null;
          
            // The reply is unmarshalled with the same binding family that built the request, so
            // MCU requests are read as MCU and SD requests as SD.
            if (isMCURequest) {
                response = MessageUnmarshaller.getInstance().getResonseElement(strResp);
            } else if (isExtendedNotification) {
                // do nothing
            } else {
                response = SDMessageUnmarshaller.getInstance().getResonseElement(strResp);
            }
            
            return response;
        } catch (IViewException e) {
            Logger.error(e);
            throw e;
        } catch (Exception e) {
            Logger.error(e);
            throw new IViewException("Send message failed: " + e.getMessage(), IViewException.SEND_MESSAGE_FAILED);
        }
    }

    /**
     * To hide password in direct log. <br>
     * e.g. When you create a user , we need to hide the password's actual value in log. <br>
     * The log message's "<Password>****</Password>" <br>
     * instead of "<Password>pwd</Password>"<br>
     * @param reqString
     * @return the replace logMessage
     */
    private String hidePasswordOfReqInLog(String reqString) {
        // The non-greedy pattern masks each Password element on its own. For example,
        // "<Password>a</Password><Name>x</Name><Password>b</Password>" yields two masked elements
        // and leaves Name unchanged.
        String logMessage = null;
        // Match the pattern.
        Pattern passwordPattern = Pattern.compile("<Password>(.*?)</Password>");

        // The matched string in reqestString.
        Matcher passwordMatcher = passwordPattern.matcher(reqString);

        // find() only tests whether there is a match. replaceAll resets the matcher and replaces
        // every occurrence.
        if (passwordMatcher.find()) {
            // replace every password with the masked string.
            logMessage = passwordMatcher.replaceAll(replaceString);
        }

        // When nothing matched, the request is logged unchanged.
        if (null == logMessage) {
            logMessage = reqString;
        }
        return logMessage;
    }

    /**
     * This method is used for user to send request messages to the XMLService; 
     * and gets the response string directly.
     * @param message
     * @return the response string of the request
     * @throws IViewException
     */
    @Override
    public String sendMessage(String message) throws IViewException {
       // The string is passed through as is, with no request ID, no masking and no logging here.
       return xmlserviceClient.sendMessage(message);
    }

    /**
     * To get Notification Element.
     * 
     * @param s - string containing xml notification
     * @return Notification Element as POJO
     * @throws IViewException 
     */
    public Object GetNotificationElement(String s) throws IViewException {
        // SD bindings are tried first, then MCU bindings. Failures of either are only logged as
        // warnings, and the method throws code 12 only when both give null.
        Object R = null;

        // translate booleans to lower case as required by Schema
        s = s.replace(">True<", ">true<");
        s = s.replace(">False<", ">false<");

        // first, try SD format
        try {
    
            R = SDMessageUnmarshaller.getInstance().getNotificationElement(s);
            // Any SD result that is not an SD notification is discarded, so the MCU bindings still
            // get a chance.
            if ( !(R instanceof SDNotificationType) )
                R = null;
        } catch (Exception ex) {
            Logger.warn(ex);
        }
        // if unsuccessful, try standard unmarshaller
        if ( R == null ) {
            try {
                R = MessageUnmarshaller.getInstance().getNotificationElement(s);
            } catch (Exception ex1) {
                Logger.warn(ex1);
            }
        }

        // if still unable to unmarshal, throw exception
        if ( R == null ) 
            throw new IViewException("Notification unmarshaller failed. ", IViewException.NOTIFICATION_UNMARSHALL_FAILED);

        return R;
    }    
    
       
    /**
     * To get Response Element.
     * 
     * @param s - string containing xml response
     * @return Response Element as POJO
     * @throws IViewException 
     */
    public Object GetResponseElement(String s) throws IViewException {
        // Unlike notifications, any non-null SD result is accepted without a type check. MCU
        // bindings are tried only after a null result or an exception; if both fail, code 15.
        Object R = null;

        // first, try SD format
        try {

            R = SDMessageUnmarshaller.getInstance().getResonseElement(s);
        } catch (Exception ex) {
            Logger.warn(ex);
        }
        // if unsuccessful, try standard unmarshaller
        if ( R == null ) {
            try {
                R = MessageUnmarshaller.getInstance().getResonseElement(s);
            } catch (Exception ex1) {
                Logger.warn(ex1);
            }
        }

        // if still unable to unmarshal, throw exception
        if ( R == null ) 
            throw new IViewException("Response unmarshaller failed. ", IViewException.RESPONSE_UNMARSHALL_FAILED);
       
        return R;
    }    
    
    /**
     * @return is Connected
     */
    @Override
    public boolean isConnected() {
        return this.xmlserviceClient.isConnected();
    }

	/**
	 * Send asynchronous messages.
	 * The request argument must be of type MCURequestType pojo or of type SDRequestType pojo or a String representing the message
	 */
	@Override
	public void sendMessageByAsyn(Object request) throws IViewException {
        // Marshalling happens before the try, so an exception raised there is not wrapped into
        // code 7.
        String reqString = null;
        if (request instanceof MCURequestType) {
            reqString = MessageMarshaller.getInstance().createMCURequestString((MCURequestType)request);
        } else if (request instanceof SDRequestType) {
            reqString = SDMessageMarshaller.getInstance().createSDRequestString((SDRequestType)request);
        } else if (request instanceof String) {
              reqString = (String) request;
        } else {
            throw new IViewException("Wrong request message ", IViewException.WRONG_REQUEST_MESSAGE);
        }
        
        try {
            // To hide password in direct log
            String logMessage = hidePasswordOfReqInLog(reqString);
            // Logged at info level, whereas sendMessage logs at debug. Both mask passwords.
            Logger.info("Request xml string is : " + logMessage);
            
            xmlserviceClient.sendMessageByAsyn(reqString);
        } catch (IViewException e) {
            Logger.error(e);
            throw e;
        } catch (Exception e) {
            Logger.error(e);
            throw new IViewException("Send message failed: " + e.getMessage(), IViewException.SEND_MESSAGE_FAILED);
        }
	}
}
