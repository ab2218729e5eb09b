package com.teltatec.sts.clientapi.authentication;

/**
 * UsernameAuthentication object represents credentials in form of
 * username and password.<br/>
 * It is used as base type to other credential types
 * 	<ul>
 * 		<li> WSSEAuthentication
 *      <li> HTTPAuthentication
 *   </ul>
 * 
 *
 */
public class UsernameAuthentication 
{
	/**
	 * Requestor username
	 */
	private String requestorID;
	
	/**
	 * Requestor password
	 */
	private String requestorPassword;
	
	/**
	 * Creates UsernameAuthentication object as requestor credentials
	 * {@code requestorID} Username as participant of some handle
	 * {@code requestorPassword} password as participant of some handle
	 */
	public UsernameAuthentication(String requestorID, String requestorPassword) 
	{
		// Neither value is checked for null. A plain instance is neither HTTPAuthentication nor
		// SoapAuthentication, so STSClient.makeRequest rejects it.
		this.requestorID = requestorID;
		this.requestorPassword = requestorPassword;
	}
	
	/**
	 * Gets requestor name
	 * 
	 * @return return requestor name
	 */
	public String getName() 
	{
		return this.requestorID;
	}

	/**
	 * Sets requestor name
	 * 
	 * @param requestorID
	 */
	public void setName(String requestorID) 
	{
		// Values are read only when a request is built, so setter changes made before a request
		// affect what is sent.
		this.requestorID = requestorID;
	}

	/**
	 * Gets requestor password
	 * 
	 * @return requestor password
	 */
	public String getPassword() 
	{
		return this.requestorPassword;
	}

	/**
	 * Sets requestor password
	 * 
	 * @param requestorPassword
	 */
	public void setPassword(String requestorPassword) 
	{
		this.requestorPassword = requestorPassword;
	}
}
