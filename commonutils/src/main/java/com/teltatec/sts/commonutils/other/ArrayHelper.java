package com.teltatec.sts.commonutils.other;

import java.util.Collection;

public class ArrayHelper {

	/**
	 * True for null and for an empty collection.
	 */
	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
