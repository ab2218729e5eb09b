/*
 * Wraps a configuration map, typically Properties loaded by loadParameters, and offers named
 * accessors for the interceptor settings: the STS client endpoint and credentials, the
 * authentication type, the cache capacity and time shift, the actor, the fault actor and the
 * authenticator class. Every string accessor goes through getParamValue, which turns both a
 * missing key and an empty value into null, so callers need only check for null.
 * instantiateAuthenticator uses the configured class name to create an Authenticator and hands it
 * this object for its own settings.
 */
package com.teltatec.sts.interceptors.utils;

import com.teltatec.sts.interceptors.authentication.Authenticator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

public class Parameters 
{
    private static final String ENDPOINT_PARAMETER = "com.teltatec.sts.client.ptendpoint";
    private static final String REQUESTOR_ID_PARAMETER = "com.teltatec.sts.client.requestorid";
    private static final String REQUESTOR_PWD_PARAMETER = "com.teltatec.sts.client.requestorpwd";
    private static final String AUTH_TYPE = "com.teltatec.sts.client.authtype";
    private static final String HTTP_AUTH_TYPE = "http";
    
    
    private static final String CACHE_CAPACITY_PARAMETER = "com.teltatec.sts.interceptors.cache.capacity";
    private static final String VALID_TIME_TOKEN_SHIFT_SEC = "com.teltatec.sts.interceptors.cache.timeShiftSec";
    
    private static final String ACTOR_PARAMETER = "com.teltatec.sts.interceptors.actor";
    private static final String AUTHENTICATOR_PARAMETER = "com.teltatec.sts.interceptors.authenticator";
    private static final String FAULT_ACTOR = "com.teltatec.sts.interceptors.interceptors.faultactor";

    /**
     * Raw map; values are cast to String on read, so a non-String value fails with
     * ClassCastException.
     */
    private Map params;

	public Parameters(Map params)
	{
		super();
		this.params = params;
	}
	
	/**
	 * Example: "" gives null, while " " is returned as it is because values are not trimmed.
	 */
	public String getParamValue(String paramName)
	{
		String value = (String) params.get(paramName);
		if (value==null){
			return null;
		}
		if (value.equals("")){
			return null;
		}
		return value;
	}
    
    public String getEndpoint()
    {
        return getParamValue(ENDPOINT_PARAMETER);
    }
    
    public String getRequestorId()
    {
        return getParamValue(REQUESTOR_ID_PARAMETER);
    }

    public String getRequestorPwd()
    {
    	return getParamValue(REQUESTOR_PWD_PARAMETER);
    }

    /**
     * Case-insensitive, so "HTTP" and "http" both enable it; a missing value gives false.
     */
    public boolean isHttpAuth()
    {
    	String authType = getParamValue(AUTH_TYPE);
    	return authType!=null && authType.equalsIgnoreCase(HTTP_AUTH_TYPE);
    }

    /**
     * Returned unparsed; the caller must convert it to a number and handle bad input.
     */
    public String getCacheCapacity()
    {
    	return getParamValue(CACHE_CAPACITY_PARAMETER);
    }
    
    public String getTokenTimeFrame()
    {
    	return getParamValue(VALID_TIME_TOKEN_SHIFT_SEC);
    }
    
    public String getActor()
    {
    	return getParamValue(ACTOR_PARAMETER);
	}
    
    public String getAuthenticatorName()
    {
    	return getParamValue(AUTHENTICATOR_PARAMETER);
	}

    
    /**
     * The class must have an accessible no-argument constructor and implement Authenticator, or a
     * reflective or ClassCastException is thrown; init runs before the instance is returned.
     */
    public Authenticator instantiateAuthenticator() throws InterceptorException, ClassNotFoundException, IllegalAccessException, InstantiationException 
	{
    	String authClassName = getAuthenticatorName();
    	if (authClassName==null)
    	{
    		throw new InterceptorException("Authenticator class is not configured.");
    	}
		Authenticator authenticator = (Authenticator) Class.forName(authClassName).newInstance();
		authenticator.init(this);
		return authenticator;
	}

	public String getFaultActor()
    {
    	return getParamValue(FAULT_ACTOR);
	}

    
	public static Parameters loadParameters(String resourcePath)
    {        
        // Class.getResourceAsStream resolves a path without a leading "/" relative to this class's
        // package.
        InputStream propInputStream = Parameters.class.getResourceAsStream(resourcePath);
        if (propInputStream == null)
        {
            throw new RuntimeInterceptorException("No " + resourcePath + " in the class path.");
        }
        Properties props = new Properties();
        // The stream is closed after loading, whether or not load succeeds.
        try (propInputStream) {
			props.load(propInputStream);
		} catch (IOException e) 
        {
			throw new RuntimeInterceptorException("Can't load properties from "+resourcePath, e);
		}
        return new Parameters(props);
    }    
}
