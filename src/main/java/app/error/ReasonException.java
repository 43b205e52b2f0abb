/*
 * Checked exception whose getReason returns the same text it passes to the superclass as its
 * message.
 */
package app.error;

/**
 * 自定义异常，用来应对各种失败情形
 */
public class ReasonException extends Exception {
    private String reason;
    public ReasonException(int errorNum, String errorReason) {
        super(errorReason);
        reason = errorReason;
    }
    public String getReason() {
        return reason;
    }
}
