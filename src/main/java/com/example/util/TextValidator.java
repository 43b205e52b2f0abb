/*
 * Checks whole strings against character classes of CJK ideographs (U+4E00 to U+9FA5), ASCII
 * letters and digits.
 */
package com.example.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextValidator {
	public static boolean isAlphaNumericName(String name) {
		// Letters first, then at least one digit, then optional '#': "abc12#" and "12" match,
		// while "abc" and "1a" do not.
		Pattern expression = Pattern.compile("[\\u4e00-\\u9fa5a-zA-Z]*[0-9]+[#]*");
		Matcher matcher = expression.matcher(name);
		if (!matcher.matches()) {
			return false;
		} else {
			return true;
		}
	}
	
	public static boolean isIdentifier(String name) {
		Pattern pattern = Pattern.compile("[\\u4e00-\\u9fa5a-zA-Z0-9_#\\-]+");
		Matcher matcher = pattern.matcher(name);
		if (matcher.matches()) {
			return true;
		} else {
			return false;
		}
	}
}
