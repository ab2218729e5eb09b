package com.teltatec.sts.commonutils.log;

import com.teltatec.sts.commonutils.resource.MessageHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple Logging Helper for a more convenient use of logging. Wraps Jakarta
 * Commons Logging API and provides access to Jakarta Commons Logging API for
 * other methods not exposed through this wrapper API.
 */
public class LoggingHelper {
	// The actual logging facility
	private Log log;

	// A MessageHelper for retrieving message strings for logging
	private MessageHelper msgHelper;

	/**
	 * Convenience wrapper to use a resource bundle for logging messages.
	 * 
	 * @param msg_key
	 *            key to look up a message in a resource bundle
	 * @param args
	 *            optional list of substitution arguments to be applied to the
	 *            message. If message not found in the resource bundle, this
	 *            parameter is ignored
	 * @return a message string formatted and produced from the resource bundle
	 *         entry or the upper-cased key in brackets if not found
	 */
	private String getMessage(String msg_key, Object[] args) {
		String result;

		// Without a MessageHelper the key itself is logged, upper-cased in brackets, and args are
		// dropped. For example, "cache.miss" logs "[CACHE.MISS]", and a null or empty key logs
		// null.
		if (msgHelper == null) {
			// Don't render anything for null message keys
			if ((msg_key != null) && (msg_key.length() > 0)) {
				result = "[" + msg_key.toUpperCase() + "]";
			} else
				result = null;
		} else {
			// Delegate to underlying MessageHelper
			result = msgHelper.getMessage(msg_key, args);
		}
		return result;
	}

	/**
	 * Construct with a class for which logging will be provided
	 * 
	 * @param clazz
	 *            the class for logging
	 */
	public LoggingHelper(Class clazz) {
		// No MessageHelper is set, so the String-key overloads log only the bracketed key.
		log = LogFactory.getLog(clazz);
	}

	/**
	 * Construct with a class for which logging will be provided and a
	 * MessageHelper for rendering messages
	 * 
	 * @param clazz
	 *            the class for logging
	 * @param msgHelper
	 *            MessageHelper for rendering messages
	 */
	public LoggingHelper(Class clazz, MessageHelper msgHelper) {
		log = LogFactory.getLog(clazz);
		this.msgHelper = msgHelper;
	}

	/**
	 * Construct with a logger name and a MessageHelper for rendering messages
	 * 
	 * @param name
	 *            the name of the logger
	 * @param msgHelper
	 *            MessageHelper for rendering messages
	 */
	public LoggingHelper(String name, MessageHelper msgHelper) {
		log = LogFactory.getLog(name);
		this.msgHelper = msgHelper;
	}

	/**
	 * Construct with a class for which logging will be provided and the name of
	 * a resource bundle for rendering messages
	 * 
	 * @param clazz
	 *            the class for logging
	 * @param resource_bundle
	 *            the name of resource bundle containing messages for rendering
	 */
	public LoggingHelper(Class clazz, String resource_bundle) {
		log = LogFactory.getLog(clazz);
		// The bundle is looked up now, so a missing bundle makes this constructor throw
		// MissingResourceException rather than failing at the first log call.
		this.msgHelper = new MessageHelper(resource_bundle);
	}

	/**
	 * A String argument binds to the msg_key overloads and is treated as a bundle key. Only
	 * non-String objects are logged as given, so cast literal text to Object to log it verbatim.
	 */
	public void fatal(Object message) {
		log.fatal(message);
	}

	public void fatal(Object message, Throwable t) {
		log.fatal(message, t);
	}

	public void fatal(String msg_key) {
		log.fatal(getMessage(msg_key, new Object[] {}));
	}

	public void fatal(String msg_key, Object[] args) {
		log.fatal(getMessage(msg_key, args));
	}

	public void fatal(String msg_key, Throwable t) {
		log.fatal(getMessage(msg_key, new Object[] {}), t);
	}

