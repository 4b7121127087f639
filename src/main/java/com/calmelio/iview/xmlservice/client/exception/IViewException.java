/*
 * Checked exception that carries an integer error code with its message and optional cause, so
 * callers can branch on getErrorID instead of parsing text. The constants 1 to 15 name the codes
 * used, such as TIMEOUT when MessageCache gives up waiting for a response.
 */
package com.calmelio.iview.xmlservice.client.exception;

public class IViewException extends Exception {

	private static final long serialVersionUID = 8993455597517165113L;

	public static final int SERVER_CONNECTION_PROBLEM = 1;

	public static final int AUTHENTICATION_FAILED = 2;

	public static final int TIMEOUT = 3;

	public static final int SSL_CONNECTION_PROBLEM = 4;

	public static final int UNKNOWNHOST = 5;

	public static final int DONOT_ESTABLISHED_CONNECTION = 6;

	public static final int SEND_MESSAGE_FAILED = 7;

	public static final int HTTP_CONNECTION_PROBLEM = 8;

	public static final int TCP_CONNECTION_STOPPED = 9;
	public static final int SOCKET_CLIENT_NOT_STARTED = 10;
	public static final int WRONG_REQUEST_MESSAGE = 11;
	public static final int NOTIFICATION_UNMARSHALL_FAILED = 12;
	public static final int CREATE_SOCKET_SERVER_FAILED = 13;
	public static final int NO_SOCKET_READY = 14;
	public static final int RESPONSE_UNMARSHALL_FAILED = 15;
	/**
	 * Set once by the constructors, with no setter.
	 */
	private int errorId;

	public IViewException(int errorID) {
		this("", errorID);
	}

	public IViewException(int errorID, Throwable cause) {
		this("", errorID, cause);
	}

	/**
	 * Constructors given no code store -1, which matches none of the named constants.
	 */
	public IViewException(String msg) {
		this(msg, -1);
	}

	public IViewException(String msg, Throwable cause) {
		this(msg, -1, cause);
	}

	public IViewException(String msg, int errorID) {
		super(msg);

		errorId = errorID;

	}

	public IViewException(String msg, int errorID, Throwable cause) {
		super(msg, cause);
		errorId = errorID;

	}

	public int getErrorID() {
		return errorId;
	}
}
