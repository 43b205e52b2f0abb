/*
 * Splits text into a letter prefix, a number and trailing '#' marks, so the number can be stepped
 * and written back.
 */
package com.example.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SequenceId {

    private String prefix;
    private int number;
    private String suffix;

    public SequenceId(String data) {
        parse(data);
    }

    private void parse(String data) {
        // find() takes the first match anywhere in data, and the prefix allows ASCII letters and
        // CJK ideographs U+4E00 to U+9FA5. With no match the fields stay null, 0 and null, and
        // format gives "null0null".
        Pattern p = Pattern.compile("([\\u4e00-\\u9fa5a-zA-Z]*)([0-9]+)([#]*)");
        Matcher matcher = p.matcher(data);
        if (matcher.find()) {
            prefix = matcher.group(1);
            // A digit run beyond int range makes parseInt throw NumberFormatException.
            number = Integer.parseInt(matcher.group(2));
            suffix = matcher.group(3);
        }
    }

    public String format() {
        // Leading zeros are lost: "AB007#" is stored as AB, 7 and #, formats as "AB7#", and
        // becomes "AB8#" after increment.
        return prefix + number + suffix;
    }

    public void increment() {
        number++;
    }
}
