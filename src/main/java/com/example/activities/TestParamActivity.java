/*
 * Edits, validates and stores the parameters for a pile test, all held in one shared
 * TestParamModle instance. On creation it reads the latest saved model from file and the two
 * sampling preferences, builds the spinners with listeners that write straight into the model, and
 * then updateUi copies the model into the fields. The save button runs a chain of field checks and
 * copies the text fields into the model, adding the GPS text and the machine id. It then checks
 * the pile number and compares the sampling interval with a value suggested from pile length and
 * wave speed, and finally writes the model to file and the sampling preferences before finishing.
 * Leaving by the back key, the close icon or the upload button compares the screen with the file
 * and asks before discarding changes. A socket client sends a sync command when the Wi-Fi settings
 * screen returns, and it passes received device numbers to a handler.
 */
package com.example.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.example.domain.TestParamModle;
import com.example.lowstraintestingdemo.R;
import com.example.util.CommandBuilder;
import com.example.util.FileHelper;
import com.example.util.FormatUtil;
import com.example.util.HexUtil;
import com.example.util.TextValidator;
import adapter.SpinnerTextAdapter;
import app.config.AppFlags;
import pile.PileType;
import net.valroza.ClientListener;
import net.valroza.SocketClient;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own click listener, so the save button, the upload button and the close icon
 * all pass through onClick. It also overrides openWifiSettings from its NetworkAwareActivity base.
 */
public class TestParamActivity extends NetworkAwareActivity implements View.OnClickListener {
    /**
     * Three preference files are used here. The sampling file holds the sampling mode and the
     * auto-increase flag and is written by saveSamplingSettings. The number file and the
     * coordinate file are only read, for the machine id and the GPS text.
     */
    private final static String SHARE_PREFERENCE_SAMPLING_SETTING = "SHARE_PREFERENCE_SAMPLING_SETTING";
    private final static String KEY_SAMPLING_MODE = "KEY_SAMPLING_MODE";
    private final static String KEY_AUTO_INCREASE_PILE_NUM = "KEY_AUTO_INCREASE_PILE_NUM";
    private final static String SHARE_PREFERENCE_NAME_NUMBER = "SHARE_PREFERENCE_NAME_NUMBER";
    private final static String SHARE_PREFERENCE_NAME_COORDINATE = "SHARE_PREFERENCE_NAME_COORDINATE";
    private final static String KEY_DEVICE_NUM = "KEY_DEVICE_NUM";
    private final static String KEY_LONGITUDE = "KEY_LONGITUDE";
    private final static String KEY_LATITUDE = "KEY_LATITUDE";
    private LinearLayout serialNumLayout;
    private EditText serialNumEdit;

    /**
     * The spinner listeners, updateUi and the save path all read and write this model. The
     * listeners read the field on each callback, so they act on whatever instance it holds at that
     * moment.
     */
    private TestParamModle mTestParamModle;

    /**
     * Holds the same reference as mTestParamModle, not a copy. isParamsChanged reads its
     * spinner-backed values from here.
     */
    private TestParamModle mTestParamModleOrign;
    /**
     * Written only by uiHandler when it handles message 5 or 6.
     */
    private boolean isOriginParamSaved;//参数是否保存成功

    private int mSamplingMode = 0;//采样方式，0四锤，1循环
    /**
     * The checkbox maps inversely: checked is stored as 0 and unchecked as 1, both when saving and
     * in updateUi.
     */
    private int mAutoIncreasePileNum = 1;//是否自动增加桩号，0增加，1不增加

    // 静态内部类持有外部类的软引用
    static class UIHandler extends Handler {
        /**
         * A soft reference lets the activity be collected while messages are still queued. In that
         * case get() returns null and handleMessage drops the message.
         */
        private SoftReference<TestParamActivity> reference;

        public UIHandler(SoftReference<TestParamActivity> reference) {
            this.reference = reference;
        }