	public void fatal(String msg_key, Object[] args, Throwable t) {
		log.fatal(getMessage(msg_key, args), t);
	}

	public void error(Object message) {
		log.error(message);
	}

	public void error(Object message, Throwable t) {
		log.error(message, t);
	}

	public void error(String msg_key) {
		log.error(getMessage(msg_key, new Object[] {}));
	}

	public void error(String msg_key, Object[] args) {
		log.error(getMessage(msg_key, args));
	}

	public void error(String msg_key, Throwable t) {
		log.error(getMessage(msg_key, new Object[] {}), t);
	}
	
	/**
	 * In this varargs form the Throwable comes before the arguments, unlike the Object[]
	 * overloads, where it comes last.
	 */
	public void error(String msg_key, Throwable t, Object... args) {
		log.error(getMessage(msg_key, args), t);
	}
	
	public void warn(Object message) {
		log.warn(message);
	}

	public void warn(Object message, Throwable t) {
		log.warn(message, t);
	}

	public void warn(String msg_key) {
		log.warn(getMessage(msg_key, new Object[] {}));
	}

	public void warn(String msg_key, Object[] args) {
		log.warn(getMessage(msg_key, args));
	}

	public void warn(String msg_key, Throwable t) {
		log.warn(getMessage(msg_key, new Object[] {}), t);
	}

	public void warn(String msg_key, Object[] args, Throwable t) {
		log.warn(getMessage(msg_key, args), t);
	}

	public void info(Object message) {
		log.info(message);
	}

	public void info(Object message, Throwable t) {
		log.info(message, t);
	}

	public void info(String msg_key) {
		log.info(getMessage(msg_key, new Object[] {}));
	}
	
	/**
	 * A call with one Throwable after the key binds to info(String, Throwable), so the Throwable
	 * is logged as an exception and not used as a format argument.
	 */
	public void info(String msg_key, Object... args) {
		log.info(getMessage(msg_key, args));
	}
	
	public void info(String msg_key, Throwable t) {
		log.info(getMessage(msg_key, new Object[] {}), t);
	}

	public void info(String msg_key, Object[] args, Throwable t) {
		log.info(getMessage(msg_key, args), t);
	}
	
	public void debug(Object message) {
		log.debug(message);
	}

	public void debug(Object message, Throwable t) {
		log.debug(message, t);
	}

	/**
	 * The message is formatted before the Log sees it, so it is built even when this level is
	 * disabled.
	 */
	public void debug(String msg_key) {
		log.debug(getMessage(msg_key, new Object[] {}));
	}

	public void debug(String msg_key, Object[] args) {
		log.debug(getMessage(msg_key, args));
	}
	
	public void debug(String msg_key, Throwable t) {
		log.debug(getMessage(msg_key, new Object[] {}), t);
	}

	public void debug(String msg_key, Object[] args, Throwable t) {
		log.debug(getMessage(msg_key, args), t);
	}

	public void trace(Object message) {
		log.trace(message);
	}

	public void trace(Object message, Throwable t) {
		log.trace(message, t);
	}

	public void trace(String msg_key) {
		log.trace(getMessage(msg_key, new Object[] {}));
	}

	public void trace(String msg_key, Object[] args) {
		log.trace(getMessage(msg_key, args));
	}
	
	public void trace(String msg_key, Throwable t) {
		log.trace(getMessage(msg_key, new Object[] {}), t);
	}

	public void trace(String msg_key, Object[] args, Throwable t) {
		log.trace(getMessage(msg_key, args), t);
	}
	
	public MessageHelper getMsgHelper() {
		return msgHelper;
	}
	
	/**
	 * A single argument binds here only if its static type is neither Object[] nor Throwable.
	 * Otherwise debug(String, Object[]) or debug(String, Throwable) is chosen.
	 */
	public void debug(String msg_key, Object arg) {
		debug(msg_key,new Object[] { arg });
	}

	public boolean isInfoEnabled() {
		return log.isInfoEnabled();
	}
}
