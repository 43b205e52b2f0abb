/*
 * Detects the soft keyboard by measuring the root view's visible window frame on every global
 * layout pass. startWatching registers the inner layout listener and stopWatching removes it;
 * setListener may be called before or after. Each pass compares the visible height with the last
 * remembered height and reports a drop or rise of more than 200 pixels.
 */
package app.keyboard;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class SoftKeyboardWatcher {

    private View rootView;

    /**
     * Last accepted visible frame height; zero means nothing has been measured yet, so the first
     * pass only records a baseline.
     */
    private int previousHeight;

    private LayoutChangeListener layoutListener = new LayoutChangeListener();

    private KeyboardVisibilityListener listener;

    public SoftKeyboardWatcher(View rootView) {
        this.rootView = rootView;
    }

    public void startWatching() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void stopWatching() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    public void setListener(KeyboardVisibilityListener listener) {
        this.listener = listener;
    }

    class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            int height = r.height();
            if (previousHeight != 0) {
                if (previousHeight == height) {
                    return;
                } else {
                    int hiddenHeight = previousHeight - height;
                    // A shrink of more than 200 counts as shown: e.g. 1800 to 1000 gives 800, and
                    // execution then falls through to store 1000 as the new baseline.
                    if (hiddenHeight>200) {
                        if (listener != null) {
                            listener.onKeyboardShown();
                        }
                    } else {
                        // Changes of 200 or less in either direction return without moving the
                        // baseline, so two 150-pixel shrinks add up: 1800 to 1650 is ignored, then
                        // 1500 is 300 below 1800 and reports shown.
                        int shownHeight = height - previousHeight;
                        if (shownHeight>200) {
                            if (listener != null) {
                                listener.onKeyboardHidden();
                            }
                            previousHeight = height;
                        }
                        return;
                    }
                }
            }
            previousHeight = height;
        }
    }
}
