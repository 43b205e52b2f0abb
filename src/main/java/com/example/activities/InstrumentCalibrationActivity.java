/*
 * Drives one calibration measurement over a socket and shows it as a time curve and a spectrum. A
 * sampling tap starts a chain of commands, and onDataReceived checks each reply against the step
 * stored in pendingCommand. The final reply is posted as a hex string to CalibrationHandler, which
 * parses it into points, feeds both views and refreshes the labels. The cursor callbacks and the
 * left/right buttons share curveMode to decide which view moves. Sampling interval and sensitivity
 * persist in shared preferences and rescale the shown time and values.
 */
package com.example.activities;

import android.app.Dialog;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import callback.Action;
import app.network.NetworkReceiver;
import com.example.domain.SamplingPoint;
import com.example.lowstraintestingdemo.R;
import com.example.util.CommandBuilder;
import com.example.util.FormatUtil;
import com.example.util.HexUtil;
import com.example.util.SamplingFilter;
import com.example.util.WifiHelper;
import com.example.view.customView.SamplingCureWithTouchPostionView;
import com.example.view.customView.SpectrumView;
import net.valroza.ClientListener;
import net.valroza.SocketClient;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 仪器校准主界面
 */
public class InstrumentCalibrationActivity extends NetworkAwareActivity implements View.OnClickListener {

    // --- 界面组件 ---
    private ImageView closeImage;

    /**
     * Time-domain view; its cursor callback sets curveMode to true.
     */
    private SamplingCureWithTouchPostionView curveView;
    private SpectrumView spectrumView;
    /**
     * Panel shown while a sample is being fetched; showDataPanel and showCurveView toggle it
     * opposite to the two views.
     */
    private RelativeLayout dataLayout;
    private TextView voltageText;
    private TextView voltageMaxText;
    private TextView voltageMinText;
    private TextView timeText;
    private TextView fMaxText;
    private TextView frequencyText;
    private Button leftButton;
    private Button rightButton;
    private Button sensitivityButton;
    private Button samplingIntervalButton;
    private Button samplingButton;
    private Button backButton;

    // --- 业务逻辑 ---
    private SocketClient connection;
    private CommandBuilder commandBuilder;
    /**
     * Shared sample list, refilled in place by parseFrame for every frame and read by both views
     * and the label updates; empty until the first complete frame.
     */
    private List<SamplingPoint> points;
    /**
     * Created at field initialisation so the listener and network receiver built in initComponents
     * can post to it.
     */
    private CalibrationHandler handler = new CalibrationHandler(new SoftReference<>(this));

