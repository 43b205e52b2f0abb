/*
 * Numeric status codes for remote results, read through getCode.
 */
package app.remote.api;

public enum ResultCode {

    SUCCESS(0, "成功"),

    TOKEN_INVALID(605, "token无效");

    private int code;

    private ResultCode(int code, String msg) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
