/*
 * Two pile kinds, each pairing a one-byte code with a display label.
 */
package pile;

/**
 * 桩类型枚举
 */
public enum PileType {
    GUAN_ZHU_ZHUANG((byte) 0x00, "灌注桩"),
    YU_ZHI_ZHUANG((byte) 0x01, "预制桩");

    private byte code;
    private String label;

    private PileType(byte code, String label) {
        this.code = code;
        this.label = label;
    }

    public byte getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