    // 默认参数
    private int samplingInterval = 1000;
    /**
     * Used as a divisor in toPercent; 100 is also the fallback when the stored value is zero.
     */
    private float sensitivity = 100f;
    /**
     * Set by whichever view last reported a cursor change; picks which view the left/right buttons
     * move.
     */
    private boolean curveMode = true; // true:时域, false:频域
    /**
     * Step of the reply chain: -1 ignores all data until startSampling, 1 to 5 mark the command
     * last sent, and 5 stays set after the frame is posted.
     */
    private int pendingCommand = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_instrument_calibration);

        // initComponents uses the bound views, so binding comes first.
        bindViews();    // 绑定控件
        initComponents(); // 初始化逻辑和网络
    }

    private void bindViews() {
        closeImage = (ImageView) findViewById(R.id.img_close);

        curveView = (SamplingCureWithTouchPostionView) findViewById(R.id.sampling_curve_view);
        spectrumView = (SpectrumView) findViewById(R.id.spectrum_view);
        dataLayout = (RelativeLayout) findViewById(R.id.re_layout_1);
        voltageText = (TextView) findViewById(R.id.text_voltage);
        voltageMaxText = (TextView) findViewById(R.id.text_voltage_max);
        voltageMinText = (TextView) findViewById(R.id.text_voltage_min);
        timeText = (TextView) findViewById(R.id.text_time);
        fMaxText = (TextView) findViewById(R.id.text_f_max);
        frequencyText = (TextView) findViewById(R.id.text_frequency);

        leftButton = (Button) findViewById(R.id.btn_left);
        rightButton = (Button) findViewById(R.id.btn_right);
        sensitivityButton = (Button) findViewById(R.id.btn_sensitivity);
        samplingIntervalButton = (Button) findViewById(R.id.btn_sampling_interval);
        samplingButton = (Button) findViewById(R.id.btn_sampling);
        backButton = (Button) findViewById(R.id.btn_back);

        // 设置点击事件
        closeImage.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        sensitivityButton.setOnClickListener(this);
        samplingIntervalButton.setOnClickListener(this);
        samplingButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    private void initComponents() {
        points = new ArrayList<SamplingPoint>();
        commandBuilder = new CommandBuilder();
        connection = new SocketClient();

        // Data replies go straight to onDataReceived; stop and connect events become handler
        // messages 17 and 1 so they are handled on the handler's thread.
        connection.setListener(new ClientListener() {
            @Override public void onClosed() {}
            @Override public void onData(byte[] data) { onDataReceived(data); }
            @Override public void onStopped() { handler.sendEmptyMessage(17); }
            @Override public void onConnected() { handler.sendEmptyMessage(1); }
        });

        curveView.setmOnCurrentPostionChangListener(new Action() {
            @Override public void perform() {
                curveMode = true;
                updateVoltageLabels();
            }
        });
        spectrumView.setmOnCurrentPostionChangListener(new Action() {
            @Override public void perform() {
                curveMode = false;
                updateFrequencyLabels();
            }
        });

        // The receiver gets the same handler that message 18 also passes to connect.
        receiver = new NetworkReceiver(handler);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        InstrumentCalibrationActivity.this.registerReceiver(receiver, intentFilter);

        // Stored values replace the field defaults; both fall back to 1000 and 100 when nothing
        // was saved.
        samplingInterval = getSamplingInterval();
        samplingIntervalButton.setText("采样间隔:" + samplingInterval + "us");
        sensitivity = getSensitivity();
        sensitivityButton.setText("灵敏度:" + sensitivity + "mv/g");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (connection != null) connection.handleDisconnect();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_close:
            case R.id.btn_back: finish(); break;
            case R.id.btn_left:
                // Moves the cursor of whichever view is active and refreshes only that view's
                // labels.
                if (curveMode) { curveView.moveLeft(); updateVoltageLabels(); }
                else { spectrumView.moveLeft(); updateFrequencyLabels(); }
                break;
            case R.id.btn_right:
                if (curveMode) { curveView.moveRight(); updateVoltageLabels(); }
                else { spectrumView.moveRight(); updateFrequencyLabels(); }
                break;

            case R.id.btn_sampling_interval: showSamplingIntervalDialog(); break;
            case R.id.btn_sensitivity: showSensitivityDialog(); break;

            case R.id.btn_sampling: startSampling(); break;
        }
    }

    protected void updateVoltageLabels() {
        // Cursor index times the interval, shown divided by 1000: index 10 with interval 1000
        // gives 10000 and the text 10.000. This label is set even before any frame arrives.
        long timeMs = curveView.getRealXOfCurrentX() * samplingInterval;
        timeText.setText("" + FormatUtil.formatThreeDecimals(timeMs * 1.0 / 1000));
        // Without points the value, max and min labels keep their old text, since Collections.max
        // throws on an empty list.
        if (points.size() == 0) return;

        int currentX = curveView.getRealXOfCurrentX();
        // Only indices 0 to 1023 read a point, matching the 1024 points of a full frame.
        if (currentX >= 0 && currentX < 1024 && points.size() > 0) {
            double y = points.get(currentX).getRealY();
            // Raw value scaled by 3000 / 2^23, then passed through toPercent: a raw 2^23 becomes
            // 3000, stays 3000 at sensitivity 100, and shows 6000 at sensitivity 50.
            y = y * 3000 / (Math.pow(2, 23));
            logDebug("变换前 = " + y);
            y = toPercent(y);
            logDebug("变换后 = " + y);
            voltageText.setText(FormatUtil.formatTwoDecimals(y));
        }

        // The max label uses the greatest point under SamplingPoint's ordering; the min label uses
        // the neighbouring peak chosen by findExtremePoint, scaled the same way.
        SamplingPoint maxPoint = findMaxPoint(points);
        double maxDoubleY = maxPoint.getRealY();
        maxDoubleY = maxDoubleY * 3000 / Math.pow(2, 23);
        maxDoubleY = toPercent(maxDoubleY);
        voltageMaxText.setText(FormatUtil.formatTwoDecimals(maxDoubleY));

        SamplingPoint minPoint = findExtremePoint(points);
        double minDoubleY = minPoint.getRealY();
        minDoubleY = minDoubleY * 3000 / Math.pow(2, 23);
        minDoubleY = toPercent(minDoubleY);
        voltageMinText.setText(FormatUtil.formatTwoDecimals(minDoubleY));
    }

    // ========================================================================
    // 工具方法
    // ========================================================================

    /**
     * 设置采样间隔
     */
    private void showSamplingIntervalDialog() {
        View inflate = LayoutInflater.from(InstrumentCalibrationActivity.this).inflate(R.layout.dialog_sampling_interval, null);
        final EditText intervalEdit = (EditText) inflate.findViewById(R.id.edit_sampling_interval);
        final Button confirmBtn = (Button) inflate.findViewById(R.id.btn_confirm);
        final Button cancelBtn = (Button) inflate.findViewById(R.id.btn_cancel);
        final Dialog intervalDialog = new Dialog(InstrumentCalibrationActivity.this);
        intervalDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        intervalDialog.setContentView(inflate);
        intervalDialog.show();
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String value = intervalEdit.getText().toString();
                // One to nine digits only, so parseInt cannot overflow; zero is accepted.
                if (!Pattern.matches("\\d{1,9}", value)) { showToast("请输入采样间隔..."); return; }
                samplingInterval = Integer.parseInt(value);
                samplingIntervalButton.setText("采样间隔:" + samplingInterval + "us");
                showToast("设置采样间隔成功...");
                // Saved and applied at once, so the time label is recomputed with the new interval
                // and the next sampling command uses it.
                saveSamplingInterval(samplingInterval);
                updateVoltageLabels();
                intervalDialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { intervalDialog.dismiss(); }
        });
    }

    private void showSensitivityDialog() {
        View inflate = LayoutInflater.from(InstrumentCalibrationActivity.this).inflate(R.layout.dialog_sensitivity, null);
        final EditText sensitivityEdit = (EditText) inflate.findViewById(R.id.edit_sensitivity);
        final Button confirmBtn = (Button) inflate.findViewById(R.id.btn_confirm);
        final Button cancelBtn = (Button) inflate.findViewById(R.id.btn_cancel);
        final Dialog sensitivityDialog = new Dialog(InstrumentCalibrationActivity.this);
        sensitivityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sensitivityDialog.setContentView(inflate);
        sensitivityDialog.show();
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String value = sensitivityEdit.getText().toString();
                // validateNumber shows its own toast on rejection, and the dialog stays open.
                if (!validateNumber(value)) return;
                // The button shows the text as typed, while the field keeps its float parse.
                sensitivityButton.setText("灵敏度:" + value + "mv/g");
                sensitivity = Float.parseFloat(value);
                updateVoltageLabels();
                saveSensitivity(sensitivity);
                showToast("设置灵敏度成功...");
                sensitivityDialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { sensitivityDialog.dismiss(); }
        });
    }

    private int getSamplingInterval() { return getSharedPreferences("SHARE_PREFERENCE_INSTRUMENT_CALIBRATION", MODE_PRIVATE).getInt("KEY_SAMPLING_INTERVAL", 1000); }
    private void saveSamplingInterval(int val) { SharedPreferences.Editor e = getSharedPreferences("SHARE_PREFERENCE_INSTRUMENT_CALIBRATION", MODE_PRIVATE).edit(); e.putInt("KEY_SAMPLING_INTERVAL", val); e.commit(); }
    /**
     * Multiplies by 100 and divides by sensitivity: 3000 at sensitivity 100 gives 3000. A zero
     * sensitivity is replaced by 100 in the field itself before dividing.
     */
    private double toPercent(double v) { if (sensitivity == 0) sensitivity = 100; double r = (v * 100) / sensitivity; return r; }
    /**
     * Accepts plain digits, or digits with one dot and digits on both sides: 5, 12 and 1.5 pass,
     * while .5 and 5. fail; blank input gets its own toast.
     */
    private boolean validateNumber(String v) { if (FormatUtil.isBlank(v)) { showToast("输入的内容为空..."); return false; } if (!Pattern.matches("\\d+\\.?\\d+", v) && !Pattern.matches("\\d+", v)) { showToast("请输入整数或者小数..."); return false; } return true; }
    private float getSensitivity() { return getSharedPreferences("SHARE_PREFERENCE_INSTRUMENT_CALIBRATION", MODE_PRIVATE).getFloat("KEY_SENSITIVITY", 100); }
    private void saveSensitivity(float val) { SharedPreferences.Editor e = getSharedPreferences("SHARE_PREFERENCE_INSTRUMENT_CALIBRATION", MODE_PRIVATE).edit(); e.putFloat("KEY_SENSITIVITY", val); e.commit(); }
    private SamplingPoint findMaxPoint(List<SamplingPoint> pts) { return Collections.max(pts); }
    /**
     * Takes the point findMaxPoint returns and the nearest local peak on each side of its realX,
     * used as a list index. When that point is positive it returns the side peak with the smaller
     * realY, otherwise the larger one.
     */
    private SamplingPoint findExtremePoint(List<SamplingPoint> pts) { SamplingPoint x = findMaxPoint(pts); SamplingPoint y = findPeakBefore(pts, (int) x.getRealX()); SamplingPoint z = findPeakAfter(pts, (int) x.getRealX()); if (x.getRealY() > 0) return y.getRealY() < z.getRealY() ? y : z; return y.getRealY() < z.getRealY() ? z : y; }
    /**
     * A point counts as a peak when its absolute realY beats both neighbours; callers keep i
     * between 1 and size-2, so both neighbours exist.
     */
    private SamplingPoint isLocalPeak(List<SamplingPoint> pts, int i) { SamplingPoint c = pts.get(i), l = pts.get(i-1), r = pts.get(i+1); if (Math.abs(c.getRealY()) > Math.abs(l.getRealY()) && Math.abs(c.getRealY()) > Math.abs(r.getRealY())) return c; return null; }
    /**
     * Scans leftwards from i-1 down to index 1; with no peak, or when i is 0, the first point is
     * returned.
     */
    private SamplingPoint findPeakBefore(List<SamplingPoint> pts, int i) { if (i == 0) return pts.get(0); for(int j=i-1; j>0; j--) { SamplingPoint p = isLocalPeak(pts, j); if(p!=null) return p; } return pts.get(0); }
    /**
     * Scans rightwards up to index size-2; with no peak, or when i is the last index, the last
     * point is returned.
     */
    private SamplingPoint findPeakAfter(List<SamplingPoint> pts, int i) { int last = pts.size()-1; if(i==last) return pts.get(last); for(int j=i+1; j<last; j++) { SamplingPoint p = isLocalPeak(pts, j); if(p!=null) return p; } return pts.get(last); }

    private void sendInitCommand() { connection.send(HexUtil.hexToBytes(commandBuilder.getConfigCommand())); pendingCommand = 2; }
    private void sendReadCommand() { connection.send(HexUtil.hexToBytes(commandBuilder.getReadCommand())); pendingCommand = 3; }
    /**
     * Sets pendingCommand to 1 so the next reply is checked as the first step; the first argument
     * is the interval times 20, so 1000 becomes 20000.
     */
    private void sendSampleCommand() { connection.send(HexUtil.hexToBytes(commandBuilder.buildCommand(samplingInterval * 20, 1, 5, 0))); pendingCommand = 1; }
    /**
     * The panel is shown first; the views return when handler message 2 arrives.
     */
    private void startSampling() { showDataPanel(); sendSampleCommand(); }
    private void showDataPanel() { dataLayout.setVisibility(View.VISIBLE); curveView.setVisibility(View.GONE); spectrumView.setVisibility(View.GONE); }
    private void showCurveView() { dataLayout.setVisibility(View.GONE); curveView.setVisibility(View.VISIBLE); spectrumView.setVisibility(View.VISIBLE); }
    /**
     * An interruption is printed and the sleep ends early.
     */
    private void sleepQuietly(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { e.printStackTrace(); } }

    // Handler Logic
    static class CalibrationHandler extends Handler {
        /**
         * The soft reference lets the activity be cleared; messages arriving after that are
         * dropped.
         */
        private SoftReference<InstrumentCalibrationActivity> activityRef;
        public CalibrationHandler(SoftReference<InstrumentCalibrationActivity> ref) { activityRef = ref; }
        @Override public void handleMessage(Message msg) {
            InstrumentCalibrationActivity act = activityRef.get(); if (act == null) return;
            switch (msg.what) {
                // Reconnect: drop the connection, wait 100 ms, then connect again with this
                // handler receiving its events.
                case 18: act.connection.handleDisconnect(); act.sleepQuietly(100); act.connection.connect("192.168.0.68", 50000, act.handler); break;
                // dataHelper comes from the base activity; the current SSID is saved on each
                // successful connection.
                case 1: act.showToast("连接成功"); WifiHelper w=act.dataHelper; w.saveSsid(w.getCurrentSsid()); break;
                case 17: act.showToast("连接已经断开....."); act.finish(); break;
                case -1: act.showToast("" + msg.obj); act.showNetworkDialog(); break;
                case 2:
                    // The views are shown before the length check, so a short frame briefly shows
                    // them before startSampling hides them again.
                    act.showCurveView(); String data = (String) msg.obj; act.logDebug("data.length() = "+data.length()); act.logDebug("接收到的数据是："+data);
                    // A full frame is 12 header hex digits plus 1024 eight-digit samples: 12 +
                    // 8192 = 8204. Any other length restarts the whole command chain.
                    if (data.length() != 8204) { act.startSampling(); return; }
                    act.handleFrameData(data);
                    act.updateVoltageLabels();
                    act.updateFrequencyLabels();
                    break;
            }
        }
    }

    /**
     * The spectrum gets the points before SamplingFilter.removeDcOffset runs on the same list; the
     * curve view gets them after.
     */
    private void handleFrameData(String data) { parseFrame(data, points); spectrumView.loadSamples(points, samplingInterval, 1024); SamplingFilter.removeDcOffset(points); curveView.setmPoints(points); }
    private void updateFrequencyLabels() { fMaxText.setText(""+FormatUtil.formatTwoDecimals(spectrumView.getmFmax())); frequencyText.setText(""+FormatUtil.formatTwoDecimals(spectrumView.getFrequencyOfCurrentPoint())); }
    /**
     * Each reply is checked for the step in pendingCommand: 1 after sendSampleCommand, 2 after
     * sendInitCommand, 3 after sendReadCommand, 4 after the reset command, 5 after the query
     * command. A failed check keeps the step and waits for the next reply, except at step 3, which
     * sleeps 100 ms on the calling thread and resends the read command.
     */
    private void onDataReceived(byte[] data) {
        switch (pendingCommand) {
            case 1: if (commandBuilder.isStatusFfFourth(data)) sendInitCommand(); break;
            case 2: if (commandBuilder.isStatusFfThird(data)) sendReadCommand(); break;
            case 3: if (commandBuilder.isValid(data)) { connection.send(HexUtil.hexToBytes(commandBuilder.getResetCommand())); pendingCommand = 4; } else { sleepQuietly(100); sendReadCommand(); } break;
            case 4: if (commandBuilder.isStatusFfFirst(data)) { connection.send(HexUtil.hexToBytes(commandBuilder.getQueryCommand())); pendingCommand = 5; } break;
            // Only the reply to the query becomes a frame; it is posted as message 2 so parsing
            // and view updates run on the handler's thread.
            case 5: if (commandBuilder.isStatusFfSecond(data)) { Message msg = handler.obtainMessage(2); msg.obj = HexUtil.bytesToHex(data); handler.sendMessage(msg); } break;
        }
    }
    private void parseFrame(String data, List<SamplingPoint> points) {
        // Skips the first 12 hex digits and reads 8-digit units; the caller only passes length
        // 8204, so the units divide evenly.
        points.clear(); int pos = 12; int index = 0;
        while (pos < data.length()) {
            String unit = data.substring(pos, pos+8);
            // Byte pairs are reversed: unit 78563412 becomes 12345678.
            int val = Integer.parseInt(unit.substring(6,8)+unit.substring(4,6)+unit.substring(2,4)+unit.substring(0,2), 16);
            // Example: unit FFFFFF00 reverses to 00FFFFFF, which is 16777215; bit 23 is set, so it
            // becomes -1.
            if ((val & 0x800000) == 0x800000) val -= 0x1000000; // 24 位符号扩展
            // realX is the sample index, which findExtremePoint relies on to index the list.
            SamplingPoint p = new SamplingPoint(); p.setRealX(index++); p.setRealY((float)(val*1.0755));
            points.add(p); pos+=8;
        }
    }
}
