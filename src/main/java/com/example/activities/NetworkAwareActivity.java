/*
 * Puts the device on a saved instrument Wi-Fi network and supplies the network dialogs shared by
 * its subclasses. onCreate enables Wi-Fi, switches to the saved SSID when it differs from the
 * current one, and builds one error dialog that showNetworkDialog and dismissNetworkDialog reuse.
 * A subclass may set receiver; onDestroy unregisters it only when it is not null. The no-internet
 * and server-error dialogs are built anew on each call.
 */
package com.example.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import app.network.NetworkReceiver;

import com.example.util.FormatUtil;
import com.example.util.WifiHelper;

/**
 * Adds Wi-Fi handling for the instrument and shared network dialogs. The stopped flag follows
 * onStart/onStop, so the error dialog is neither shown nor dismissed while the screen is not
 * visible; onDestroy dismisses it.
 */
public class NetworkAwareActivity extends BaseLocationActivity {

    /**
     * Created in onCreate; connectSavedWifi uses it right after.
     */
    protected WifiHelper dataHelper;
    protected NetworkReceiver receiver;
    /**
     * Built once in onCreate and reused, so repeated show calls never stack copies of it.
     */
    private AlertDialog networkDialog;
    private boolean stopped;

    /**
     * The yes button opens the Wi-Fi settings and the no button only closes the dialog.
     */
    private void createNetworkErrorDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(NetworkAwareActivity.this);

        builder.setTitle("提示");
        builder.setMessage("和仪器之间的网络连接失败，请检查连接的是否是指定网络，是否跳转到设置");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openWifiSettings();
            }
        });

        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        networkDialog = builder.create();

    }

    /**
     * A blank saved SSID only turns Wi-Fi on. If the saved SSID already matches the current one
     * nothing more happens; otherwise the current network is dropped before the configured network
     * for the saved SSID is enabled.
     */
    private void connectSavedWifi() {
        // 打开并连接WiFi网络
        dataHelper.enableWifi();
        String ssid = dataHelper.getSavedSsid();
        if (!FormatUtil.isBlank(ssid)) {
            if (!ssid.equals(dataHelper.getCurrentSsid())) {
                dataHelper.disconnect();
                dataHelper.enableConfiguredNetwork(dataHelper.findConfiguredNetwork(ssid));
            }
        }
    }

    /**
     * Dismisses the network-error dialog unless the screen is stopped.
     */
    protected void dismissNetworkDialog() {
        if (stopped) {
            return;
        }
        if (networkDialog.isShowing()) {
            networkDialog.dismiss();
        }
    }

    protected void openWifiSettings() {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataHelper = new WifiHelper();

        // The dialog must exist before showNetworkDialog or dismissNetworkDialog can run, because
        // both dereference networkDialog.
        createNetworkErrorDialog();
        connectSavedWifi();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed on destroy so its window does not outlive the activity; this runs even while
        // stopped.
        networkDialog.dismiss();
        // Only a receiver that a subclass actually set is unregistered.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    /**
     * Returns true between onStop and the next onStart.
     */
    protected boolean isStopped() {
        return stopped;
    }

    /**
     * Unlike showNetworkDialog, this ignores the stopped flag and creates a new dialog on each
     * call.
     */
    protected void showNoInternetDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("提示");
        builder.setMessage("没有可以上网的网络，请打开流量或者切换到可以上网的网络");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Does nothing while stopped, and shows the shared dialog only if it is not already up.
     */
    protected void showNetworkDialog() {
        if (stopped) {
            return;
        }
        if (!networkDialog.isShowing()) {
            networkDialog.show();
        }
    }

    protected void showServerErrorDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("服务器异常.....");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }


}
