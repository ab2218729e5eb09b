/*
 * Defines a checked exception that makeRequest throws for unsupported requestor credentials and
 * that wraps SecurityTokenException when credentials are added.
 */
package com.teltatec.sts.clientapi;

public class STSClientException extends Exception 
{
	private static final long serialVersionUID = 1L;

	public STSClientException(String message)
    {
        super(message);
    }		
    
    public STSClientException(String message, Throwable reason)
    {
        super(message, reason);
    }
    
    public STSClientException(Throwable reason)
    {
    	super(reason);
    }
}
