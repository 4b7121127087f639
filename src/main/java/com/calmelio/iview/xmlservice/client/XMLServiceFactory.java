/*
 * Picks the client class matching the configured connection type, after applying the configured
 * log level: an HTTP client, a TCP socket client that starts at once, or a local socket server. A
 * second method builds a TCP socket client whose start can be deferred.
 */
package com.calmelio.iview.xmlservice.client;

import com.calmelio.iview.xmlservice.client.exception.IViewException;
import com.calmelio.iview.xmlservice.client.logging.Logger;

public class XMLServiceFactory {
    
	public static AbstractClient getXMLServiceClient(XMLServiceConfiguration config) throws IViewException {
	    AbstractClient xmlserviceClient = null;
	    Logger.setLogLevel(config.getLogLevel());
	    if(config.getConnectionType() == AbstractClient.ConnectionType.HTTP){
	        xmlserviceClient = new XMLServiceHttpClient(config);
	    }
	    else if(config.getConnectionType() == AbstractClient.ConnectionType.TCP){
	        xmlserviceClient = new XMLServiceSocketClient(config, true);
	    }
	    else if(config.getConnectionType() == AbstractClient.ConnectionType.LOCALSOCKETSERVER){
	        xmlserviceClient = new XMLServiceSocketServer(config);
	    }
	    
	    // Null when the connection type is unset, since no branch matches.
	    return xmlserviceClient;
    }

	public static XMLServiceSocketClient getXMLServiceSocketClient(XMLServiceConfiguration config, boolean autoStart) throws IViewException {
	    Logger.setLogLevel(config.getLogLevel());
        // With autoStart false the connection exists but is not started; the caller calls start()
        // before sending.
        XMLServiceSocketClient xmlserviceSocketClient = new XMLServiceSocketClient(config, autoStart);
        return xmlserviceSocketClient;
    }
}
