/*
 * Holds the settings a client uses to request a token from an STS: endpoint, applies-to, incoming
 * and outgoing token and value types, system-authentication credentials, SSL trust handling,
 * timing values and extra request parameters. Most members are plain getters and setters, with
 * defaults set in the field initializers. The two value-type setters also default their related
 * token type to BINARY when it is still unset. Value-type URIs are stored per configuration as
 * strings, because the shared TokenType constants always carry a null valueType.
 */
package com.teltatec.sts.clientapi;

import java.util.Map;

public class STSClientConfiguration {
	
	// enum of supported token types...
	public enum TokenType {
		SAML2 ("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0"),
		SAML11 ("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV1.1"),
		X509 ("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3"),
		BINARY ("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary"),
		USERNAME ("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0"),
		KERBEROS ("http://docs.oasis-open.org/wss/oasiswss-kerberos-token-profile-1.1#Kerberosv5_AP_REQ"),
		OAM ("urn:teltatec:obsso"),
		SITEMINDER ("urn:teltatec:siteminder"),
		OPENTOKEN ("urn:teltatec:opentoken"),
		NONE ("");
		
		private String uri;
		private String valueType;
		
		/**
		 * valueType is null on every constant; a configuration keeps its own value types, since the
		 * constants are shared.
		 */
		TokenType(String uri) {
			this.uri = uri;
			this.valueType = null;
		}
		
		public String getUri() {return uri;}
		public String getValueType() {return valueType;}
		
	}
	
	// methods of system-authentication to the STS (i.e. basic authentication or SSL mutual authentication)
	public enum SystemAuthType  {
		BASIC,
		CLIENT_CERT,
		NONE
	}
	
	private String stsEndpoint;
	private String appliesTo;
	private TokenType outTokenType;
	private TokenType inTokenType;
	/**
	 * Set directly by one overload or defaulted to BINARY by the String overload; the matching URI
	 * is kept apart in inTokenValueTypeUri.
	 */
	private TokenType inTokenValueType;
	private String inTokenValueTypeUri;
	/**
	 * Holds the URI string copied from the constant passed to setOutTokenValueType, not the
	 * constant itself.
	 */
	private String outTokenValueType;
	/**
	 * Starts at NONE, so a new configuration carries no system authentication until a type is set.
	 */
	private SystemAuthType systemAuthType = SystemAuthType.NONE;
	private String systemAuthUsername;
	private String systemAuthPassword;
	private String clientCertificateKeystore;
	private String clientCertificateKeystorePassword;
	private boolean embeddedToken;
	private boolean ignoreSSLTrustErrors;
	/**
	 * Defaults of 10, 5 and 5 apply until a setter is called; the setters take any int, including
	 * zero or negatives, without a check.
	 */
	private int toleranceWindow = 10;
	private int wsseLifetime = 5;
	private int wsseCreatedOffset = 5;
	/**
	 * Null until setRequestParameters is called; the caller's map reference is stored and returned
	 * as is, so later changes to that map show through here.
	 */
	private Map<String, String> requestParameters;
	
	public int getWsseCreatedOffset() {
		return wsseCreatedOffset;
	}
	public void setWsseCreatedOffset(int wsseCreatedOffset) {
		this.wsseCreatedOffset = wsseCreatedOffset;
	}
	public int getWsseLifetime() {
		return wsseLifetime;
	}
	public void setWsseLifetime(int wsseLifetime) {
		this.wsseLifetime = wsseLifetime;
	}
	public int getToleranceWindow() {
		return toleranceWindow;
	}
	public void setToleranceWindow(int toleranceWindow) {
		this.toleranceWindow = toleranceWindow;
	}
	public void setEmbeddedToken(boolean embeddedToken) {
		this.embeddedToken = embeddedToken;
	}
	public boolean isEmbeddedToken() {
		return embeddedToken;
	}
	public TokenType getOutTokenType() {
		return outTokenType;
	}
	public void setOutTokenType(TokenType outTokenType) {
		this.outTokenType = outTokenType;
	}
	
