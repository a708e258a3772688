/*
 * Fixed set of makes, with a lenient parser that maps free text to a constant or to null.
 */
package com.weldenor.gdserver.rest.model;

public enum Make {

	COMPRO, EDIMAX, TRENDNET, VIVOTEK;

	/**
	 * The input is trimmed and upper-cased, so " edimax " gives EDIMAX. Blank or unknown text
	 * returns null rather than throwing.
	 */
	public static Make parse(String text) {
		if (isBlank(text)) {
			return null;
		}
		try {
			return valueOf(text.trim().toUpperCase());
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	public static boolean isBlank(String text) {
		return text == null || text.trim().isEmpty();
	}
}
