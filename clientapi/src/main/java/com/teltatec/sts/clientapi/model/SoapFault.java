package com.teltatec.sts.clientapi.model;

import com.teltatec.sts.clientapi.utils.XPathEngine;

import org.w3c.dom.Element;

public class SoapFault 
{
	/**
	 * These are unqualified local names, as SOAP 1.1 uses for the children of Fault.
	 */
	private static final String FAULTCODE_ELEMENT = "faultcode";
 	private static final String FAULTSTRING_ELEMENT = "faultstring";
 	private static final String FAULTACTOR_ELEMENT = "faultactor";
 	private static final String FAULTDETAIL_ELEMENT = "detail";

 	private String faultCode;
 	private String faultString;
 	private String faultActor;
 	private String detail;
 	
	/**
	 * Creates a SOAP fault object from the SOAP
	 * fault element.
	 * 
	 * @param soapFaultElement element which contains SOAP fault
	 */
	public SoapFault(Element soapFaultElement) 
	{
		this.faultCode = XPathEngine.getSubelementText(soapFaultElement, FAULTCODE_ELEMENT);
		this.faultString = XPathEngine.getSubelementText(soapFaultElement, FAULTSTRING_ELEMENT);
		this.faultActor = XPathEngine.getSubelementText(soapFaultElement, FAULTACTOR_ELEMENT);
		this.detail = XPathEngine.getSubelementText(soapFaultElement, FAULTDETAIL_ELEMENT);
	}

	/**
	 * Gets the SOAP fault detail
	 * 
	 * @return the SOAP fault detail
	 */
	public String getDetail() 
	{
		return detail;
	}
	/**
	 * Gets the SOAP faultactor
	 * 
	 * @return the SOAP faultactor
	 */
	public String getFaultActor() 
	{
		return faultActor;
	}
	/**
	 * Gets the SOAP faultcode
	 * 
	 * @return the SOAP faultcode
	 */
	public String getFaultCode() 
	{
		return faultCode;
	}
	/**
	 * Gets the SOAP faultstring
	 * 
	 * @return the SOAP faultstring
	 */
	public String getFaultString() 
	{
		return faultString;
	}
	
	@Override
	public String toString()
	{
		// For example, code Client and string Bad request give "SOAP Fault ( faultcode: Client
		// faultstring: Bad request)".
		StringBuffer result = new StringBuffer("SOAP Fault (");
 		
		addPart(result, this.getFaultCode(), " faultcode: ");
		addPart(result, this.getFaultString(), " faultstring: ");
		addPart(result, this.getFaultActor(), " faultactor: ");
		addPart(result, this.getDetail(), " detail: ");
		result.append(")");
		return result.toString();	
	}
	
	private void addPart(StringBuffer result, String part, String name) 
	{
		// A null part is left out together with its label.
		if (part != null) 
		{
			result.append(name);
			result.append(part);
		}
	}
}
