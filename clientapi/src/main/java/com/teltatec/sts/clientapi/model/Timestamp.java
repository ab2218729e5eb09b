package com.teltatec.sts.clientapi.model;

import com.teltatec.sts.clientapi.STSClientException;
import com.teltatec.sts.clientapi.SecurityTokenException;
import com.teltatec.sts.clientapi.utils.XPathEngine;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * The Created and Expires times of a wsu:Timestamp.
 */
public class Timestamp 
{
	private Date created;
	private Date expires;

	/**
	 * Reads Created and Expires from the wsu:Timestamp element; both are required.
	 */
	public void setXml(Element timestamp) throws STSClientException 
	{
		try {
			created = XPathEngine.getCalendar(timestamp, "wsu:Created", "Created").getTime();
			expires = XPathEngine.getCalendar(timestamp, "wsu:Expires", "Expires").getTime();
		}
		catch (SecurityTokenException e) {
			throw new STSClientException(e);
		}
	}

	public Date getCreated() 
	{
		return created;
	}

	public Date getExpires() 
	{
		return expires;
	}
}
