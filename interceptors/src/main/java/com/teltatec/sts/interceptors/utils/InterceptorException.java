package com.teltatec.sts.interceptors.utils;

/**
 * Checked exception for failures of the interceptors and their authenticators.
 */
public class InterceptorException extends Exception {
	public InterceptorException(String message) {
		super(message);
	}

	public InterceptorException(String message, Throwable cause) {
		super(message, cause);
	}
}
