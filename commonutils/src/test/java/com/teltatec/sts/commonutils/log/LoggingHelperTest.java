/*
 * Captures what LoggingHelper writes by attaching a java.util.logging handler to the logger the
 * helper is named after. Each record is stored as its level and message, so a whole run can be
 * compared as one string. The expected SEVERE and WARNING levels show the records arrive through
 * java.util.logging.
 */
package com.teltatec.sts.commonutils.log;

import com.teltatec.sts.commonutils.resource.MessageHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import junit.framework.TestCase;

/**
 * Keyed messages rendered through a message bundle.
 */
public class LoggingHelperTest extends TestCase {
	private static final String LOGGER = "com.teltatec.sts.commonutils.log.LoggingHelperTest";

	private final List<String> logged = new ArrayList<String>();
	private final Logger logger = Logger.getLogger(LOGGER);
	private final Handler handler = new Handler() {
		public void publish(LogRecord record) {
			logged.add(record.getLevel() + " " + record.getMessage());
		}

		public void flush() {
		}

		public void close() {
		}
	};

	protected void setUp() {
		logger.addHandler(handler);
		// Keeps records from also going to the handlers of parent loggers.
		logger.setUseParentHandlers(false);
		// Lets records of every level reach the handler.
		logger.setLevel(Level.ALL);
	}

	protected void tearDown() {
		// The logger is shared between test instances, so a handler left attached would add
		// records to an earlier test's list.
		logger.removeHandler(handler);
	}

	public void testRendersKeyedMessagesWithArguments() {
		LoggingHelper log = new LoggingHelper(LOGGER, new MessageHelper("test-messages"));
		// The two trailing arguments bind to the varargs info overload and fill the message's
		// placeholders.
		log.info("greeting", "alice", 3);
		log.error("greeting", new Object[] { "bob", 1 });
		// A key missing from the bundle is expected to log as the upper-cased key in brackets.
		log.warn("no-such-key");
		assertEquals("[INFO Hello alice, you have 3 messages, SEVERE Hello bob, you have 1 messages, WARNING [NO-SUCH-KEY]]",
				logged.toString());
	}

	public void testWithoutBundleLogsBracketedKey() {
		// The cast selects the MessageHelper constructor. With no helper, the argument alice is
		// dropped and only the bracketed key is logged.
		LoggingHelper log = new LoggingHelper(LOGGER, (MessageHelper) null);
		log.info("greeting", "alice");
		assertEquals("[INFO [GREETING]]", logged.toString());
	}
}
