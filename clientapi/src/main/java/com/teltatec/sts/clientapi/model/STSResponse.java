package com.teltatec.sts.clientapi.model;

import com.teltatec.sts.clientapi.protocol.RequestSecurityTokenResponse;
import com.teltatec.sts.clientapi.protocol.STSMessage;

/**
 * This is the root object returned to clients.  It contains 
 * either RSTR object or SOAP fault object.
 *
 */
public class STSResponse 
{
	/**
	 * Each constructor sets only one of soapFault and rstr; the other stays null.
	 */
	private SoapFault soapFault;

	private STSMessage stsMessage;

	/**
	 * {@link RequestSecurityTokenResponse}
	 */
	private RequestSecurityTokenResponse rstr;
	
	/**
	 * Creates object which holds SoapFault
	 * {@code soapFault} object which is holded in returned STSResponse object
	 * {@code stsMessage} Returned STSMessage object
	 */
	public STSResponse(SoapFault soapFault, STSMessage stsMessage)
	{
		this.stsMessage = stsMessage;
		this.soapFault = soapFault;
	}
	
	/**
	 * Creates STS response object that contains RSTR
	 * {@code rstr} RSTR token object which is holded in returned STSResponse object 
	 * {@code stsMessage} Returned STSMessage object
	 */
	public STSResponse(RequestSecurityTokenResponse rstr, STSMessage stsMessage)
	{
		this.stsMessage = stsMessage;
		this.rstr = rstr;
	}

	public SoapFault getSoapFault() 
	{
		return this.soapFault;
	}

	/**
	 * Gets {@link RequestSecurityTokenResponse}.
	 * 
	 * @return request security token response
	 */
	public RequestSecurityTokenResponse getRstr() 
	{
		return this.rstr;
	}
	
	/**
	 * Checks whether fault SOAP body returned.
	 * 
	 * @return true if fault SOAP body returned
	 */
	public boolean isFault() 
	{
		// This depends on soapFault alone, so a response built with a null fault is not a fault
		// and also has a null rstr.
		return soapFault != null;
	}

	/**
	 * Gets STSMessage object
	 * 
	 * @return the stsMessage
	 */
	public STSMessage getStsMessage() 
	{
		// This is the request that was sent, and it is returned with both kinds of response.
		return stsMessage;
	}

}
