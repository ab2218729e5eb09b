package com.teltatec.sts.commonutils.log;

import com.teltatec.sts.commonutils.resource.MessageHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps a commons-logging Log and resolves message keys through an optional MessageHelper. A
 * String argument binds to the key overloads rather than the Object ones, so plain text passed as
 * a String is treated as a key.
 */
public class LoggingHelper {

	private Log log = null;
	private MessageHelper msgHelper = null;

	/**
	 * Without a helper, the key is echoed upper-cased in brackets and the args are dropped, so
	 * "bad.token" logs as "[BAD.TOKEN]". A null or empty key yields null, and null is what gets
	 * logged.
	 */
	private String getMessage(String messageKey, Object[] args) {
		if (msgHelper == null)
			if (messageKey != null && messageKey.length() > 0)
				return new StringBuilder("[").append(messageKey.toUpperCase()).append("]").toString();
			else {
				return null;
			}
		return msgHelper.getMessage(messageKey, args);
	}

	/**
	 * With no MessageHelper, every keyed call falls back to the bracketed key form.
	 */
	public LoggingHelper(Class cls) {
		this.log = LogFactory.getLog(cls);
	}

	public LoggingHelper(Class cls, MessageHelper msgHelper) {
		this.log = LogFactory.getLog(cls);
		this.msgHelper = msgHelper;
	}

	public LoggingHelper(String name, MessageHelper msgHelper) {
		this.log = LogFactory.getLog(name);
		this.msgHelper = msgHelper;
	}

	public LoggingHelper(Class cls, String resPath) {
		this.log = LogFactory.getLog(cls);
		this.msgHelper = new MessageHelper(resPath);
	}

	public void fatal(Object message) {
		this.log.fatal(message);
	}

	public void fatal(Object message, Throwable t) {
		this.log.fatal(message, t);
	}

	public void fatal(String messageKey) {
		this.log.fatal(getMessage(messageKey, new Object[0]));
	}
  public void fatal(String messageKey, Object[] args) {
		this.log.fatal(getMessage(messageKey, args));
	}

	public void fatal(String messageKey, Throwable t) {
		this.log.fatal(getMessage(messageKey, new Object[0]), t);
	}

  public void fatal(String messageKey, Object[] args, Throwable t) {
		this.log.fatal(getMessage(messageKey, args), t);
	}

	public void error(Object message) {
		this.log.error(message);
	}

	public void error(Object message, Throwable t) {
		this.log.error(message, t);
	}

	public void error(String messageKey) {
		this.log.error(getMessage(messageKey, new Object[0]));
	}
  public void error(String messageKey, Object[] args) {
		this.log.error(getMessage(messageKey, args));
	}

	public void error(String messageKey, Throwable t) {
		this.log.error(getMessage(messageKey, new Object[0]), t);
	}

	/**
	 * Here the Throwable comes before the args, unlike the keyed overloads of the other levels.
	 */
	public void error(String messageKey, Throwable t, Object... args) {
		this.log.error(getMessage(messageKey, args), t);
	}

	public void warn(Object message) {
		this.log.warn(message);
	}

	public void warn(Object message, Throwable t) {
		this.log.warn(message, t);
	}

  public void warn(String messageKey) {
		this.log.warn(getMessage(messageKey, new Object[0]));
	}
	public void warn(String messageKey, Object[] args) {
		this.log.warn(getMessage(messageKey, args));
	}

	public void warn(String messageKey, Throwable t) {
		this.log.warn(getMessage(messageKey, new Object[0]), t);
	}

	public void warn(String messageKey, Object[] args, Throwable t) {
		this.log.warn(getMessage(messageKey, args), t);
	}

	public void info(Object message) {
		this.log.info(message);
	}

	public void info(Object message, Throwable t) {
		this.log.info(message, t);
	}

	public void info(String messageKey) {
		this.log.info(getMessage(messageKey, new Object[0]));
	}

	/**
	 * The level check skips message lookup and formatting when INFO is off. The other levels
	 * format first and leave it to the Log to discard the message.
	 */
	public void info(String messageKey, Object... args) {
		if (this.log.isInfoEnabled())
			this.log.info(getMessage(messageKey, args));
	}

	public void info(String messageKey, Throwable t) {
		if (this.log.isInfoEnabled())
			this.log.info(getMessage(messageKey, new Object[0]), t);
	}
	public void info(String messageKey, Object[] args, Throwable t) {
		if (this.log.isInfoEnabled())
			this.log.info(getMessage(messageKey, args), t);
	}

	public void debug(Object message) {
		this.log.debug(message);
	}

	public void debug(Object message, Throwable t) {
		this.log.debug(message, t);
	}

	public void debug(String messageKey) {
		this.log.debug(getMessage(messageKey, new Object[0]));
	}
  public void debug(String messageKey, Object[] args) {
		this.log.debug(getMessage(messageKey, args));
	}

	public void debug(String messageKey, Throwable t) {
		this.log.debug(getMessage(messageKey, new Object[0]), t);
	}

  public void debug(String messageKey, Object[] args, Throwable t) {
		this.log.debug(getMessage(messageKey, args), t);
	}

	public void trace(Object message) {
		this.log.trace(message);
	}

	public void trace(Object message, Throwable t) {
		this.log.trace(message, t);
	}

  public void trace(String messageKey) {
		this.log.trace(getMessage(messageKey, new Object[0]));
	}

	public void trace(String messageKey, Object[] args) {
		this.log.trace(getMessage(messageKey, args));
	}

	public void trace(String messageKey, Throwable t) {
		this.log.trace(getMessage(messageKey, new Object[0]), t);
	}

	public void trace(String messageKey, Object[] args, Throwable t) {
		this.log.trace(getMessage(messageKey, args), t);
	}

	public MessageHelper getMsgHelper() {
		return this.msgHelper;
	}

	/**
	 * Wraps the single arg in a one-element array so it is formatted as a keyed message. A
	 * Throwable argument still binds to debug(String, Throwable), which is the more specific
	 * overload.
	 */
	public void debug(String messageKey, Object arg) {
		debug(messageKey, new Object[] { arg });
	}

	public boolean isInfoEnabled() {
		return this.log.isInfoEnabled();
	}
}
