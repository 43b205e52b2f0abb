/*
 * Reads the screen size and converts between pixels and dp using the application context's display
 * metrics. Every method therefore needs MyApplication.onCreate to have run first.
 */
package com.example.util;

public class ScreenUtil {

    public static float getScreenHeightDp() {
        int height = MyApplication.getAppContext().getResources().getDisplayMetrics().heightPixels;
        return pxToDp(height);
    }

    public static float dpToPx(float dp) {
        // px = dp × density, so at density 2.0, 100 dp is 200 px. pxToDp divides by the same
        // factor.
        return dp * MyApplication.getAppContext().getResources().getDisplayMetrics().density;
    }

    public static float getScreenHeightPx() {
        return MyApplication.getAppContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static float pxToDp(float px) {
        return px / MyApplication.getAppContext().getResources().getDisplayMetrics().density;
    }

    public static float getScreenWidthDp() {
        int widthPixels = MyApplication.getAppContext().getResources().getDisplayMetrics().widthPixels;
        return pxToDp(widthPixels);
    }

    public static float getScreenWidthPx() {
        return MyApplication.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }
}
