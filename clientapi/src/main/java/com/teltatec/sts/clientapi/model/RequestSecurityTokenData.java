package com.teltatec.sts.clientapi.model;

import java.util.Map;

/**
 * Data of a RequestSecurityToken: request type, token type, AppliesTo address and claims.
 */
public class RequestSecurityTokenData 
{
	private static final String WST_NAMESPACE = "http://docs.oasis-open.org/ws-sx/ws-trust/200512/";
	private static final String RST_ACTION_PATH = "RST/";

	private String requestType;
	private String tokenType;
	private String appliesTo;
	private Map<?, ?> claims;

	public String getRequestType() 
	{
		return requestType;
	}

	public void setRequestType(String requestType) 
	{
		this.requestType = requestType;
	}

	public String getTokenType() 
	{
		return tokenType;
	}

	public void setTokenType(String tokenType) 
	{
		this.tokenType = tokenType;
	}

	public String getAppliesTo() 
	{
		return appliesTo;
	}

	public void setAppliesTo(String appliesTo) 
	{
		this.appliesTo = appliesTo;
	}

	public Map<?, ?> getClaims() 
	{
		return claims;
	}

	public void setClaims(Map<?, ?> claims) 
	{
		this.claims = claims;
	}

	/**
	 * The WS-Trust 1.3 action of the request type, e.g. request type .../200512/Issue gives
	 * .../200512/RST/Issue.
	 */
	public String getWsaAction() 
	{
		return WST_NAMESPACE + RST_ACTION_PATH + requestType.substring(WST_NAMESPACE.length());
	}
}
