/*
 * Callback pair that SoftKeyboardWatcher invokes when the soft keyboard appears or disappears.
 */
package app.keyboard;

public interface KeyboardVisibilityListener {
    /**
     * Gets called on keyboard opened event
     */
    void onKeyboardShown();
    /**
     * Gets called on keyboard closed event
     */
    void onKeyboardHidden();
}
