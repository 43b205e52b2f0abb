/*
 * Converts between uppercase hex text, byte arrays, and ints or shorts. bytesToHex is the base for
 * byteToHex and for the hex strings CommandBuilder compares against, and hexToBytes reverses it
 * two characters at a time.
 */
package com.example.util;

public class HexUtil {

    /**
     * 每字节用两个十六进制字符描述
     */
    private static final char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    public static byte hexCharValue(char ch) {
        // Characters outside 0-9 and A-F, lowercase included, give -1.
        return (byte) "0123456789ABCDEF".indexOf(ch);
    }

    public static byte[] hexToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        // Upper-casing first lets lowercase input map through hexCharValue, and an odd trailing
        // character is ignored. An invalid character's -1 fills high bits after the shift and OR,
        // so "1G" becomes 0xFF and "G1" becomes 0xF1.
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            result[i] = (byte) (hexCharValue(hexChars[pos]) << 4 | hexCharValue(hexChars[pos + 1]));
        }
        return result;
    }

    /**
     * 字节流转化为16进制
     * @param bytes 字节
     * @return 十六进制
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        char[] hexChars = new char[bytes.length * 2];

        // 需要将b转换成无符号整型数据
        for (int j = 0; j < bytes.length; j++) {
            // 与上0xFF = 0xFF能去掉java中高位多余的1，高位多余1的原因是java没有unsigned int
            int v = bytes[j] & 0xFF;
            // The high nibble indexes HEX first, so bytes {0x0A, 0xFF} give "0AFF".
            hexChars[j * 2] = HEX[v >>> 4];
            hexChars[j * 2 + 1] = HEX[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] intToBytes(int value) {
        byte[] result = new byte[4];
        // Big-endian: 0x01020304 gives {01, 02, 03, 04}, the order bytesToInt reads back.
        result[3] = (byte) (value & 0xFF);
        result[2] = (byte) ((value >> 8) & 0xFF);
        result[1] = (byte) ((value >> 16) & 0xFF);
        result[0] = (byte) ((value >> 24) & 0xFF);
        return result;
    }

    /**
     * byte[]转int
     *
     * @param bs 字节数组
     * @return int
     */
    public static int bytesToInt(byte[] bs) {
        int result = 0;
        // Reads the first three bytes as unsigned, multiplying by 256 after each, then adds the
        // fourth. The array needs at least four bytes, and any beyond that are ignored; {01, 02,
        // 03, 04} gives 0x01020304.
        for (int i = 0; i < 3; i++) {
            result += bs[i] >= 0 ? bs[i] : 256 + bs[i];
            result *= 256;
        }
        result += bs[3] >= 0 ? bs[3] : 256 + bs[3];
        return result;
    }

    /**
     * short到字节数组的转换.
     *
     * @param value short
     * @return byte[]
     */
    public static byte[] shortToBytes(short value) {
        byte[] result = new byte[2];
        // Unlike intToBytes this is little-endian: 0x0102 gives {02, 01}.
        result[0] = (byte) (value & 0xFF);
        result[1] = (byte) ((value >> 8) & 0xFF);
        return result;
    }

    /**
     * 一个字节转化为十六进制
     * @param b 1Byte
     * @return 十六进制字符串
     */
    public static String byteToHex(byte b) {
        return bytesToHex(new byte[]{b});
    }

}
