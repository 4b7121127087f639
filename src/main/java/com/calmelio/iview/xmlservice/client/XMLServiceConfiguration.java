/*
 * Holds the settings a client needs before XMLServiceFactory builds one: server address and port,
 * login details, connection type, the secure flag and keystore settings, log level, and the
 * handlers and response names that the socket-based clients copy into their listeners. Values are
 * plain mutable fields with no validation. The getters for the handler lists and the event map
 * return the collections themselves, so changing what they return changes this configuration
 * directly. Configure everything before building a client, because the socket-based clients read
 * the handler lists only once, during their construction.
 */
package com.calmelio.iview.xmlservice.client;

import com.calmelio.iview.xmlservice.client.logging.Logger;
import com.calmelio.iview.xmlservice.client.process.IEventHandler;
import com.calmelio.iview.xmlservice.client.process.IEventListener;
import com.calmelio.iview.xmlservice.client.process.IMessageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMLServiceConfiguration {

    /**
     * Default for both the client and the trust keystore type; callers needing another format set
     * it through the matching setter.
     */
    private static final String DEFAULT_KEYSTORE_FORMAT = "JKS";
    
	private String server;
	private int port;
	private String loginID;
	private String password;
	private String memberName;
	/**
	 * Defaults to DEBUG; the factory passes this value to the static Logger.setLogLevel each time
	 * it builds a client.
	 */
	private Logger.LogLEVEL logLevel = Logger.LogLEVEL.DEBUG;
	/**
	 * Has no default; while it is null, XMLServiceFactory.getXMLServiceClient matches none of its
	 * branches and returns null.
	 */
	private AbstractClient.ConnectionType connectionType;
	/**
	 * When true the HTTP client builds an https URL instead of an http one; host, port and path
	 * stay the same.
	 */
	private boolean secure;
	/**
	 * These three lists are handed entry by entry to DefaultMessageListener by the socket-based
	 * clients; being plain lists, they keep duplicates and insertion order.
	 */
	private List<IMessageHandler> notificationhandlers = new ArrayList<IMessageHandler>();
	private List<IMessageHandler> responsehandlers = new ArrayList<IMessageHandler>();
	private List<String> asynResponseNames = new ArrayList<String>();
	/**
	 * Keyed by event type, so registering a second handler for a type already present replaces the
	 * first.
	 */
	private Map<IEventListener.EventType,IEventHandler> eventHandlerMap = new HashMap<IEventListener.EventType,IEventHandler>();
	private int localSocketServerPort; //The port which is used when LocalSocketServer connection type is selected. Default is 3341.
	
	/**
	 * Keystore paths and passwords start as empty strings rather than null.
	 */
	private String clientKeystoreFilePath = "";
	private String clientKeystorePwd = "";
	private String clientKeystoreType = DEFAULT_KEYSTORE_FORMAT;
	private String clientTrustKeystoreFilePath = "";
	private String clientTrustKeystorePwd = "";
	private String clientTrustKeystoreType = DEFAULT_KEYSTORE_FORMAT;
	
    /**
     * Only the local socket server port is assigned here; server, port, credentials and connection
     * type stay unset until their setters are called.
     */
    public XMLServiceConfiguration () {
        localSocketServerPort = 3341;
    }
	
    public String getServer() {
        return server;
    }
    public void setServer(String server) {
        this.server = server;
    }
    public int getPort() {
        return port;
    }
    public void setPort(int port) {
        this.port = port;
    }
    public String getLoginID() {
        return loginID;
    }
    public void setLoginID(String loginID) {
        this.loginID = loginID;
    }
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public String getMemberName() {
        return memberName;
    }
    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }
    
    public AbstractClient.ConnectionType getConnectionType() {
        return connectionType;
    }
    public void setConnectionType(AbstractClient.ConnectionType connectionType) {
        this.connectionType = connectionType;
    }
    public boolean isSecure() {
        return secure;
    }
    public void setSecure(boolean secure) {
        this.secure = secure;
    }
    public String getClientKeystoreFilePath() {
        return clientKeystoreFilePath;
    }
    public void setClientKeystoreFilePath(String clientKeystoreFilePath) {
        this.clientKeystoreFilePath = clientKeystoreFilePath;
    }
    public String getClientKeystorePwd() {
        return clientKeystorePwd;
    }
    public void setClientKeystorePwd(String clientKeystorePwd) {
        this.clientKeystorePwd = clientKeystorePwd;
    }
    public String getClientKeystoreType() {
        return clientKeystoreType;
    }
    public void setClientKeystoreType(String clientKeystoreType) {
        this.clientKeystoreType = clientKeystoreType;
    }
    public String getClientTrustKeystoreFilePath() {
        return clientTrustKeystoreFilePath;
    }
    public void setClientTrustKeystoreFilePath(String clientTrustKeystoreFilePath) {
        this.clientTrustKeystoreFilePath = clientTrustKeystoreFilePath;
    }
    public String getClientTrustKeystorePwd() {
        return clientTrustKeystorePwd;
    }
    public void setClientTrustKeystorePwd(String clientTrustKeystorePwd) {
        this.clientTrustKeystorePwd = clientTrustKeystorePwd;
    }
    public String getClientTrustKeystoreType() {
        return clientTrustKeystoreType;
    }
    public void setClientTrustKeystoreType(String clientTrustKeystoreType) {
        this.clientTrustKeystoreType = clientTrustKeystoreType;
    }
    public Logger.LogLEVEL getLogLevel() {
        return logLevel;
    }
    public void setLogLevel(Logger.LogLEVEL logLevel) {
        this.logLevel = logLevel;
    }
    public List<IMessageHandler> getNotificationhandlers() {
        return notificationhandlers;
    }
    /**
     * Replaces the list reference rather than copying it; after passing null,
     * addNotificationHandler throws NullPointerException, while the socket-based clients skip a
     * null list.
     */
    public void setNotificationhandlers(List<IMessageHandler> notificationhandlers) {
        this.notificationhandlers = notificationhandlers;
    }
    public void addNotificationHandler(IMessageHandler handler){
        notificationhandlers.add(handler);
    }
    public Map<IEventListener.EventType, IEventHandler> getEventHandlerMap() {
        return eventHandlerMap;
    }
    public void setEventHandlerMap(Map<IEventListener.EventType, IEventHandler> eventHandlerMap) {
        this.eventHandlerMap = eventHandlerMap;
    }
    /**
     * HashMap put: a later handler for the same event type overwrites the earlier one.
     */
    public void addEventHandler(IEventListener.EventType eventType,IEventHandler handler){
        eventHandlerMap.put(eventType, handler);
    }
    public int getLocalSocketServerPort() {
        return localSocketServerPort;
    }
    public void setLocalSocketServerPort(int localSocketServerPort) {
        this.localSocketServerPort = localSocketServerPort;
    }
    public List<IMessageHandler> getResponsehandlers() {
        return responsehandlers;
    }
    public void setResponsehandlers(List<IMessageHandler> responsehandlers) {
        this.responsehandlers = responsehandlers;
    }
    public void addResponsehandler(IMessageHandler handler){
        responsehandlers.add(handler);
    }
    public List<String> getAsynResponseNames() {
        return asynResponseNames;
    }
    public void setAsynResponseNames(List<String> asynResponseNames) {
        this.asynResponseNames = asynResponseNames;
    }
    public void addAsynResponseName(String responseName){
        asynResponseNames.add(responseName);
    }
	
	
}
