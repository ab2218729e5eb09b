/*
 * Defines an unchecked exception carrying a message, a cause, or both, so it can propagate without
 * any throws clause.
 */
package com.teltatec.sts.clientapi;

public class ClientFatalException extends RuntimeException 
{
	private static final long serialVersionUID = 1L;

	public ClientFatalException(String message, Throwable reason)
    {
        super(message, reason);
    }		

	public ClientFatalException(String message)
    {
        super(message);
    }	
    
    public ClientFatalException(Throwable reason)
    {
    	super(reason);
    }
}
