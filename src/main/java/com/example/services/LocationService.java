/*
 * Android service whose lifetime bounds the GPS updates. onCreate builds a LocationHelper on this
 * service's context and starts them, and onDestroy stops them.
 */
package com.example.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.location.LocationHelper;

/**
 * A started service that keeps the saved coordinates (SHARE_PREFERENCE_NAME_COORDINATE) current
 * while it runs.
 */
public class LocationService extends Service {

    private LocationHelper locationHelper;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationHelper = new LocationHelper(this);
        locationHelper.startGpsUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        locationHelper.stopGpsUpdates();
    }
}
