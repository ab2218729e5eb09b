package com.teltatec.sts.clientapi;

/**
 * The more detail exception object for the security token {@link Exception}.
 *
 */
public class SecurityTokenException extends Exception 
{
	private static final long serialVersionUID = 1L;

	/**
	 * Checked. The authentication classes wrap it in STSClientException before it reaches
	 * STSClient callers.
	 */
	public SecurityTokenException(String message)
    {
        super(message);
    }		
    
    public SecurityTokenException(String message, Throwable reason)
    {
        super(message, reason);
    }
    
    public SecurityTokenException(Throwable reason)
    {
    	super(reason);
    }
}
