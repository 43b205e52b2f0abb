/*
 * Shows the connected device's number and a user-entered upload number, and keeps both in a
 * private preferences file. onCreate binds the views, then initConnection fills them from stored
 * values, creates the socket client whose callbacks post to ActivityHandler, and registers a
 * connectivity receiver that is given the same handler. On message 1 the activity saves the
 * network name and sends the sync query. The reply arrives through onData, is parsed into a device
 * number and posted back as message 2, which shows and stores it.
 */
package com.example.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.lowstraintestingdemo.R;
import com.example.util.CommandBuilder;
import com.example.util.FormatUtil;
import com.example.util.HexUtil;
import app.network.NetworkReceiver;
import net.valroza.ClientListener;
import net.valroza.SocketClient;

import java.lang.ref.SoftReference;

public class AboutUsActivity extends NetworkAwareActivity implements View.OnClickListener
{

    /**
     * The handler holds the activity only through a soft reference, so the activity can be
     * reclaimed while messages are still queued; handleMessage drops messages once that reference
     * is cleared.
     */
    private ActivityHandler handler = new ActivityHandler(new SoftReference<>(this));
    private CommandBuilder dataBuilder;      //设备编号查询指令生成类

    private TextView deviceNumView;
    private EditText uploadNumEdit;
    private Button saveButton;
    private ImageView closeButton;
    private SocketClient socketClient;
    private static class ActivityHandler extends Handler {
        private SoftReference<AboutUsActivity> activityRef;

        ActivityHandler(SoftReference<AboutUsActivity> reference) {
            activityRef = reference;
        }

        @Override
        public void handleMessage(Message msg) {
            final AboutUsActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Message codes: -1 carries failure text in obj, 1 means connected, 2 carries a parsed
            // device number string, and 18 asks for a reconnect.
            switch (msg.what){
                //网络错误
                case -1:
                    activity.showToast("连接失败：" + msg.obj);
                    activity.showNetworkDialog();
                    break;
                //连接成功
                case 1:
                    activity.showToast("连接成功");
                    // The value from getCurrentSsid is saved only after a successful connection,
                    // and the device query is sent right after.
                    activity.dataHelper.saveSsid(activity.dataHelper.getCurrentSsid());
                    activity.sendDeviceQuery();
                    break;
                //接收到的数据为设备编号信息
                case 2:
                    String deviceNum = (String) msg.obj;
                    activity.deviceNumView.setText(deviceNum);
                    activity.saveDeviceNumber(deviceNum);
                    break;

                //断开后重新连接设备
                case 18:
                    // Drops the old connection and pauses 100 ms before connecting again; the
                    // pause blocks the handler's thread for that long. The activity's handler is
                    // passed to connect along with the host and port.
                    activity.socketClient.handleDisconnect();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    activity.socketClient.connect("192.168.0.68", 50000, activity.handler);
                    break;
            }
        }
    }


    /**
     * Converts the raw packet to a hex string and lets CommandBuilder.deviceNumberHex pick out the
     * device-number field. It decodes that hex back to bytes, then to text, and trims surrounding
     * whitespace. The result is posted as message 2 rather than applied directly, so the view
     * update and the save run on the handler's thread.
     */
    private void parseReceivedBytes(byte[] received){
        String recvS = HexUtil.bytesToHex(received);
        logDebug("recvS = " + recvS);
        //第6~10位为数据长度，设备编号从第12位开始
        String deviceNumS = CommandBuilder.deviceNumberHex(recvS);
        // A packet that holds no device number is ignored.
        if (deviceNumS.isEmpty()) {
            return;
        }
        logDebug("deviceNumS = " + deviceNumS);
        // Uses the platform default charset; for example, hex "4142" becomes bytes 0x41 0x42 and
        // the text "AB" under an ASCII-compatible charset.
        String deviceNum = new String(HexUtil.hexToBytes(deviceNumS));
        logDebug("deviceNum = " + deviceNum);

        Message msg = handler.obtainMessage(2);
        msg.obj = deviceNum.trim();
        handler.sendMessage(msg);
    }

    /**
     * Only the close image is acted on: it opens MainActivity and finishes this screen so it does
     * not stay on the back stack.
     */
    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 关闭当前activity
            if (v.getId() == R.id.img_closeAboutOur) {

                Intent intent = new Intent(AboutUsActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }
    };



