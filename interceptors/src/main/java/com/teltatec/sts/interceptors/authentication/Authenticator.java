package com.teltatec.sts.interceptors.authentication;

import com.teltatec.sts.interceptors.utils.InterceptorException;
import com.teltatec.sts.interceptors.utils.Parameters;

/**
 * Interface for AuthenticationHandlers.  All AuthenticationHandlers must implement this interface.
 */
public interface Authenticator {

	/**
	 * Initialization method.  Initializes the handler.
	 * @param parameters interceptor configuration parameters
	 * @throws InterceptorException
	 */
	public void init(Parameters parameters) throws InterceptorException;
	
	/**
	 * 
	 * @param messageContext Object that is received from or passed to the container.  Cast to the specific type 
	 * based on the specific handler implementation in use.
	 * @return the name of the principal that the Authenticator has identified as being logged in
	 * @throws InterceptorException
	 */
	public String getActiveSubject(Object messageContext) throws InterceptorException;
}
