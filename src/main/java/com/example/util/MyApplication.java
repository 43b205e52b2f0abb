/*
 * Keeps the application Context in a static field once onCreate runs; until then getAppContext
 * returns null.
 */
package com.example.util;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

    public static Context getAppContext() {
        return appContext;
    }

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before StartupManager's init, so code reached from init can already call
        // getAppContext.
        appContext = getApplicationContext();

        app.core.startup.StartupManager.getInstance().init();
    }

}
