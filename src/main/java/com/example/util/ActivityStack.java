/*
 * Holds a static list of activities in push order, so the newest one can serve as a Context, with
 * the application context standing in when the list is empty.
 */
package com.example.util;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ActivityStack {

    private static List<Activity> activities = new ArrayList<>();

    public static void push(Activity activity) {
        // A second push of the same activity is ignored, so it keeps its first place.
        if (!activities.contains(activity))
            activities.add(activity);
    }

    public static Context getTop() {
        if (activities.size() == 0)
            return MyApplication.getAppContext();
        return activities.get(activities.size() - 1);
    }

    public static void remove(Activity activity) {
        activities.remove(activity);
    }

    public static void finishAll() {
        // Finishes from newest to oldest but leaves every entry in the list.
        for (int i = activities.size() -1; i >=0; i--) {
            activities.get(i).finish();
        }
    }

    public static void clear() {
        activities.clear();
    }
}
