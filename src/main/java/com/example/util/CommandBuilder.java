/*
 * Builds and checks hex-string command frames. Fixed commands come back as constant strings, and
 * buildCommand packs four ints into a tagged frame with a one-byte checksum and a length byte. The
 * is* methods turn a reply into hex with HexUtil and test one of its fields. Every frame built
 * here begins with FDCD.
 */
package com.example.util;

public class CommandBuilder {

    private char headerHigh = 0xFD;
    private char headerLow = 0xCD;

    private char frameType = 0x01;
    private char checksumSeed = 0x19;

    private char flagValue = 0x01;

    private char paramTag1 = 0x02;
    private char paramTag2 = 0x03;
    private char paramTag3 = 0x04;

    public byte checksum(int time, int date, int coil, int index) {
        // Each (char) cast keeps the low 16 bits of the shifted int, not just 8. With all four
        // ints 0 only the constants remain: 253+205+25+1+1+2+3+4 = 494, and 494 % 256 = 238, so
        // the checksum byte is 0xEE.
        int sum = headerHigh + headerLow + checksumSeed + frameType + flagValue + (char) time + (char) (time >> 8) + (char) (time >> 16) + (char) (time >> 24);
        sum += paramTag1 + (char) date + (char) (date >> 8) + (char) (date >> 16) + (char) (date >> 24);
        sum += paramTag2 + (char) coil + (char) (coil >> 8) + (char) (coil >> 16) + (char) (coil >> 24);
        sum += paramTag3 + (char) index + (char) (index >> 8) + (char) (index >> 16) + (char) (index >> 24);
        return (byte) (sum % 256);
    }

    public String getSetupCommand() {
        return "FDCDD6060006";
    }

    public boolean isValid(byte[] data) {
        String hex = HexUtil.bytesToHex(data);
        // Looks only at the final hex digit, the low nibble of the last byte. An empty array makes
        // charAt(-1) throw, and null makes hex null.
        String cr = "" + hex.charAt(hex.length() - 1);
        return "1".equals(cr);
    }

    public String getResetCommand() {
        return "FDCDD50A010000000000";
    }

    public String buildCommand(int time, int date, int coil, int index) {
        return buildFrame(time, date, coil, index);
    }

    public boolean isStatusFfFirst(byte[] data) {
        String hex = HexUtil.bytesToHex(data);
        // Characters 10 and 11 are the sixth byte, so a reply shorter than six bytes throws
        // StringIndexOutOfBoundsException.
        return "FF".equals(hex.substring(10, 12));
    }

    /**
     * The device number of a device-number reply, as hex text: from index 12 up to the value of
     * hex characters 6 to 9, times 2, minus 2 ("000A" gives an end index of 18, six hex
     * characters). A reply that holds none (a value below 8, or shorter than it says) gives "".
     */
    public static String deviceNumberHex(String recvS) {
        // substring(6, 10) throws for text under 10 characters, and parseInt throws
        // NumberFormatException if those four characters are not hex.
        int end = Integer.parseInt(recvS.substring(6, 10), 16) * 2 - 2;
        return end > 12 && end <= recvS.length() ? recvS.substring(12, end) : "";
    }

    public String getQueryCommand() {
        return "FDCDCF0600FF";
    }

    public boolean isStatusFfSecond(byte[] data) {
        String hex = HexUtil.bytesToHex(data);
        return "FF".equals(hex.substring(10, 12));
    }

    public String getReadCommand() {
        return "FDCD10060040";
    }

    public boolean isStatusFfThird(byte[] data) {
        String hex = HexUtil.bytesToHex(data);
        return "FF".equals(hex.substring(10, 12));
    }

    public String getSyncCommand() {
        return "FDCDD5060005";
    }

    public boolean isStatusFfFourth(byte[] data) {
        String hex = HexUtil.bytesToHex(data);
        return "FF".equals(hex.substring(10, 12));
    }

    public String getConfigCommand() {
        return "FDCDD60A010000000001";
    }

    private String buildFrame(int time, int date, int coil, int index) {
        byte checksumByte = checksum(time, date, coil, index);

        String checksumHex = HexUtil.byteToHex(checksumByte);
        // intToBytes is big-endian, so each field is its tag byte followed by eight hex digits,
        // high byte first: time 300 gives "010000012C".
        String time0x01 = "01" + HexUtil.bytesToHex(HexUtil.intToBytes(time));
        String date0x02 = "02" + HexUtil.bytesToHex(HexUtil.intToBytes(date));
        String coil0x03 = "03" + HexUtil.bytesToHex(HexUtil.intToBytes(coil));
        String index0x04 = "04" + HexUtil.bytesToHex(HexUtil.intToBytes(index));
        String payload = "01" + time0x01 + date0x02 + coil0x03 + index0x04;
        // The length is counted over this string, which adds a five-character "FDCD+" prefix and
        // the two checksum digits to the 42-character payload. So len is always 51 and the length
        // byte is always 0x19 (25).
        String lengthSource = "FDCD+" + checksumHex;
        lengthSource += payload;
        int len = lengthSource.length() + 2;
        byte length = (byte) (len / 2);
        String lengthHex = HexUtil.byteToHex(length);
        // The frame is header, checksum, length, then payload. With all four ints 0 it is
        // FDCDEE1901 followed by 0100000000, 0200000000, 0300000000 and 0400000000.
        String result = "FDCD" + checksumHex + lengthHex + payload;
        Logger.debug("CommandHelper", "result = " + result);
        return result;
    }

}
