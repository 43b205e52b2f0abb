/*
 * Small string helpers: a blank test, fixed-decimal number formatting, and splitting hex text into
 * spaced byte pairs.
 */
package com.example.util;

import java.text.DecimalFormat;

public class FormatUtil {

    public static boolean isBlank(String s) {
        // Only null and "" count as blank; a string of spaces does not.
        return s == null || "".equals(s) || s.isEmpty();
    }

    public static String formatTwoDecimals(double v) {
        // DecimalFormat rounds half-even by default and uses the default locale's decimal
        // separator.
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(v);
    }

    public static String formatTwoDecimals(float v) {
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(v);
    }

    public static String formatThreeDecimals(double v) {
        DecimalFormat df = new DecimalFormat("0.000");
        return df.format(v);
    }

    public static String toSpacedHex(String hexString) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        // Works in pairs: "ABCDE" becomes "AB CD " with a trailing space, and an odd last
        // character is dropped.
        for (int j = 0; j < hexString.length() / 2; j++) {
            sb.append(hexString.charAt(i++));
            sb.append(hexString.charAt(i++));
            sb.append(" ");
        }
        return sb.toString();
    }

}
