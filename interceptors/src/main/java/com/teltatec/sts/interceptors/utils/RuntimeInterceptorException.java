/*
 * Unchecked exception for interceptor failures such as a missing configuration resource or a SOAP
 * name that cannot be built, with the usual four RuntimeException constructors.
 */
package com.teltatec.sts.interceptors.utils;

public class RuntimeInterceptorException extends RuntimeException {
	public RuntimeInterceptorException() {
		super();
	}

	public RuntimeInterceptorException(String message) {
		super(message);
	}

	public RuntimeInterceptorException(String message, Throwable cause) {
		super(message, cause);
	}

	public RuntimeInterceptorException(Throwable cause) {
		super(cause);
	}

}
