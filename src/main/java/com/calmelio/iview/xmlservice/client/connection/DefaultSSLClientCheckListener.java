/*
 * Logs the subject, issuer and public key of each certificate the peer presented once a TLS
 * handshake completes; any failure is logged rather than thrown.
 */
package com.calmelio.iview.xmlservice.client.connection;

import com.calmelio.iview.xmlservice.client.logging.Logger;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

class DefaultSSLClientCheckListener implements HandshakeCompletedListener {

	@Override
	public void handshakeCompleted(HandshakeCompletedEvent event) {
		try{
			Logger.info("Handshake completed listener invoked.");
			Certificate[] certs = event.getPeerCertificates();
			// The null check keeps a missing array from throwing, and the cast expects each
			// certificate to be X.509.
			for(int i=0;certs!=null&&i<certs.length;i++){
				X509Certificate cert = (X509Certificate) certs[i];
				Logger.info("SubjectDN: " + cert.getSubjectDN());
				Logger.info("IssuerDN: " + cert.getIssuerDN());
				PublicKey pk = cert.getPublicKey();
				Logger.info("Public Key: "+pk);
			}
		}catch(Exception ex){
			Logger.error(ex);
		}
	}

}
