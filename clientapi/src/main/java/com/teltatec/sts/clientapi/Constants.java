package com.teltatec.sts.clientapi;

/**
 * The message resource path is dot-separated, while the XSL path is slash-separated with a leading
 * slash.
 */
public class Constants 
{
	/**
	 * File that contains all UI messages and errors in client api
	 */
	public static final String MSG_RES_FILE_PATH = "META-INF.properties.client-api";
	
	/**
	 * Xslt transformation to render message
	 */
	public static final String OUTPUT_XSL_FILE_PATH = "/META-INF/utils/output.xsl";
}
