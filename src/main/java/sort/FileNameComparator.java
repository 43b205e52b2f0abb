/*
 * Orders files by a structured name. The text after the first dot is dropped. The rest is
 * normalized into a prefix and numeric fields, which are compared prefix first and then field by
 * field. Any parse failure falls back to plain string comparison.
 */
package sort;

import com.example.util.FormatUtil;

import java.io.File;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文件名比较器
 * */
public class FileNameComparator implements Comparator<File> {
    private int compareParts(String first, String second) {
        String[] part1 = splitName(normalize(first));
        String[] part2 = splitName(normalize(second));

        // 第一部分（字母部分）不同
        if (part1[0].compareTo(part2[0]) != 0) {
            return part1[0].compareTo(part2[0]);
        } else {
            // 第1部分数字部分不同
            if (Integer.parseInt(part1[1]) != Integer.parseInt(part2[1])) {
                // Comparing numerically puts "A-2" before "A-10", because 2 - 10 = -8, whereas
                // string order would put it after.
                return Integer.parseInt(part1[1]) - Integer.parseInt(part2[1]);
            }
            // 第2部分数字部分不同
            if (Integer.parseInt(part1[2]) != Integer.parseInt(part2[2])) {
                return Integer.parseInt(part1[2]) - Integer.parseInt(part2[2]);
            }
            // 第3部分数字部分不同
            if (Integer.parseInt(part1[3]) != Integer.parseInt(part2[3])) {
                return Integer.parseInt(part1[3]) - Integer.parseInt(part2[3]);
            }
            // 第4部分数字部分不同
            if (Integer.parseInt(part1[4]) != Integer.parseInt(part2[4])) {
                return Integer.parseInt(part1[4]) - Integer.parseInt(part2[4]);
            }

            // 所有部分都相同
            return 0;
        }
    }

    private String[] splitName(String name) {
        // A runs of dashes count as one separator. So normalized "A1-2-3", which becomes
        // "A-1--2-3-0-0-0-0", yields parts A, 1, 2, 3, 0.
        Pattern pattern = Pattern.compile("([a-zA-Z_#!\\u4e00-\\u9fa5]+)([\\-]+)([0-9]+)([\\-]+)([0-9]+)([\\-]+)([0-9]+)([\\-]+)([0-9]+)(.*)");
        Matcher matcher = pattern.matcher(name);

        String[] result = new String[5];
        // 只是用来获取类似 A-1-1-0-0 的部分
        if (matcher.find()) {
            result[0] = matcher.group(1);
            result[1] = matcher.group(3);
            result[2] = matcher.group(5);
            result[3] = matcher.group(7);
            result[4] = matcher.group(9);
        }

        return result;
    }

    @Override
    public int compare(File firstFile, File secondFile) {
        String first = firstFile.getName().split("\\.")[0];
        String second = secondFile.getName().split("\\.")[0];

        // 这里包裹一个try的原因是，防止出现意料之外的文件名导致解析抛异常
        try {
            return compareParts(first, second);
        } catch (Exception e) {
            return first.compareTo(second);
        }
    }

    /**
     * Example: "A12#3" gives letter "A", number "12" and other "3" once '#' is removed, so it
     * returns "A-12-3-0-0-0-0". A name with no prefix gets "!", which sorts before letters.
     */
    public String normalize(String content) {
        Pattern pattern = Pattern.compile("([a-zA-Z_#\\u4e00-\\u9fa5]*)([0-9]*)(.*)");
        Matcher matcher = pattern.matcher(content);

        String letter = null;
        String number = null;
        String other = null;
        if (matcher.find()) {
            letter = matcher.group(1);
            number = matcher.group(2);
            other = matcher.group(3);
        }

        if (FormatUtil.isBlank(letter)) {
            letter = "!";
        }
        if (FormatUtil.isBlank(number)) {
            number = "0";
        }
        if (other != null) {
            other = other.replace("#", "");
        }
        if (FormatUtil.isBlank(other)) {
            other = "0";
        }

        // 为了好切分特意补上四个0占位
        return letter + "-" + number + "-" + other + "-" + 0 + "-" + 0 + "-" + 0 + "-" + 0;
    }
}
