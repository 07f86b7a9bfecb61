package com.teltatro.friday.platform.utils;

public class HfStringUtils {
	/**
	 * Check whether the string is empty or nullable
	 * 
	 * @param src
	 *            String
	 * 
	 * @return boolean, if src is empty or nullable return true, otherwise false
	 */
	public static boolean isEmpty(final String src) {
		// Whitespace-only strings count as empty. For example, "  " returns true.
		if (src == null || src.trim().length() <= 0) {
			return true;	
		}
		return false;
	}
}
