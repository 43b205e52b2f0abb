/*
 * Home screen that links to the test, calibration, collection, file, settings, about, update and
 * location screens, and shows the instrument's number and the stored coordinates. The number is
 * fetched over a SocketClient: a connection posts message 1, which sends the hex sync command, and
 * each reply is decoded in onDataReceived and posted as message 33. The handler for message 33
 * saves and shows the number, or asks again. MainHandler carries all socket and timer results onto
 * its thread and drops them once the activity is stopped or gone. While started, a Timer re-reads
 * the coordinates every six seconds; stopping cancels it and drops the socket, and destroying also
 * stops the services and wipes the saved coordinates.
 */
package com.example.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.example.lowstraintestingdemo.R;
import com.example.services.AlarmService;
import com.example.services.LocationService;
import com.example.util.CommandBuilder;
import com.example.util.FormatUtil;
import com.example.util.HexUtil;
import com.example.util.NetworkUtil;
import com.example.util.ScreenUtil;

import app.network.NetworkReceiver;
import app.update.UpdateFragment;
import app.config.AppFlags;
import net.valroza.ClientListener;
import net.valroza.SocketClient;

import java.lang.ref.SoftReference;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends NetworkAwareActivity implements View.OnClickListener {

    /**
     * What the coordinate timer posts; MainHandler answers it by re-reading the saved coordinates
     * into the two text views.
     */
    private static final int MESSAGE_REFRESH_COORDINATE = 26;

    private TextView machineIdText;
    private TextView machineIdTipText;
    private TextView longitudeText;
    private TextView latitudeText;
    private RelativeLayout testDataLayout;
    private RelativeLayout deviceSetLayout;
    private RelativeLayout collectDataLayout;
    private RelativeLayout fileListLayout;
    private RelativeLayout settingsLayout;
    private RelativeLayout aboutLayout;
    private RelativeLayout versionUpdateLayout;
    private RelativeLayout locateLayout;
    private LinearLayout machineIdLayout;
    private LinearLayout longitudeLayout;
    private LinearLayout latitudeLayout;
    /**
     * Created anew in every onStart and cancelled in onStop, since a cancelled java.util.Timer
     * cannot schedule any further tasks.
     */
    private Timer refreshTimer;

    private UpdateFragment updateFragment;
    private CommandBuilder deviceCommand;
    private SocketClient socketClient;

    /**
     * Time of the last back press that did not exit; 0 means no pending press, and onStop restores
     * 0 so a press made before stopping never counts toward exiting.
     */
    private long lastBackPressTime = 0;

    /**
     * Holds the activity only through a SoftReference, so a queued message does not by itself keep
     * a finished activity reachable; handleMessage tests for null first.
     */
    private MainHandler handler = new MainHandler(new SoftReference<>(this));
    /**
     * Shared by every home row except the locate row, which goes to the activity's own onClick;
     * each branch tests the id on its own, so at most one branch matches a click.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            getSavedCoordinates();

            if (v.getId() == R.id.rl_testData) {
                // The three instrument screens open only once an instrument number is shown;
                // otherwise isNetworkConnected prompts and resends the query instead.
                if (!isNetworkConnected()) return;
                Intent intent = new Intent(MainActivity.this, TestParamActivity.class);
                startActivity(intent);
            }
            if (v.getId() == R.id.rl_deviceSet) {
                if (!isNetworkConnected()) return;
                Intent intent = new Intent(MainActivity.this, InstrumentCalibrationActivity.class);
                startActivity(intent);
            }
            if (v.getId() == R.id.rl_collectData) {
                if (!isNetworkConnected()) return;
                Intent intent = new Intent(MainActivity.this, CollectDataActivity.class);
                startActivity(intent);
            }
            if (v.getId() == R.id.rl_fileList) {
                Intent intent = new Intent(MainActivity.this, FileListActivity.class);
                startActivity(intent);
            }
            if (v.getId() == R.id.rl_settings) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
            if (v.getId() == R.id.rl_aboutOur) {
                Intent intent = new Intent(MainActivity.this, AboutUsActivity.class);
                startActivity(intent);
            }
            if (v.getId() == R.id.rl_versionUpdate) {
                // Unlike the rows above, the update check tests real network availability rather
                // than whether an instrument number is shown.
                if(NetworkUtil.isNetworkAvailable(MainActivity.this)){
                    updateFragment.checkForUpdate();
                }else{
                    showToast("您还没有连接网络.....");
                }
            }

            // Both the failure tip and the number row retry the query, reconnecting first when the
            // socket is down.
            if (v.getId() == R.id.text_tips_get_machine_id_failure) {
                queryDeviceNumber();
            }
            if (v.getId() == R.id.ll_machine_id) {
                queryDeviceNumber();
            }
        }
    };

    /**
     * Does not test connectivity itself: an empty instrument number is taken to mean the device
     * link is missing. In that case it shows the network dialog and sends the sync command again,
     * so a later reply can fill the number through message 33 and a second tap then succeeds.
     */
    private boolean isNetworkConnected() {
        if (FormatUtil.isBlank(machineIdText.getText().toString())) {
            showToast("请先连接指定的网络! ! !");
            showNetworkDialog();
            sendDeviceCommand();
            return false;
        }
        return true;
    }

    /**
     * Returns {longitude, latitude} as stored strings, each "" when nothing is saved; this class
     * only reads that file and clears it in onDestroy.
     */
    private String[] getSavedCoordinates() {
        String[] latlong = new String[2];
        SharedPreferences sp = getSharedPreferences("SHARE_PREFERENCE_NAME_COORDINATE", Context.MODE_PRIVATE);
        latlong[0] = sp.getString("KEY_LONGITUDE", "");//有效值："" 或 "经度"
        latlong[1] = sp.getString("KEY_LATITUDE", "");//有效值："" 或 "纬度"
        return latlong;
    }

    /**
     * Falls back to "000000" when no number was ever saved, so the comparison in message 33 always
     * has a non-null value to test.
     */
    private String getSavedDeviceNumber() {
        SharedPreferences sp = getSharedPreferences("SHARE_PREFERENCE_NAME_NUMBER", Context.MODE_PRIVATE);
        return sp.getString("KEY_DEVICE_NUM", "000000");
    }

    /**
     * Turns the builder's hex sync command into raw bytes and writes them to the socket; the
     * device's reply comes back through the listener's onData.
     */
    private void sendDeviceCommand() {
        socketClient.send(HexUtil.hexToBytes(deviceCommand.getSyncCommand()));
    }

    private void refreshCoordinates() {
        // Each stored value must be "" or text Double.parseDouble accepts; anything else throws
        // NumberFormatException on the handler's thread.
        String[] latlong = getSavedCoordinates();
        //有效值："" 或 "经度"
        String longitude = latlong[0];
        //有效值："" 或 "纬度"
        String latitude = latlong[1];

        // Blank values skip formatting and reach the view as "", so a missing fix shows an empty
        // field rather than a number.
        if (!FormatUtil.isBlank(longitude)) {
            longitude = FormatUtil.formatTwoDecimals(Double.parseDouble(longitude));
        }
        if (!FormatUtil.isBlank(latitude)) {
            latitude = FormatUtil.formatTwoDecimals(Double.parseDouble(latitude));
        }

        longitudeText.setText(longitude);
        latitudeText.setText(latitude);
    }

    private void startAlarmService() {
        Intent intent = new Intent(MainActivity.this, AlarmService.class);
        startService(intent);
    }

    //连接服务器
    private void connectServer() {
        // Passes handler to the client; a successful connection is reported through onConnected,
        // which posts message 1 and so sends the first query.
        socketClient.connect("192.168.0.68", 50000, handler);
    }

    //停止服务
    private void stopAlarmService() {
        Intent intent = new Intent(MainActivity.this, AlarmService.class);
        stopService(intent);
    }

    //停止定位服务
    private void stopLocationService() {
        Intent intent = new Intent(MainActivity.this, LocationService.class);
        stopService(intent);
    }

    /**
     * Decodes one raw reply: bytes to a hex string, the device-number hex picked out by
     * CommandBuilder, back to bytes, then to text. The result goes to handler as message 33
     * instead of being written to views here, so all view updates happen in handleMessage.
     */
    private void onDataReceived(byte[] data) {
        String recvS = HexUtil.bytesToHex(data);
        logDebug("recvS = " + recvS);
        // A packet with no device number in it counts as an empty number: the query goes out again.
        String deviceNumS = CommandBuilder.deviceNumberHex(recvS);
        logDebug("deviceNumS = " + deviceNumS);

        byte[] deviceNameBytes = HexUtil.hexToBytes(deviceNumS);
        String deviceNum = "";
        if (deviceNameBytes != null) {
            deviceNum = new String(deviceNameBytes);
        }
        logDebug("deviceNum = " + deviceNum);
        Message message = handler.obtainMessage(33);
        // trim drops surrounding whitespace, so the blank test, the comparison and the saved value
        // in message 33 all see the bare number.
        message.obj = deviceNum.trim();
        handler.sendMessage(message);
    }

    /**
     * Only the device number changes: KEY_UPLOAD_NUM is read first and written back with the same
     * value, or "" when it was absent, and commit stores both synchronously.
     */
    private void saveDeviceNumber(String deviceNum) {
        SharedPreferences sp = getSharedPreferences("SHARE_PREFERENCE_NAME_NUMBER", Context.MODE_PRIVATE);
        String fileUploadNum = sp.getString("KEY_UPLOAD_NUM", "");
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("KEY_DEVICE_NUM", deviceNum);
        editor.putString("KEY_UPLOAD_NUM", fileUploadNum);
        editor.commit();
    }

    /**
     * Removes both coordinate keys, so the next launch shows empty fields until new coordinates
     * are stored.
     */
    private void clearSavedCoordinates() {
        SharedPreferences sp = getSharedPreferences("SHARE_PREFERENCE_NAME_COORDINATE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        //清空经度、纬度
        editor.clear();
        editor.commit();
    }

    /**
     * Static, so it holds no implicit reference to MainActivity; the activity is reached only
     * through activityRef.
     */
    static class MainHandler extends Handler {

        private SoftReference<MainActivity> activityRef;

        public MainHandler(SoftReference<MainActivity> reference) {
            this.activityRef = reference;
        }

        @Override
        public void handleMessage(Message msg) {
            final MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Messages that arrive while the activity is stopped are dropped, not kept for later,
            // so a number received then is lost and must be queried again.
            if (activity.isStopped()) {
                activity.logDebug("handler..........activity.isStopped() = true");
                return;
            }

            switch (msg.what) {
                case -1: //连接失败
                    activity.showToast("连接失败：" + msg.obj);
                    activity.showNetworkDialog();
                    break;

                // Connection established: hides the network dialog, stores the current SSID
                // through dataHelper, then sends the sync command so the number is asked for at
                // once.
                case 1: //连接成功
                    activity.showToast("连接成功");
                    activity.dismissNetworkDialog();
                    activity.dataHelper.saveSsid(activity.dataHelper.getCurrentSsid());
                    activity.sendDeviceCommand();
                    break;

                // Message 18 re-opens the socket connection, which yields message 1 and a fresh
                // query.
                case 18: //重连成功
                    activity.logDebug("MessageConstant.MSG_RE_CONNECT_SUCCESS...........");
                    activity.connectServer();
                    break;

                case 33: //获取到机器编号
                    String deviceNum = (String) msg.obj;
                    activity.logDebug("MessageConstant.MSG_GET_MACHINE_ID....num = " + deviceNum);
                    // A blank number resends the query and shows the failure tip; return skips the
                    // display update, so any number shown earlier stays on screen.
                    if (FormatUtil.isBlank(deviceNum)) {
                        activity.sendDeviceCommand();
                        activity.machineIdTipText.setVisibility(View.VISIBLE);
                        return;
                    }
                    // Writes only when the number differs from the stored one: stored default
                    // "000000" and received "123456" gives a write, while the same number again
                    // gives none.
                    String savedNumber = activity.getSavedDeviceNumber();
                    if (!savedNumber.equals(deviceNum))
                        activity.saveDeviceNumber(deviceNum);
                    activity.machineIdText.setText(deviceNum);
                    activity.machineIdTipText.setVisibility(View.GONE);
                    break;
                case MESSAGE_REFRESH_COORDINATE:
                    activity.refreshCoordinates();
                    break;
            }
        }
    }

    /**
     * When the socket is already connected the command goes straight out; otherwise connecting is
     * enough, because the connection callback (message 1) sends the command.
     */
    private void queryDeviceNumber() {
        if (socketClient != null && socketClient.isConnected()) {
            sendDeviceCommand();
        } else {
            connectServer();
        }
    }

    /**
     * AppFlags.enabled holds the upload choice made in SelectNeedUploadActivity; when it is off
     * the longitude and latitude rows are hidden, and onStart repeats this so a changed choice
     * shows on return.
     */
    private void updateLocationVisibility() {
        int visibility = View.VISIBLE;
        if (!AppFlags.enabled) {
            visibility = View.GONE;
        }
        longitudeLayout.setVisibility(visibility);
        latitudeLayout.setVisibility(visibility);
    }

    /**
     * Needs the views from bindViews, since updateLocationVisibility and refreshCoordinates write
     * to them; the update fragment is added with no container view, under the tag "main".
     */
    private void initComponents() {
        updateFragment = new UpdateFragment(this);
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.add(updateFragment, "main");
        trans.commit();

        deviceCommand = new CommandBuilder();//初始化命令
        // receiver is the inherited field; it is given handler and registered for the
        // connectivity-change broadcast action.
        receiver = new NetworkReceiver(handler);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(receiver, filter);
        socketClient = new SocketClient();
        // Only onData and onConnected act; stop and close events are ignored, so this class does
        // not react to a dropped link until queryDeviceNumber finds the socket disconnected.
        socketClient.setListener(new ClientListener() {

            @Override
            public void onStopped() {

            }

            @Override
            public void onData(byte[] data) {
                onDataReceived(data);
            }

            @Override
            public void onConnected() {
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onClosed() {

            }
        });

        updateLocationVisibility();
        showGpsDialog();
        updateFragment.initNetworkReceiver();
        startAlarmService();
        refreshCoordinates();
    }

    private void showGpsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示")
                .setMessage("无法获取GPS，请打开GPS，到空旷地走动，等待获取GPS信息")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
    }

    private void bindViews() {
        machineIdText = (TextView) findViewById(R.id.text_machine_id);
        machineIdTipText = (TextView) findViewById(R.id.text_tips_get_machine_id_failure);
        longitudeText = (TextView) findViewById(R.id.text_longitude);
        latitudeText = (TextView) findViewById(R.id.text_latitude);
        testDataLayout = (RelativeLayout) findViewById(R.id.rl_testData);
        deviceSetLayout = (RelativeLayout) findViewById(R.id.rl_deviceSet);
        collectDataLayout = (RelativeLayout) findViewById(R.id.rl_collectData);
        fileListLayout = (RelativeLayout) findViewById(R.id.rl_fileList);
        settingsLayout = (RelativeLayout) findViewById(R.id.rl_settings);
        aboutLayout = (RelativeLayout) findViewById(R.id.rl_aboutOur);
        versionUpdateLayout = (RelativeLayout) findViewById(R.id.rl_versionUpdate);
        locateLayout = (RelativeLayout) findViewById(R.id.rl_locate);
        machineIdLayout = (LinearLayout) findViewById(R.id.ll_machine_id);
        longitudeLayout = (LinearLayout) findViewById(R.id.ll_longitude);
        latitudeLayout = (LinearLayout) findViewById(R.id.ll_latitude);

        testDataLayout.setOnClickListener(clickListener);
        deviceSetLayout.setOnClickListener(clickListener);
        collectDataLayout.setOnClickListener(clickListener);
        fileListLayout.setOnClickListener(clickListener);
        settingsLayout.setOnClickListener(clickListener);
        aboutLayout.setOnClickListener(clickListener);
        versionUpdateLayout.setOnClickListener(clickListener);
        locateLayout.setOnClickListener(this);
        machineIdTipText.setOnClickListener(clickListener);
        machineIdLayout.setOnClickListener(clickListener);
    }

    /**
     * Exits on a second press within 2000 ms of the first. Example: a press at t = 10,000 ms
     * stores that time and shows the hint; a press at 11,500 gives 1,500 < 2,000 and finishes,
     * while one at 12,500 gives 2,500 and only restarts the window.
     */
    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastBackPressTime) < 2 * 1000) {
            finish();
        } else {
            lastBackPressTime = System.currentTimeMillis();
            showToast("再按一次返回键退出");
        }
    }

    /**
     * Handles only the locate row; every other row uses clickListener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_locate:
                startActivity(new Intent(MainActivity.this, LocationActivity.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws once content
        // exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        bindViews();
        initComponents();

        logDebug("宽度的dp: " + ScreenUtil.getScreenWidthDp());
        showToast("宽度的dp: " + ScreenUtil.getScreenWidthDp());
        showToast("高度的: " + ScreenUtil.getScreenHeightDp());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued device-number message so none is handled after destruction, then stops
        // both services, wipes the stored coordinates and has the update fragment unregister its
        // receiver.
        handler.removeMessages(33);
        stopAlarmService();
        stopLocationService();
        clearSavedCoordinates();
        if (null != updateFragment) {
            updateFragment.unregisterNetworkReceiver();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        logDebug("onStart........");
        //显示上传坐标，展示坐标
        updateLocationVisibility();

        //在这里定时获取坐标,展示在主页
        refreshTimer = new Timer();
        // The TimerTask runs on the timer's own thread, so it only posts
        // MESSAGE_REFRESH_COORDINATE; the first run is immediate (delay 0) and later ones follow
        // every 6000 ms.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MESSAGE_REFRESH_COORDINATE);
            }
        }, 0, 6000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        logDebug("onStop()........");
        lastBackPressTime = 0;//将双击时间清零
        // Drops the device link while stopped; tapping the number row or the failure tip later
        // reconnects through queryDeviceNumber.
        if (socketClient != null) {
            socketClient.handleDisconnect();
        }

        //停止定时刷新坐标
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

}
