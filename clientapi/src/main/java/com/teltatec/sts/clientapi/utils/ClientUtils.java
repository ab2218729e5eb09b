/*
 * Generates random identifiers and UTC timestamp strings. generateBytes feeds createIdentifier
 * from one shared Random. nowUtcPlus formats the current instant, shifted by a number of minutes,
 * in the same millisecond Zulu pattern that XPathEngine parses back.
 */
package com.teltatec.sts.clientapi.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;

public class ClientUtils {
    private static Random random = new Random();
    private static String TZ_UTC = "UTC";
    
    private static final char PLUS = '+';
    private static final char SLASH = '/';
    private static final char EQUAL = '=';
    private static final char UNDERSCORE = '_';

    private static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    
    /**
     * Returns the "UTC" TimeZone.
     * 
     * @return			UTC TimeZone
     */
    public static TimeZone getUtcTimeZone() {
        return TimeZone.getTimeZone(TZ_UTC);
    }


    /**
     * Create an XML NCName for identifiers, e.g. "wsu:Id" XML attributes.
     */
    public static String createIdentifier() {
        // 20 bytes Base64-encode to 28 characters, the last being '=' padding, so the result is
        // "i" plus 27 characters and fits the 29-char buffer; the leading "i" keeps the name
        // starting with a letter, since Base64 output may start with a digit.
        byte [] data = generateBytes(20);
        StringBuffer result = new StringBuffer(29);
        result.append("i");
        byte[] encoded = Base64.encodeBase64(data); 
        for (int i = 0; i < encoded.length; i++) {
            switch(encoded[i]) {
                // '+' and '/' are not allowed in an NCName, so both become '_'.
                case PLUS:
                case SLASH:
                    result.append(UNDERSCORE);
                break;
                case EQUAL: break;
                default:
                    result.append((char) encoded[i]);
            }
        }
        return result.toString();
    }
    
    /**
     * Synchronized so callers on different threads take turns on the one shared generator.
     */
    public synchronized static byte[] generateBytes(int length) {
        byte[] data = new byte[length];
        random.nextBytes(data);
        return data;
    }

    public static String nowUtc() {
        return nowUtcPlus(0);
    }
    
    
    public static String nowUtcPlus(int offset) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeZone(ClientUtils.getUtcTimeZone());
        cal.add(Calendar.MINUTE, offset);
        SimpleDateFormat zulu = new SimpleDateFormat(UTC_FORMAT);
        // The pattern prints a literal Z, so the formatter itself must use UTC, or local time
        // would be labelled as Zulu; the calendar's zone does not change the instant getTime
        // returns.
        zulu.setTimeZone(getUtcTimeZone());
        return zulu.format(cal.getTime());
    }

}
