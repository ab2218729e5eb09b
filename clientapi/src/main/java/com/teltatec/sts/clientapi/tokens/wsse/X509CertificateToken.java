/*
 * Wraps an X.509 certificate as a binary token. The credential's certificate is DER-encoded,
 * turned into base64 text, and passed to BinaryToken together with the X.509 v3 value type.
 */
package com.teltatec.sts.clientapi.tokens.wsse;

import com.teltatec.sts.clientapi.ClientFatalException;

import java.security.cert.CertificateEncodingException;

import javax.security.auth.x500.X500PrivateCredential;

import org.apache.commons.codec.binary.Base64;

/**
 * The wsse:BinarySecurityToken of an X.509 certificate: its DER encoding in base64.
 */
public class X509CertificateToken extends BinaryToken {

	protected static final String X509_VALUE_TYPE_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";

	public X509CertificateToken(X500PrivateCredential credential) {
		super(encode(credential), X509_VALUE_TYPE_URI);
	}

	private static String encode(X500PrivateCredential credential) {
		try {
			// getEncoded yields the DER bytes; only the certificate is read, and the credential's
			// private key is not touched.
			return new String(Base64.encodeBase64(credential.getCertificate().getEncoded()));
		} catch (CertificateEncodingException e) {
			// Encoding runs while a constructor argument is computed, so a failure surfaces as an
			// unchecked exception.
			throw new ClientFatalException("Unable to encode the certificate", e);
		}
	}
}
