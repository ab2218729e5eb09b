package com.teltatec.sts.commonutils.other;

public class StringHelper {

	/**
	 * True for null and for the empty string.
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * Two lower-case hex digits per byte, e.g. {0x0f, 0xa0} gives "0fa0".
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder result = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			result.append(String.format("%02x", b & 0xff));
		}
		return result.toString();
	}
}
