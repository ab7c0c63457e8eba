package com.obdera.lib.util;

/**
 * Stand-in for the maker's com.obdera.lib.util.ContentCodec (not served): escapes text so it
 * fits in a single-quoted JavaScript string (%XX and %uXXXX, as JavaScript's escape does) and
 * unescapes it back.
 */
public class ContentCodec {

	private static final String PLAIN = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*_+-./";

	public static String escape(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (PLAIN.indexOf(c) >= 0) {
				sb.append(c);
			} else if (c < 256) {
				sb.append(String.format("%%%02X", (int) c));
			} else {
				sb.append(String.format("%%u%04X", (int) c));
			}
		}
		return sb.toString();
	}

	public static String unescape(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '%' && i + 5 < text.length() && text.charAt(i + 1) == 'u') {
				sb.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
				i += 5;
			} else if (c == '%' && i + 2 < text.length()) {
				sb.append((char) Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