    /**
     * 存储设备编号
     * @param device_num : 获取到的设备编号
     */
    private void saveDeviceNumber(String device_num){
        // clear() wipes every key in this file, so the stored upload number is read first and
        // written back next to the new device number; commit writes synchronously.
        SharedPreferences numberSharedPref =
                getSharedPreferences("SHARE_PREFERENCE_NAME_NUMBER", Context.MODE_PRIVATE);
        String upload_num = numberSharedPref.getString("KEY_UPLOAD_NUM", "");
        SharedPreferences.Editor editor = numberSharedPref.edit();
        editor.clear();
        editor.putString("KEY_DEVICE_NUM", device_num);
        editor.putString("KEY_UPLOAD_NUM", upload_num);
        editor.commit();
    }
    /**
     * 保存设备编号与上传编号并弹出提示信息
     */
    private void saveNumbers() {
        String tip;
        // A blank upload number saves nothing and only shows a tip. Otherwise both values are
        // rewritten after clearing, and the device number is whatever the view shows, which may
        // still be the unknown placeholder.
        if(FormatUtil.isBlank(uploadNumEdit.getText().toString()))
        {
            tip = "上传编号为空...";
        }else
        {
            SharedPreferences numberSharedPref =
                    getSharedPreferences("SHARE_PREFERENCE_NAME_NUMBER", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = numberSharedPref.edit();
            editor.clear();
            editor.putString("KEY_DEVICE_NUM", deviceNumView.getText().toString());
            editor.putString("KEY_UPLOAD_NUM", uploadNumEdit.getText().toString());
            editor.commit();

            tip = "保存成功";
        }
        showToast(tip);
    }
    /**
     * 初始化通讯连接与编号显示
     */
    private void initConnection(){

        deviceNumView.setText("未知");
        // The builder must exist before message 1 arrives, because sendDeviceQuery reads its sync
        // command.
        dataBuilder = new CommandBuilder();

        socketClient = new SocketClient();
        // The callbacks only forward work: onConnected posts message 1 and onData hands the bytes
        // to parseReceivedBytes, while close and stop are ignored.
        socketClient.setListener(new ClientListener() {
            @Override
            public void onConnected() {
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onClosed() {
            }

            @Override
            public void onData(byte[] data) {
                parseReceivedBytes(data);
            }

            @Override
            public void onStopped() {

            }
        });

        //读取最新的由网络设备回传的设备编号
        SharedPreferences numberSharedPref =
                getSharedPreferences("SHARE_PREFERENCE_NAME_NUMBER", Context.MODE_PRIVATE);
        // Stored values replace the placeholder set above; with nothing stored, the device shows
        // the unknown placeholder and the upload field is empty.
        String device_num = numberSharedPref.getString("KEY_DEVICE_NUM", "未知");
        String upload_num = numberSharedPref.getString("KEY_UPLOAD_NUM", "");
        deviceNumView.setText(device_num);
        uploadNumEdit.setText(upload_num);

        //设置网络状态变化监听函数
        receiver = new NetworkReceiver(handler);
        // The receiver gets the activity's handler, so its messages reach the same switch in
        // handleMessage.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, filter);
    }
    private void bindViews(){
        closeButton = (ImageView) findViewById(R.id.img_closeAboutOur);
        deviceNumView = (TextView) findViewById(R.id.text_device_num);
        uploadNumEdit = (EditText) findViewById(R.id.edit_upload_num);
        saveButton = (Button) findViewById(R.id.btn_save);

        closeButton.setOnClickListener(closeClickListener);
        saveButton.setOnClickListener(this);

    }
    private void sendDeviceQuery(){
        // The sync command comes as a hex string and is turned into raw bytes before sending.
        socketClient.send(HexUtil.hexToBytes(dataBuilder.getSyncCommand()));
    }



    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.btn_save:
                saveNumbers();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about_our);

        // bindViews must run before initConnection, which writes to the views that bindViews looks
        // up.
        bindViews();

        initConnection();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // socketClient is null only when initConnection has not run.
        if (socketClient != null) {
            socketClient.handleDisconnect();
        }
    }
}
