/*
 * An eagerly created singleton whose init copies the saved upload choice from private shared
 * preferences into the static AppFlags.enabled field. Code running later reads the flag from
 * memory.
 */
package app.core.startup;

import android.content.Context;

import com.example.util.MyApplication;

import app.config.AppFlags;

/**
 * Start work of the application, run once from MyApplication.onCreate.
 */
public class StartupManager {

    private static final StartupManager instance = new StartupManager();

    private StartupManager() {
    }

    public static StartupManager getInstance() {
        return instance;
    }

    /**
     * The upload choice is kept in memory (AppFlags). A process that Android starts again straight
     * into a later screen gets the saved choice back here; the launcher screen reads it the same way
     * on a normal start, and asks for it on the first one.
     */
    public void init() {
        Context context = MyApplication.getAppContext();
        // A missing key gives false, so uploading stays off until a choice has been saved.
        AppFlags.enabled = context.getSharedPreferences("SHARE_PREFERENCE_UPLOAD", Context.MODE_PRIVATE)
                .getBoolean("KEY_NEED_UPLOAD", false);
    }
}
