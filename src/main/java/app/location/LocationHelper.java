/*
 * Requests GPS fixes from the system LocationManager and saves the latest longitude and latitude
 * as strings in private shared preferences. isGpsAvailable checks whether the GPS provider is
 * currently enabled, startGpsUpdates and stopGpsUpdates add and remove the same inner listener,
 * and each delivered fix overwrites the stored pair.
 */
package app.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.example.util.Logger;

import java.util.List;

/**
 * 定位工具类
 */
public class LocationHelper {
    private Context context;
    private LocationManager locationManager;
    private GpsLocationListener locationListener;

    public LocationHelper(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.locationListener = new GpsLocationListener();
    }

    public boolean isGpsAvailable() {
        // getProviders(true) lists only enabled providers, so a switched-off GPS gives false here.
        List<String> providers=locationManager.getProviders(true);
        if (providers!=null&&providers.contains(LocationManager.GPS_PROVIDER)) {
            return true;
        } else {
            return false;
        }
    }

    public void startGpsUpdates() {
        // Asks for fixes no more often than about every 10,000 ms and only after at least 10
        // metres of movement.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,10*1000,10,locationListener);

    }

    public void stopGpsUpdates() {
        locationManager.removeUpdates(locationListener);
    }

    class GpsLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            Logger.debug("MyLocationManager", "location.getLongitude() = " + location.getLongitude());
            Logger.debug("MyLocationManager", "location.getLatitude() = " + location.getLatitude());
            SharedPreferences.Editor editor= context.getSharedPreferences("SHARE_PREFERENCE_NAME_COORDINATE",Context.MODE_PRIVATE).edit();
            editor.putString("KEY_LONGITUDE",String.valueOf(location.getLongitude()));
            editor.putString("KEY_LATITUDE",String.valueOf(location.getLatitude()));
            // commit writes synchronously on the calling thread, and both keys go in one edit so a
            // reader sees a matching pair.
            editor.commit();
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }
        @Override
        public void onProviderEnabled(String s) {

        }
        @Override
        public void onProviderDisabled(String s) {

        }
    }
}
