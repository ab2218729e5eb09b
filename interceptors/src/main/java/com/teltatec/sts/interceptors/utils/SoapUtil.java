/*
 * Builds a SOAP Name through the message's envelope and turns any SOAPException, including one
 * from reaching the envelope, into an unchecked RuntimeInterceptorException.
 */
package com.teltatec.sts.interceptors.utils;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class SoapUtil 
{
    public static Name createName(SOAPMessage message, String element, String prefix, String namespace)
    {
    	try {
			return message.getSOAPPart().getEnvelope().createName(element, prefix, namespace);
		} catch (SOAPException e) 
        {
            throw new RuntimeInterceptorException("Can't create element name", e);
		}
    }
}
