/*
 * Wraps the system WifiManager to find, enable and disconnect configured networks and to read the
 * current SSID. It also stores a chosen SSID in private SharedPreferences for getSavedSsid to
 * return later.
 */
package com.example.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.Iterator;
import java.util.List;

public class WifiHelper {

	private WifiManager wifiManager;
	private Context context;

	public WifiHelper() {
		context = MyApplication.getAppContext();
		wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
	}

	public WifiConfiguration findConfiguredNetwork(String ssid) {
		List<WifiConfiguration> networks = wifiManager
				.getConfiguredNetworks();
		WifiConfiguration targetNetwork = null;

		if (networks != null) {
			Iterator<WifiConfiguration> iter = networks.iterator();
			while (iter.hasNext()) {
				WifiConfiguration config = iter.next();

				// Configured networks store SSIDs in double quotes, so the plain name is wrapped
				// before comparing, and the first match wins.
				if (config.SSID.equals("\"" + ssid + "\"")) {
					targetNetwork = config;
					break;
				}
			}
		}
		return targetNetwork;
	}
	
	public void disconnect() {
		wifiManager.disconnect();
	}

	public boolean enableConfiguredNetwork(WifiConfiguration config) {
		if (config == null) {
			return false;
		} else {
			// The second argument, true, disables the other configured networks while connecting
			// to this one.
			return wifiManager.enableNetwork(config.networkId, true);
		}
	}
	
	public String getCurrentSsid() {
		String ssid = wifiManager.getConnectionInfo().getSSID();
		if (ssid  != null) {
			// Drops the first and last characters, which are the quotes the system puts around a
			// UTF-8 SSID.
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	public void saveSsid(String ssid) {
		wifiManager.saveConfiguration();
		SharedPreferences preferences = context.getSharedPreferences(
				"SHARE_PREFERENCE_WIFI", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("KEY_SSID", ssid);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}
	
	public String getSavedSsid() {
		SharedPreferences preferences = context.getSharedPreferences(
				"SHARE_PREFERENCE_WIFI", Context.MODE_PRIVATE);
		return preferences.getString("KEY_SSID", "");
	}
	
	public void enableWifi() {
		int state = wifiManager.getWifiState();
		// Only a fully disabled radio is switched on; other states, such as disabling, are left
		// alone.
		if (state == WifiManager.WIFI_STATE_DISABLED) {
			wifiManager.setWifiEnabled(true);
		}
	}
}
