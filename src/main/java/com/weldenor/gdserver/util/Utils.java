package com.weldenor.gdserver.util;

/**
 * Text helpers.
 */
public class Utils {

	public static boolean isBlank(String text) {
		return text == null || text.trim().isEmpty();
	}

	/**
	 * Gives a MAC address as upper-case hex pairs joined by colons, such as "00:1A:2B:3C:4D:5E",
	 * whatever separators and case the raw text has.
	 */
	public static String formatMacAddress(String rawMacAddress) {
		String hex = rawMacAddress.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
		return hex.replaceAll("(..)(?!$)", "$1:");
	}
}
