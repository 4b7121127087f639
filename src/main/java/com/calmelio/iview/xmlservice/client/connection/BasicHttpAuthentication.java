/*
 * Keeps one login and password for the object's whole life and returns the same pair on every
 * challenge.
 */
package com.calmelio.iview.xmlservice.client.connection;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers the server's Basic authentication challenge with the login and password it was built
 * with.
 */
public class BasicHttpAuthentication extends Authenticator {
	private String loginID;
	private String password;

	public BasicHttpAuthentication(String loginID, String password) {
		this.loginID = loginID;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// A new char array is built for each challenge, and a null password throws here.
		return new PasswordAuthentication(loginID, password.toCharArray());
	}
}
