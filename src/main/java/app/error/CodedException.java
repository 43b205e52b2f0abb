/*
 * Checked exception pairing an integer code with a message; getDetail returns the same string
 * given to the superclass.
 */
package app.error;

/**
 * 自定义异常，用来应对各种错误情形
 */
public class CodedException extends Exception {
    private int code;
    private String detail;

    public CodedException(int errorNum, String errorDetail) {
        super(errorDetail);
        code =errorNum;
        detail =errorDetail;
    }

    public int getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }
}
