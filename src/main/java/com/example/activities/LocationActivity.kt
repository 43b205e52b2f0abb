/*
 * Shows and stores the device's longitude and latitude. onCreate binds the views, then
 * initLocation creates the LocationManager and listener and fills the text fields from
 * SharedPreferences. Pressing the locate button picks a provider, then shows and saves the last
 * known fix and registers the listener. Each later update repeats the same show-and-save path, and
 * onDestroy unregisters the listener.
 */
package com.example.activities

import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.example.lowstraintestingdemo.R

/**
 * 该页面用于从系统中获取当前位置的信息，获取经纬度，并且将位置信息打印显示
 * 每隔10s或位置变化超过10m时刷新位置信息。
 */
class LocationActivity : BaseLocationActivity(), View.OnClickListener {
    private lateinit var closeImage: ImageView
    private lateinit var longitudeText: TextView
    private lateinit var latitudeText: TextView
    private lateinit var locateButton: Button

    // 位置管理器
    private lateinit var locationManager: LocationManager

    // 是否已经开始监听位置
    private var locating = false

    // 位置监听器
    private lateinit var listener: LocationUpdateListener

    /**
     * 进行坐标的保存
     *
     * @param location 当前的位置信息
     */
    private fun saveLocation(location: Location?) {
        // A null location leaves the stored pair untouched. Otherwise the file is cleared first,
        // so only these two keys remain, each stored as a string.
        if (location != null) {
            val sharedPreferences: SharedPreferences = getSharedPreferences("SHARE_PREFERENCE_NAME_COORDINATE", MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.clear()
            editor.putString("KEY_LONGITUDE", location.getLongitude().toString())
            editor.putString("KEY_LATITUDE", location.getLatitude().toString())
            editor.commit()
        }
    }

    /**
     * 将经度纬度值，在当前页面上进行具体打印，输出
     *
     * @param location 当前的位置信息
     */
    private fun showLocation(location: Location?) {
        // A null location, such as a missing last known fix, keeps whatever the fields already
        // show, which may be the saved coordinates.
        if (location != null) {
            longitudeText.setText("" + location.getLongitude())
            latitudeText.setText("" + location.getLatitude())
        }
    }

    /**
     * 选择可用的provider并开始监听位置， 如果没有可用的provider，则显示定位设置界面。
     */
    private fun startLocating() {
        val isGpsOn: Boolean

        // 如果该页面已经开始监听，输出提醒
        if (locating) {
            // This stops a second registration of the same listener. The flag is never cleared in
            // this class, so after one successful start every later press ends here.
            showToast("已经在监听位置了，请不要重复点击!!!")
            return
        }
        val provider: String
        // 获得所有已启用的provider
        val providers = locationManager.getProviders(true)
        logDebug("providers = $providers")

        // 进行定位方式的选择
        if (providers.contains(LocationManager.NETWORK_PROVIDER)
                && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // The network provider is preferred whenever it is both listed and reported as
            // enabled; GPS is tried only otherwise.
            provider = LocationManager.NETWORK_PROVIDER
            logDebug("网络provider = $provider")
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            isGpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

            // 如果GPS可用
            if (isGpsOn) {
                provider = LocationManager.GPS_PROVIDER
                logDebug("GPSprovider = $provider")
            } else {
                // When GPS is listed but off, or no usable provider exists, the user is sent to
                // the location settings and nothing is registered, so a later press retries the
                // whole selection.
                promptEnableGps()
                return
            }
        } else {
            promptEnableGps()
            return
        }

        // 先获取上一次的地址信息
        val lastKnownLocation: Location? = locationManager.getLastKnownLocation(provider)
        // The cached fix gives an immediate value before the first update; when it is null, both
        // calls do nothing.
        showLocation(lastKnownLocation)
        saveLocation(lastKnownLocation)

        // 位置监听轮询， 每隔10s刷新一次，位置变化超过10m刷新一次
        locationManager.requestLocationUpdates(provider, 10000, 10f, listener)
        // Updates were requested at a minimum interval of 10000 ms and a minimum distance of 10 m.
        // The flag is set only after that call returns.
        locating = true
    }

    /**
     * 初始化位置管理器和位置监听器，并显示已保存的坐标
     *
     */
    private fun initLocation() {
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        listener = LocationUpdateListener()
        val sharedPreferences: SharedPreferences = getSharedPreferences("SHARE_PREFERENCE_NAME_COORDINATE", MODE_PRIVATE)
        // The empty-string defaults leave the fields blank until a location has been saved once.
        val longitude: String? = sharedPreferences.getString("KEY_LONGITUDE", "")
        val latitude: String? = sharedPreferences.getString("KEY_LATITUDE", "")
        longitudeText.setText(longitude)
        latitudeText.setText(latitude)
    }

    /**
     * 关联当前页面的各个视图
     */
    private fun bindViews() {
        closeImage = findViewById<View?>(R.id.img_close) as ImageView
        longitudeText = findViewById<View?>(R.id.text_longitude) as TextView
        latitudeText = findViewById<View?>(R.id.text_latitude) as TextView
        locateButton = findViewById<View?>(R.id.btn_locate) as Button
        closeImage.setOnClickListener(this)
        locateButton.setOnClickListener(this)
    }

    private fun promptEnableGps() {
        showToast("请先打开GPS...")
        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches neither branch, so the click is ignored.
        val viewId: Int? = v?.getId()
        if (viewId == R.id.btn_locate) {
            startLocating()
        } else if (viewId == R.id.img_close) {
            finish()
        }
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)
        // The views must be bound before initLocation, because it writes to the text fields.
        bindViews()

        // 获取LocationManager对象
        initLocation()
    }

    protected override fun onDestroy() {
        super.onDestroy()
        // Removes the listener registered in startLocating. Both fields are set in onCreate, so
        // this call also runs when locating never started.
        locationManager.removeUpdates(listener)
    }

    /**
     * 位置监听器
     */
    private inner class LocationUpdateListener : LocationListener {
        /**
         * Runs for every update requested in startLocating, using the same show-then-save order as
         * the last known fix.
         */
        override fun onLocationChanged(location: Location) {
            showLocation(location)
            saveLocation(location)
            showToast("onLocationChanged")
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

            // 状态改变的时候触发
            showToast("onStatusChanged: $provider")
        }

        override fun onProviderEnabled(provider: String) {
            showToast("onProviderEnabled: $provider")
        }

        override fun onProviderDisabled(provider: String) {
            showToast("onProviderDisabled: $provider")
        }
    }
}