	/**
	 * Call setOutTokenType first, or BINARY is chosen. The value type's URI is kept in this
	 * configuration, not on the shared enum constant. A null argument throws NullPointerException.
	 */
	public void setOutTokenValueType(TokenType outTokenValueType) {
		// The fallback only applies while outTokenType is null, and an already set type is kept.
		// For example, setOutTokenValueType(SAML2) on a fresh configuration leaves outTokenType as
		// BINARY and outTokenValueType as SAML2's URI.
		if (outTokenType == null) {
			outTokenType = TokenType.BINARY;
		}
		this.outTokenValueType = outTokenValueType.getUri();
	}
	public String getOutTokenValueType() {
		return outTokenValueType;
	}
	
	public TokenType getInTokenType() {
		return inTokenType;
	}
	public void setInTokenType(TokenType inTokenType) {
		this.inTokenType = inTokenType;
	}
	public String getStsEndpoint() {
		return stsEndpoint;
	}
	public void setStsEndpoint(String stsEndpoint) {
		this.stsEndpoint = stsEndpoint;
	}
	public String getAppliesTo() {
		return appliesTo;
	}
	public void setAppliesTo(String appliesTo) {
		this.appliesTo = appliesTo;
	}
	public TokenType getInTokenValueType() {
		return inTokenValueType;
	}
	/**
	 * Does not touch inTokenValueTypeUri, so a URI stored by an earlier String call remains.
	 */
	public void setInTokenValueType(TokenType inTokenValueType) {
		this.inTokenValueType = inTokenValueType;
	}
	
	/**
	 * This overload keeps the string as the value type URI of this configuration
	 * (getInTokenValueTypeUri), defaulting the enum constant held here to BINARY when none is set;
	 * the shared constants keep their own URIs.
	 */
	public void setInTokenValueType(String inTokenValueType) {
		// The default applies only when no constant is set yet, so a value from the enum overload
		// survives this call.
		if (this.inTokenValueType == null) {
			this.inTokenValueType = TokenType.BINARY;
		}
		// Unlike the outgoing setter, a null string is accepted and stored unchanged.
		this.inTokenValueTypeUri = inTokenValueType;
	}
	public String getInTokenValueTypeUri() {
		return inTokenValueTypeUri;
	}
	
	public String getSystemAuthUsername() {
		return systemAuthUsername;
	}
	public void setSystemAuthUsername(String systemAuthUsername) {
		this.systemAuthUsername = systemAuthUsername;
	}
	public String getSystemAuthPassword() {
		return systemAuthPassword;
	}
	public void setSystemAuthPassword(String systemAuthPassword) {
		this.systemAuthPassword = systemAuthPassword;
	}
	public SystemAuthType getSystemAuthType() {
		return systemAuthType;
	}
	public void setSystemAuthType(SystemAuthType systemAuthType) {
		this.systemAuthType = systemAuthType;
	}
	public String getClientCertificateKeystore() {
		return clientCertificateKeystore;
	}
	public void setClientCertificateKeystore(String clientCertificateKeystore) {
		this.clientCertificateKeystore = clientCertificateKeystore;
	}
	public String getClientCertificateKeystorePassword() {
		return clientCertificateKeystorePassword;
	}
	public void setClientCertificateKeystorePassword(
			String clientCertificateKeystorePassword) {
		this.clientCertificateKeystorePassword = clientCertificateKeystorePassword;
	}
	public boolean isIgnoreSSLTrustErrors() {
		return ignoreSSLTrustErrors;
	}
	public void setIgnoreSSLTrustErrors(boolean ignoreSSLTrustErrors) {
		this.ignoreSSLTrustErrors = ignoreSSLTrustErrors;
	}
	
	/**
	 * Stores the map reference without copying, and a null argument clears the parameters.
	 */
	public void setRequestParameters(Map<String,String> requestParameters){
		this.requestParameters = requestParameters;
	}
	
	public Map<String,String> getRequestParameters(){
		return this.requestParameters;
	}
}
