/*
 * Base screen that gets location and storage permissions and, once they are granted, makes sure
 * GPS is on before starting LocationService. onCreate sets the log tag, creates the GPS checker,
 * starts the permission request and pushes the activity onto ActivityStack; onDestroy removes it
 * again. If all permissions are granted and AppFlags.enabled is set, checkGps either starts the
 * service at once or shows a dialog that opens the location settings. onActivityResult then
 * decides what happens when the user returns. If the request reports that not all permissions were
 * granted, the process exits.
 */
package com.example.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.services.LocationService;
import com.example.util.ActivityStack;
import com.example.util.Logger;

import app.location.LocationHelper;
import permission.PermissionRequester;
import permission.request.PermissionRequest;
import app.config.AppFlags;

public class BaseLocationActivity extends AppCompatActivity {

    private static final int REQUEST_GPS_SETTINGS = 1001;

    /**
     * Simple class name of the running subclass, set in onCreate, so log lines from a screen such
     * as SettingsActivity carry that name.
     */
    protected String tag;
    /**
     * Created in onCreate before requestPermissions, so it exists whenever checkGps or
     * onActivityResult runs.
     */
    private LocationHelper gpsChecker;

    private void checkGps() {
        logDebug("openGPS()......");
        if (!gpsChecker.isGpsAvailable()) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("提示");
            builder.setMessage("请打开GPS!!!");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Its own request code: subclasses use 1 for their own screens.
                    startActivityForResult(intent, REQUEST_GPS_SETTINGS);

                }
            });

            // Not cancelable, so the only way out of the dialog is the button that opens the
            // location settings.
            builder.setCancelable(false);
            builder.show();

        } else {

            startLocationService();

        }
    }

    private void requestPermissions() {

        final PermissionRequest permissionRequest = PermissionRequester.init(this)
                .permissions(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                );

        permissionRequest.setRationaleListener((rationaleRequest, permissions) -> rationaleRequest.showRationaleDialog(
                permissions,
                "app的运行需要依赖这些权限",
                "确定"
        ));
        permissionRequest.setDeniedListener((deniedRequest, permissions) -> deniedRequest.showDeniedDialog(
                permissions,
                "app的运行需要依赖这些权限,请到系统设置中手动设置",
                "确定"
        ));

        permissionRequest.request((allGranted, grantedList, deniedList) -> {
                    logDebug("allGranted = " + allGranted + ", grantedList = " + grantedList);
                    if (allGranted) {
                        // With the flag off, this class neither checks GPS nor starts the location
                        // service.
                        if (AppFlags.enabled) {
                            checkGps();
                        }
                    } else {
                        // Ends the whole process, not only this activity.
                        System.exit(0);
                    }
                }
        );

    }

    protected void logDebug(String msg) {
        Logger.debug(tag, msg);
    }

    protected void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    protected void showLongToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    protected void startLocationService() {
        Intent intent = new Intent(this, LocationService.class);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code get no handling here.
        if (requestCode == REQUEST_GPS_SETTINGS) {
            // If GPS is still off on return from the settings, the screen closes instead of asking
            // again.
            if (!gpsChecker.isGpsAvailable()) {
                finish();
            } else {
                startLocationService();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        tag = getClass().getSimpleName();
        // Must come before any setContentView; subclasses set their layout only after
        // super.onCreate returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        gpsChecker = new LocationHelper(this);
        requestPermissions();
        // Registering here lets SettingsActivity finish every open screen through
        // ActivityStack.finishAll.
        ActivityStack.push(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.remove(this);
    }
}
