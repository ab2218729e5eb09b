package com.teltatec.sts.commonutils.resource;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Produces localized messages from a ResourceBundle and provide convenience
 * constructors. Acts as a wrapper for the ResourceBundle class.
 */
public class MessageHelper {
	private ResourceBundle resourceBundle;

	public MessageHelper(String resPath) {
		resourceBundle = ResourceBundle.getBundle(resPath);
	}

	public MessageHelper(ResourceBundle resourceBundle) {
		this.resourceBundle = resourceBundle;
	}

	public String getMessage(String msg_key, Object[] args) {
		String result;

		try {
			// A missing key, a null key or a malformed pattern all fall into the catch and log
			// "[KEY]". A null or empty key yields null.
			result = resourceBundle.getString(msg_key);
			// MessageFormat treats single quotes as escapes, so bundle texts need '' for a literal
			// apostrophe even when there are no args.
			result = MessageFormat.format(result, args);
		} catch (Exception e) {
			if ((msg_key != null) && (msg_key.length() > 0))
				result = "[" + msg_key.toUpperCase() + "]";
			else
				result = null;
		}
		return result;
	}

	public String getMessage(String msg_key) {
		return getMessage(msg_key, new Object[] {});
	}
}
