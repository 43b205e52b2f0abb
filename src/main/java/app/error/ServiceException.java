/*
 * Checked exception that only wraps a message string, with no extra fields.
 */
package app.error;

/**
 * 自定义异常
 */
public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }
}
