package com.obdera.lib.text;

/**
 * Stand-in for the maker's text helper com.obdera.lib.text.StringUtil (not served).
 */
public class StringUtil {

	public static boolean isNotEmpty(String text) {
		return text != null && text.trim().length() > 0;
	}

	/** Letters, digits and underscore, 4 to 20 characters. */
	public static boolean isValidUsername(String name) {
		return name != null && name.matches("[A-Za-z0-9_]{4,20}");
	}

	/** Letters, digits and underscore, 4 to 20 characters. */
	public static boolean isValidPassword(String password) {
		return password != null && password.matches("[A-Za-z0-9_]{4,20}");
	}
}