        @Override
        public void handleMessage(Message msg) {
            TestParamActivity activity = reference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 5:
                    activity.showToast("保存参数成功");
                    activity.isOriginParamSaved = true;
                    break;

                case 6:
                    activity.showToast("保存参数失败");
                    activity.isOriginParamSaved = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Created during field initialization with the no-argument Handler constructor, which binds it
     * to the Looper of the thread that constructs the activity. Messages posted from the client
     * listener are therefore handled on that thread.
     */
    private UIHandler uiHandler = new UIHandler(new SoftReference<TestParamActivity>(this));

    private EditText etTestCompany, etConstructSite, etRemark, etDetectors, etStakes, etWaveSpeed, etSamplingLen,
            etHammeringTimes, etPileLen, etSamplingInterval;

    private Spinner triggerThresholdSpin, sensorTypeSpin;

    private Button btSave, btUploadPile;

    private ImageView closeImage;
    private Spinner mPileTypeSpinner;
    private Spinner pileStrengthSpin;
    private EditText etPileDiamter;

    private Spinner mPileCategorySpinner;
    private Spinner mSamplingModeSpinner;
    private CheckBox mCkBoxAutoIncreasePileNum;

    private SocketClient mClient;
    private CommandBuilder commandBuilder;
    /**
     * Maps each strength label to the wave speed text that replaces the wave speed field when the
     * user picks that strength. Its keys also supply the strength spinner's entries.
     */
    private Map<String, String> strengthWaveSpeedMap;
    // 首次选中桩身强度时不覆盖已保存的波速
    private boolean bSetWaveSpeedByStrength = true;

    /**
     * requestWindowFeature must come before setContentView, or Android rejects it. bindViews must
     * run before initialize, because initialize and updateUi use the bound views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_test_param);
        bindViews();
        initialize();
    }

    /**
     * The back key does not finish directly. It goes through the same unsaved-change check as the
     * close icon.
     */
    @Override
    public void onBackPressed() {
        onExitRequested();
    }

    /**
     * Asks the socket client to disconnect when the activity is destroyed. mClient is null only if
     * initialize never ran.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mClient) {
            mClient.handleDisconnect();
        }
    }

    /**
     * Request code 1 comes from openWifiSettings. Returning from the Wi-Fi settings screen
     * therefore sends the sync command over the socket, whatever the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1: {
                sendQueryCommand();
                break;
            }
        }
    }

    /**
     * Looks up every view and attaches the click and focus listeners. It fills no values; updateUi
     * does that later.
     */
    private void bindViews() {
        serialNumEdit = (EditText) findViewById(R.id.edit_serial_num);
        etTestCompany = (EditText) findViewById(R.id.edit_test_company);
        etConstructSite = (EditText) findViewById(R.id.edit_construct_site);

        etRemark = (EditText) findViewById(R.id.edit_remark);
        etDetectors = (EditText) findViewById(R.id.edit_detectors);
        etStakes = (EditText) findViewById(R.id.edit_stakes);
        etWaveSpeed = (EditText) findViewById(R.id.edit_wave_speed);
        etSamplingLen = (EditText) findViewById(R.id.edit_sampling_length);
        triggerThresholdSpin = (Spinner) findViewById(R.id.spin_trigger_threshold);
        etHammeringTimes = (EditText) findViewById(R.id.edit_hammering_time);
        etPileLen = (EditText) findViewById(R.id.edit_pile_len);
        etSamplingInterval = (EditText) findViewById(R.id.edit_sampling_interval);
        sensorTypeSpin = (Spinner) findViewById(R.id.spin_sensor_type);

        btSave = (Button) findViewById(R.id.btn_save);
        btUploadPile = (Button) findViewById(R.id.btn_upload_pile);
        btSave.setOnClickListener(this);
        btUploadPile.setOnClickListener(this);

        closeImage = (ImageView) findViewById(R.id.img_close);
        closeImage.setOnClickListener(this);

        // 桩身工况相关的
        mPileTypeSpinner = (Spinner) findViewById(R.id.spin_pile_type);
        pileStrengthSpin = (Spinner) findViewById(R.id.spin_pile_strength);
        etPileDiamter = (EditText) findViewById(R.id.edit_pile_diameter);
        mPileCategorySpinner = (Spinner) findViewById(R.id.spin_pile_category);
        mSamplingModeSpinner = (Spinner) findViewById(R.id.spin_sampling_mode);
        mCkBoxAutoIncreasePileNum = (CheckBox) findViewById(R.id.check_box_auto_increase_pile_num);
        serialNumLayout = (LinearLayout) findViewById(R.id.ll_serial_num);

        /*
         * 桩长编辑框失去焦点时更新采样间隔
         */
        etPileLen.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Recomputes only when focus leaves, so the interval is not rewritten while the
                // user is still typing the length.
                if (!hasFocus) {
                    updateSuggestedInterval();
                }
            }
        });

