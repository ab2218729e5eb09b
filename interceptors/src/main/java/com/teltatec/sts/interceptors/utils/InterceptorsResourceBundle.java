/*
 * Loads the interceptors' message bundle once, at class initialisation, for the message lookups
 * done by the cache implementations.
 */
package com.teltatec.sts.interceptors.utils;

import java.util.ResourceBundle;

public class InterceptorsResourceBundle 
{
    private static final String INTERCEPTORS_MESSAGES_FILE = "META-INF.properties.messages";
	
    public static final ResourceBundle interceptorsMessages = ResourceBundle.getBundle(INTERCEPTORS_MESSAGES_FILE);    
}