        /*
         * 波速编辑框失去焦点时更新采样间隔
         */
        etWaveSpeed.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    updateSuggestedInterval();
                }
            }
        });

    }

    /**
     * The order matters. The model must be loaded before setupSpinners, whose listeners and
     * gain-factor setter write into it. initStrengthMap must run before setupSpinners, which reads
     * the map's keys. updateUi comes last, so the spinners already have adapters when it selects
     * positions.
     */
    private void initialize() {
        mTestParamModle = loadTestParamModel();
        mSamplingMode = getSamplingMode();
        mAutoIncreasePileNum = getAutoIncreasePileNum();
        mTestParamModleOrign = mTestParamModle;
        // 初始化命令构造器
        commandBuilder = new CommandBuilder();
        // net
        mClient = new SocketClient();
        // Only onData and onConnected act: incoming bytes go to onDataReceived, and a connection
        // posts an empty message with what 1 to uiHandler.
        mClient.setListener(new ClientListener() {

            @Override
            public void onStopped() {
            }

            @Override
            public void onData(byte[] data) {
                onDataReceived(data);
            }

            @Override
            public void onClosed() {
            }

            @Override
            public void onConnected() {
                uiHandler.sendEmptyMessage(1);
            }
        });

        updateSerialVisibility();

        initStrengthMap();

        setupSpinners();
        updateUi();
    }

    /**
     * Builds each spinner's fixed entries and its listener. A Spinner also reports its initial
     * selection to the listener, not only user picks, so the model is written from the spinner
     * positions even if the user never touches them.
     */
    private void setupSpinners() {
        // 触发门限
        List<String> txtTriggerThreshold = new ArrayList<String>();
        txtTriggerThreshold.add("高");// 索引为0时高触发
        txtTriggerThreshold.add("低");

        SpinnerTextAdapter spinnerAdapter = new SpinnerTextAdapter(this, txtTriggerThreshold);
        triggerThresholdSpin.setAdapter(spinnerAdapter);
        // Position 0 stores 1 and position 1 stores 0. updateUi uses the same mapping in reverse.
        triggerThresholdSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        mTestParamModle.setTriggerThreshold(1);
                        break;
                    case 1:
                        mTestParamModle.setTriggerThreshold(0);
                        break;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 传感器类型
        List<String> txtSensorType = new ArrayList<String>();
        txtSensorType.add("加速度");// 索引为0时是加速度
        spinnerAdapter = new SpinnerTextAdapter(this, txtSensorType);
        sensorTypeSpin.setAdapter(spinnerAdapter);
        // There is only one entry, so this listener can only ever set the model's sensor type to
        // 0.
        sensorTypeSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        mTestParamModle.setSensorType(0);
                        break;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 增益系数，固定为1
        mTestParamModle.setGainFactor(1);

        // 下拉框-桩身类别
        final List<String> pileTypes = new ArrayList<String>();
        pileTypes.add("I");
        pileTypes.add("II");
        pileTypes.add("III");
        pileTypes.add("IV");
        spinnerAdapter = new SpinnerTextAdapter(this, pileTypes);
        mPileTypeSpinner.setAdapter(spinnerAdapter);
        // Stores the label text itself, for example "III" for position 2. updateUi maps it back to
        // a position by matching the same four strings.
        mPileTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mTestParamModle.setPileType(pileTypes.get(position));
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 下拉框-桩身形式
        List<String> pileCategories = new ArrayList<String>();
        pileCategories.add(PileType.GUAN_ZHU_ZHUANG.getLabel());
        pileCategories.add(PileType.YU_ZHI_ZHUANG.getLabel());
        spinnerAdapter = new SpinnerTextAdapter(this, pileCategories);
        mPileCategorySpinner.setAdapter(spinnerAdapter);
        // Stores the PileType codes. updateUi, in turn, selects the position directly from the
        // stored byte value, 0 or 1.
        mPileCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        mTestParamModle.setPileCategory(PileType.GUAN_ZHU_ZHUANG.getCode());
                        break;
                    case 1:
                        mTestParamModle.setPileCategory(PileType.YU_ZHI_ZHUANG.getCode());
                        break;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 下拉框-桩身强度
        final List<String> strengths = new ArrayList<String>();
        // Sorting the HashMap keys fixes the order as C15, C20, C25, C30, C35, C40, C80. updateUi
        // hard-codes these same positions 0 to 6, so adding a strength means changing both places.
        strengths.addAll(strengthWaveSpeedMap.keySet());
        Collections.sort(strengths);
        spinnerAdapter = new SpinnerTextAdapter(this, strengths);
        pileStrengthSpin.setAdapter(spinnerAdapter);
        pileStrengthSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String strength = strengths.get(position);
                mTestParamModle.setPileStrength(strength);
                // The first callback comes from the initial selection and only clears the flag, so
                // the wave speed loaded from file survives. After that, picking for example C30
                // replaces the wave speed text with 3900.
                if (bSetWaveSpeedByStrength) {
                    bSetWaveSpeedByStrength = false;
                } else {
                    etWaveSpeed.setText(strengthWaveSpeedMap.get(strength));
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 下拉框-采样方式
        List<String> samplingModels = new ArrayList<String>();
        samplingModels.add("四锤");// 索引为0时是四锤
        samplingModels.add("循环");
        spinnerAdapter = new SpinnerTextAdapter(this, samplingModels);
        mSamplingModeSpinner.setAdapter(spinnerAdapter);
        // Writes only mSamplingMode, not the model. The value is stored by saveSamplingSettings
        // when the parameters are saved.
        mSamplingModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        mSamplingMode = 0;
                        break;
                    case 1:
                        mSamplingMode = 1;
                        break;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The values are strings because the strength listener passes them straight to setText on the
     * wave speed field.
     */
    private void initStrengthMap() {
        strengthWaveSpeedMap = new HashMap<String, String>();
        strengthWaveSpeedMap.put("C15", "2800");
        strengthWaveSpeedMap.put("C20", "3200");
        strengthWaveSpeedMap.put("C25", "3600");
        strengthWaveSpeedMap.put("C30", "3900");
        strengthWaveSpeedMap.put("C35", "4100");
        strengthWaveSpeedMap.put("C40", "4300");
        strengthWaveSpeedMap.put("C80", "4200");
    }

    /**
     * Defaults to 1, so the checkbox starts unchecked when this key has never been written.
     */
    private int getAutoIncreasePileNum() {
        return getSharedPreferences(SHARE_PREFERENCE_SAMPLING_SETTING, MODE_PRIVATE).getInt(KEY_AUTO_INCREASE_PILE_NUM, 1);
    }

    /**
     * Defaults to 0, which selects the first sampling mode entry.
     */
    private int getSamplingMode() {
        return getSharedPreferences(SHARE_PREFERENCE_SAMPLING_SETTING, MODE_PRIVATE).getInt(KEY_SAMPLING_MODE, 0);
    }

    /**
     * 加载最近的参数
     */
    private TestParamModle loadTestParamModel() {
        // A null result is replaced with a new model, so callers never receive null.
        TestParamModle param = FileHelper.readLatestParam();
        if (param == null) {
            param = new TestParamModle();
        }
        return param;
    }

    /**
     * 保存参数
     */
    private void saveParams() {
        // Reads every text field into the model again, so the file gets the field text as it
        // stands at save time. This also holds when the save is reached from the interval dialog.
        mTestParamModle.setTestCompany(etTestCompany.getText().toString());
        mTestParamModle.setConstructSite(etConstructSite.getText().toString());
        mTestParamModle.setCalendar(Calendar.getInstance());
        // The remark is always stored empty, whatever the remark field shows.
        mTestParamModle.setRemark("");
        mTestParamModle.setDetectors(etDetectors.getText().toString());
        mTestParamModle.setStakes(etStakes.getText().toString());
        mTestParamModle.setWaveSpeed(Float.parseFloat(etWaveSpeed.getText().toString()));
        mTestParamModle.setSamplingLength(Integer.parseInt(etSamplingLen.getText().toString()));
        mTestParamModle.setHammeringTimes(Integer.parseInt(etHammeringTimes.getText().toString()));
        mTestParamModle.setPileLength(Float.parseFloat(etPileLen.getText().toString()));
        mTestParamModle.setSamplingInterval(Integer.parseInt(etSamplingInterval.getText().toString()));
        mTestParamModle.setPileDiameter(Float.parseFloat(etPileDiamter.getText().toString()));
        // The SD card check comes after the model is updated. Without a card, the in-memory model
        // keeps the new values, but nothing is written and the preferences stay unchanged.
        if (!FileHelper.isSdCardMounted()) {
            showToast("手机没有sd卡");
            return;
        }
        // uiHandler is passed along so the outcome can reach handleMessage, whose cases 5 and 6
        // show the result toast and set isOriginParamSaved.
        FileHelper.saveParams(mTestParamModle, uiHandler);

        //save auto increase pile num and sampling mode
        if (mCkBoxAutoIncreasePileNum.isChecked()) {
            mAutoIncreasePileNum = 0;
        } else {
            mAutoIncreasePileNum = 1;
        }

        saveSamplingSettings(mSamplingMode, mAutoIncreasePileNum);//保存采样方式和更改桩号方式
    }

    /**
     * Builds the sync command as a hex string and converts it to raw bytes before sending. In the
     * shown code it is called only from onActivityResult.
     */
    private void sendQueryCommand() {
        String commandHexStr = commandBuilder.getSyncCommand();

        mClient.send(HexUtil.hexToBytes(commandHexStr));
    }

    /**
     * With AppFlags.enabled, the GPS text is the longitude and then the latitude, joined by a
     * comma. Each defaults to "0", so missing coordinates give "0,0", the same text used when the
     * flag is off.
     */
    private void updateGps() {
        if (AppFlags.enabled) {
            String longitudeVal;
            String latitudeVal;
            SharedPreferences sharedPreferences = getSharedPreferences(SHARE_PREFERENCE_NAME_COORDINATE,
                    MODE_PRIVATE);
            longitudeVal = sharedPreferences.getString(KEY_LONGITUDE, "0");
            latitudeVal = sharedPreferences.getString(KEY_LATITUDE, "0");

            mTestParamModle.setGps(longitudeVal + "," + latitudeVal);
        } else {
            mTestParamModle.setGps("0,0");
        }
    }

    /**
     * Reads the device number from the number preference file and stores "000000" when no number
     * has been saved.
     */
    private void updateMachineId() {
        String machineId = null;
        SharedPreferences loginSharePreferences = getSharedPreferences(SHARE_PREFERENCE_NAME_NUMBER, MODE_PRIVATE);
        machineId = loginSharePreferences.getString(KEY_DEVICE_NUM, "000000");

        mTestParamModle.setMachineId(machineId);
    }

    /**
     * 用保存的模型更新界面
     */
    private void updateUi() {
        // Number fields are shown through string concatenation, so a wave speed of 3600f appears
        // as "3600.0". isParamsChanged later parses that text back to the same float.
        etTestCompany.setText(mTestParamModle.getTestCompany());
        etConstructSite.setText(mTestParamModle.getConstructSite());
        etRemark.setText(mTestParamModle.getRemark());
        etDetectors.setText(mTestParamModle.getDetectors());
        serialNumEdit.setText(mTestParamModle.getSerialNum());
        etStakes.setText(mTestParamModle.getStakes());
        etWaveSpeed.setText("" + mTestParamModle.getWaveSpeed());
        int samplingLength = mTestParamModle.getSamplingLength();
        // A saved length of 0 is shown as 1024, and a hammer count of 0 as 4. Only the field shows
        // the default; the model keeps 0 until the next save parses the fields.
        if (samplingLength == 0) {
            samplingLength = 1024;
        }
        etSamplingLen.setText("" + samplingLength);
        int hammerTimes = mTestParamModle.getHammeringTimes();
        if (hammerTimes == 0) {
            hammerTimes = 4;
        }
        etHammeringTimes.setText("" + hammerTimes);
        etPileLen.setText("" + mTestParamModle.getPileLength());
        etSamplingInterval.setText("" + mTestParamModle.getSamplingInterval());
        etPileDiamter.setText("" + mTestParamModle.getPileDiameter());

        logDebug("mTestParamModle.getTriggerThreshold() = " + mTestParamModle.getTriggerThreshold());
        // Any stored threshold other than 1 selects the low entry.
        if (mTestParamModle.getTriggerThreshold() == 1)// 索引为0时高触发
        {
            triggerThresholdSpin.setSelection(0);
        } else {
            triggerThresholdSpin.setSelection(1);
        }
        logDebug("mTestParamModle.getSensorType() = " + mTestParamModle.getSensorType());
        // Always position 0, whatever value the model holds, since the sensor spinner has a single
        // entry.
        sensorTypeSpin.setSelection(0);

        logDebug("mTestParamModle.getGainFactor() = " + mTestParamModle.getGainFactor());

        // 下拉框-桩身类别
        String pileType = mTestParamModle.getPileType();
        int pileTypeIndex = -1;
        // A switch on a String throws NullPointerException when the value is null, so the model
        // must return a non-null pile type here and a non-null strength below. An unknown label
        // leaves the index at -1, and the spinner keeps its current position.
        switch (pileType) {
            case "I":
                pileTypeIndex = 0;
                break;
            case "II":
                pileTypeIndex = 1;
                break;
            case "III":
                pileTypeIndex = 2;
                break;
            case "IV":
                pileTypeIndex = 3;
                break;
        }
        switch (pileTypeIndex) {
            case 0:
                mPileTypeSpinner.setSelection(0);
                break;
            case 1:
                mPileTypeSpinner.setSelection(1);
                break;
            case 2:
                mPileTypeSpinner.setSelection(2);
                break;
            case 3:
                mPileTypeSpinner.setSelection(3);
                break;
        }

        // 下拉框-桩身形式
        byte pileCategory = mTestParamModle.getPileCategory();
        switch (pileCategory) {
            case 0:
                mPileCategorySpinner.setSelection(0);
                break;
            case 1:
                mPileCategorySpinner.setSelection(1);
                break;
        }

        // 下拉框-桩身强度
        String pileStrength = mTestParamModle.getPileStrength();
        int pileStrengthIndex = -1;
        switch (pileStrength) {
            case "C15":
                pileStrengthIndex = 0;
                break;
            case "C20":
                pileStrengthIndex = 1;
                break;
            case "C25":
                pileStrengthIndex = 2;
                break;
            case "C30":
                pileStrengthIndex = 3;
                break;
            case "C35":
                pileStrengthIndex = 4;
                break;
            case "C40":
                pileStrengthIndex = 5;
                break;
            case "C80":
                pileStrengthIndex = 6;
                break;
        }
        switch (pileStrengthIndex) {
            case 0:
                pileStrengthSpin.setSelection(0);
                break;
            case 1:
                pileStrengthSpin.setSelection(1);
                break;
            case 2:
                pileStrengthSpin.setSelection(2);
                break;
            case 3:
                pileStrengthSpin.setSelection(3);
                break;
            case 4:
                pileStrengthSpin.setSelection(4);
                break;
            case 5:
                pileStrengthSpin.setSelection(5);
                break;
            case 6:
                pileStrengthSpin.setSelection(6);
                break;
        }

        // 下拉框-采样方式
        switch (mSamplingMode) {
            case 0:
                mSamplingModeSpinner.setSelection(0);
                break;
            case 1:
                mSamplingModeSpinner.setSelection(1);
                break;
        }

        // 复选框-是否自动增加桩号
        switch (mAutoIncreasePileNum) {
            case 0:
                mCkBoxAutoIncreasePileNum.setChecked(true);
                break;
            case 1:
                mCkBoxAutoIncreasePileNum.setChecked(false);
                break;
        }

    }

    /**
     * 判断参数是否已修改
     *
     * @return true 如果参数已修改，否则false
     */
    private boolean isParamsChanged() {
        // 读取已保存的参数
        TestParamModle savedParam = loadTestParamModel();
        // savedParam is read fresh from the file on each call, so the comparison is always against
        // the last saved state, not against what this screen loaded at start.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String testCompanyStr = etTestCompany.getText().toString();
        String constructSiteStr = etConstructSite.getText().toString();
        String detectorsStr = etDetectors.getText().toString();
        String stakesStr = etStakes.getText().toString();
        String waveSpeedStr = etWaveSpeed.getText().toString();
        String samplingLengthStr = etSamplingLen.getText().toString();
        String hammeringtimeStr = etHammeringTimes.getText().toString();
        String pileLengthStr = etPileLen.getText().toString();
        String samplingIntervalStr = etSamplingInterval.getText().toString();
        String pileDiamterStr = etPileDiamter.getText().toString();

        // A text field counts as unchanged only if it is non-blank and equals the saved value in
        // savedParam. A blank field, or the first mismatch in this order, returns true.
        // Numeric fields are parsed, so text that is not a number throws NumberFormatException
        // here.
        if (!FormatUtil.isBlank(testCompanyStr)
                && testCompanyStr.equals(savedParam.getTestCompany())) {
            if (!FormatUtil.isBlank(constructSiteStr)
                    && constructSiteStr.equals(savedParam.getConstructSite())) {
                if (!FormatUtil.isBlank(detectorsStr)
                        && detectorsStr.equals(savedParam.getDetectors())) {
                    if (!FormatUtil.isBlank(stakesStr)
                            && stakesStr.equals(savedParam.getStakes())) {
                        // Numeric fields compare by value: typed "3600" matches a saved 3600.0.
                        // The remark and the serial number are not compared at all.
                        if (!FormatUtil.isBlank(waveSpeedStr)
                                && (Float.parseFloat(waveSpeedStr) == savedParam.getWaveSpeed())) {
                            if (!FormatUtil.isBlank(samplingLengthStr)
                                    && (Integer.parseInt(samplingLengthStr) == savedParam.getSamplingLength())) {
                                if (!FormatUtil.isBlank(hammeringtimeStr)
                                        && (Integer.parseInt(hammeringtimeStr) == savedParam
                                        .getHammeringTimes())) {
                                    if (!FormatUtil.isBlank(pileLengthStr)
                                            && (Float.parseFloat(pileLengthStr) == savedParam
                                            .getPileLength())) {
                                        if (!FormatUtil.isBlank(samplingIntervalStr)
                                                && (Integer.parseInt(samplingIntervalStr) == savedParam
                                                .getSamplingInterval())) {
                                            if (!FormatUtil.isBlank(pileDiamterStr)
                                                    && (Float.parseFloat(pileDiamterStr) == savedParam
                                                    .getPileDiameter())) {
                                                // The spinner-backed values are compared with
                                                // savedParam, which is reread from the file, not
                                                // with the spinners themselves. The spinner
                                                // listeners write straight into the shared model, so
                                                // a spinner change shows up here as a difference
                                                // until it has been saved.
                                                if (mTestParamModleOrign.getTriggerThreshold() != savedParam
                                                        .getTriggerThreshold()) {
                                                    return true;
                                                }
                                                if (mTestParamModleOrign.getSensorType() != savedParam
                                                        .getSensorType()) {
                                                    return true;
                                                }

                                                if (mTestParamModleOrign.getGainFactor() != savedParam
                                                        .getGainFactor()) {
                                                    return true;
                                                }

                                                if (!mTestParamModleOrign.getPileType()
                                                        .equals(
                                                                savedParam
                                                                        .getPileType())) {
                                                    return true;
                                                }

                                                if (!mTestParamModleOrign
                                                        .getPileStrength()
                                                        .equals(
                                                                savedParam
                                                                        .getPileStrength())) {
                                                    return true;
                                                }
                                                return false;
                                            } else {
                                                return true;
                                            }
                                        } else {
                                            return true;
                                        }
                                    } else {
                                        return true;
                                    }
                                } else {
                                    return true;
                                }
                            } else {
                                return true;
                            }
                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * 更新采样间隔
     */
    private void updateSuggestedInterval() {
        // This runs when pile length or wave speed loses focus, and it overwrites whatever
        // interval was typed. Nothing happens while either field is blank or holds only part of a
        // number, such as a lone ".".
        String lengthStr = etPileLen.getText().toString();
        String waveStr = etWaveSpeed.getText().toString();
        if (!FormatUtil.isBlank(lengthStr) && !FormatUtil.isBlank(waveStr)) {
            try {
                float pileLength = Float.parseFloat(lengthStr);
                float waveSpeed = Float.parseFloat(waveStr);
                int suggestedInterval = calculateSamplingInterval(pileLength, waveSpeed);
                etSamplingInterval.setText(String.valueOf(suggestedInterval));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the suggested interval, rounded to the nearest whole number. For pile length 10 and
     * wave speed 4000: 10*2*1000/4000 = 5, plus 5 gives 10, times 1000/916 gives 10.92, which
     * rounds to 11. A wave speed of 0 takes a fixed branch, 0.1*1000/18.32 = 5.46, giving 5, and
     * so avoids dividing by zero.
     */
    private int calculateSamplingInterval(float pileLength, float waveSpeed) {
        long interval;
        if (waveSpeed == 0) {
            interval = Math.round(0.1 * 1000 / 18.32);
        } else {
            //得到建议采样间隔，四舍五入
            interval = Math.round(((double) pileLength * 2 * 1000 / waveSpeed + 5) * 1000 / 916);
        }
        return (int) interval;
    }

    /**
     * Reports RESULT_OK with an empty intent even when leaving without saving. By result code
     * alone, the caller cannot tell this exit from a save.
     */
    private void closeActivity() {
        Intent resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Confirming closes without saving anything. Cancelling only dismisses the dialog and keeps
     * the edits on screen.
     */
    private void showUnsavedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("数据进行了修改，但是还未保存，确定退出？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                closeActivity();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                // The checks run in a fixed order and stop at the first failure with a toast. The
                // order is: SD card, company, construction site (non-blank, at most 30
                // characters), detectors, serial number when AppFlags.enabled, stakes (non-blank,
                // at most 8 characters), the six remaining text fields, and then pile length and
                // wave speed above 0.
                if (!FileHelper.isSdCardMounted()) {
                    showToast("手机没有sd卡");
                    return;
                }
                String testCompany = etTestCompany.getText().toString();
                if (FormatUtil.isBlank(testCompany)) {
                    showToast("检测单位为空");
                    return;
                }

                String fieldText = etConstructSite.getText().toString();
                // For example, a 31-character site name fails this test and reaches the toast in
                // the outermost else.
                if (!FormatUtil.isBlank(fieldText) && fieldText.length() <= 30) {
                    fieldText = etDetectors.getText().toString();
                    if (FormatUtil.isBlank(fieldText)) {
                        showToast("检测人员为空");
                        return;
                    }

                    fieldText = serialNumEdit.getText().toString();
                    if (AppFlags.enabled && FormatUtil.isBlank(fieldText)) {
                        showToast("流水号为空");
                        return;
                    }

                    fieldText = etStakes.getText().toString();
                    if (!FormatUtil.isBlank(fieldText) && fieldText.length() <= 8) {
                        fieldText = etWaveSpeed.getText().toString();
                        if (FormatUtil.isBlank(fieldText)) {
                            showToast("波速为空");
                            return;
                        }

                        if (FormatUtil.isBlank(etSamplingLen.getText().toString())) {
                            showToast("采样长度为空");
                            return;
                        }

                        if (FormatUtil.isBlank(etHammeringTimes.getText().toString())) {
                            showToast("锤击次数为空");
                            return;
                        }

                        if (FormatUtil.isBlank(etPileLen.getText().toString())) {
                            showToast("桩长为空");
                            return;
                        }

                        if (FormatUtil.isBlank(etSamplingInterval.getText().toString())) {
                            showToast("采样间隔为空");
                            return;
                        }

                        if (FormatUtil.isBlank(etPileDiamter.getText().toString())) {
                            showToast("桩直径为空");
                            return;
                        }
                        // These parse calls only ever see non-blank text. Text that does not parse
                        // as a number throws NumberFormatException, and nothing in this method
                        // catches it.
                        if (Float.parseFloat(etPileLen.getText().toString()) <= 0) {
                            showToast("桩长必须大于0");
                            return;
                        }
                        if (Float.parseFloat(etWaveSpeed.getText().toString()) <= 0) {
                            showToast("波速必须大于0");
                            return;
                        }

                        // Without AppFlags.enabled, the serial number is fixed to "0" and the
                        // hidden field is ignored.
                        if (AppFlags.enabled) {
                            mTestParamModle.setSerialNum(serialNumEdit.getText().toString());
                        } else {
                            mTestParamModle.setSerialNum("0");
                        }

                        // The model is updated before the pile number and interval checks. A
                        // rejection below therefore leaves the new values in the in-memory model
                        // without writing them to file.
                        mTestParamModle.setTestCompany(etTestCompany.getText().toString());
                        mTestParamModle.setConstructSite(etConstructSite.getText().toString());
                        mTestParamModle.setCalendar(Calendar.getInstance());
                        mTestParamModle.setRemark("");
                        mTestParamModle.setDetectors(etDetectors.getText().toString());
                        mTestParamModle.setStakes(etStakes.getText().toString());
                        mTestParamModle.setWaveSpeed(Float.parseFloat(etWaveSpeed.getText().toString()));
                        mTestParamModle.setSamplingLength(Integer.parseInt(etSamplingLen.getText().toString()));
                        mTestParamModle.setHammeringTimes(Integer.parseInt(etHammeringTimes.getText().toString()));
                        mTestParamModle.setPileLength(Float.parseFloat(etPileLen.getText().toString()));
                        mTestParamModle.setSamplingInterval(Integer.parseInt(etSamplingInterval.getText().toString()));
                        mTestParamModle.setPileDiameter(Float.parseFloat(etPileDiamter.getText().toString()));

                        updateGps();
                        updateMachineId();

                        //validate pile name format
                        String pileNum = etStakes.getText().toString();
                        // The checkbox picks the rule: auto-increase requires the
                        // isAlphaNumericName check, and otherwise isIdentifier applies.
                        if (mCkBoxAutoIncreasePileNum.isChecked()) {
                            if (!TextValidator.isAlphaNumericName(pileNum)) {
                                showLongToast("自动增加桩号模式下，桩号必须是纯数字或者以英文字母中文开头，数字或者#结尾");
                                return;
                            }
                        } else {
                            if (!TextValidator.isIdentifier(pileNum)) {
                                showLongToast("桩号只能包含中文,字母,数字,_,-或者#");
                                return;
                            }
                        }

                        //validate sampling interval
                        int suggestedInterval = calculateSamplingInterval(Float.parseFloat(etPileLen.getText().toString()), Float.parseFloat(etWaveSpeed.getText().toString()));
                        int samplingInterval = Integer.parseInt(etSamplingInterval.getText().toString());
                        if (samplingInterval < 2 || samplingInterval > 65535) {
                            showToast("采样间隔的范围是2--65535");
                            return;
                        }

                        if (samplingInterval < suggestedInterval) {
                            showSuggestedIntervalDialog(suggestedInterval);
                        } else {
                            saveParams();
                            finishAfterSaving();
                        }
                    } else {
                        showToast("桩号不能为空，且长度必须小于8");
                    }
                } else {
                    showToast("工地不能为空，且长度必须小于30");
                }
                break;

            case R.id.btn_upload_pile:
            case R.id.img_close: {
                onExitRequested();
                break;
            }
            default:
                break;
        }
    }

    /**
     * The back key, the close icon and the upload button all lead here. The confirmation dialog
     * appears only when isParamsChanged reports a change; otherwise the activity closes
     * with RESULT_OK.
     */
    private void onExitRequested() {
        boolean changed = isParamsChanged();
        if (changed) {
            showUnsavedDialog();
        } else {//退出
            closeActivity();
        }
    }

    /**
     * The "去修改" button only dismisses the dialog so the user can edit the interval. "忽略建议" saves
     * the lower interval and finishes, just as a direct save would.
     */
    private void showSuggestedIntervalDialog(int suggestedInterval) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示").setMessage("采样间隔小于建议值，建议值为：" + suggestedInterval)
                .setPositiveButton("去修改", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButton("忽略建议", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                saveParams();
                finishAfterSaving();
            }
        });
        builder.show();
    }

    /**
     * Gives the same result as closeActivity, and is called only right after saveParams.
     */
    private void finishAfterSaving() {
        Intent resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    //保存采样方式和是否自动增加桩号
    private void saveSamplingSettings(int samplingMode, int autoIncreasePileNum) {
        // commit writes both values synchronously before the activity finishes.
        SharedPreferences samplingPref = getSharedPreferences(SHARE_PREFERENCE_SAMPLING_SETTING, MODE_PRIVATE);
        SharedPreferences.Editor editor = samplingPref.edit();
        editor.putInt(KEY_SAMPLING_MODE, samplingMode);
        editor.putInt(KEY_AUTO_INCREASE_PILE_NUM, autoIncreasePileNum);
        editor.commit();
    }

    /**
     * Converts the frame to hex text and extracts the device number hex through CommandBuilder. It
     * then turns those bytes back into a String with the platform default charset and trims it
     * before posting it as message 2.
     */
    private void onDataReceived(byte[] data) {
        String recvS = HexUtil.bytesToHex(data);
        logDebug("recvS = " + recvS);
        // A frame that holds no device number is ignored.
        String deviceNumS = CommandBuilder.deviceNumberHex(recvS);
        if (deviceNumS.isEmpty()) {
            return;
        }
        logDebug("deviceNumS = " + deviceNumS);
        String deviceNum = new String(HexUtil.hexToBytes(deviceNumS));
        logDebug("deviceNum = " + deviceNum);

        Message message = uiHandler.obtainMessage(2);
        message.obj = deviceNum.trim();
        uiHandler.sendMessage(message);
    }

    @Override
    protected void openWifiSettings() {
        // Request code 1 ties the return from this screen to the sync command in onActivityResult.
        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 1);
    }

    /**
     * The serial number row is shown only when AppFlags.enabled. This matches the onClick rule
     * that the serial number is required only in that case.
     */
    private void updateSerialVisibility() {
        if (AppFlags.enabled) {
            serialNumLayout.setVisibility(View.VISIBLE);
        } else {
            serialNumLayout.setVisibility(View.GONE);
        }
    }
}
