/*
 * Drives a four-channel data-collection screen: it sends a fixed chain of commands to a measuring
 * device over a socket, turns each data reply into sample points, and draws them as per-channel
 * curves plus a composite curve built from the filtered channels. Device replies go straight to
 * onDeviceResponse, which uses commandState (the code of the last command sent) to step through
 * set parameters, allow sampling, query status, collect done and fetch data. Results are posted as
 * numbered messages to UiHandler, which updates the views and starts the next round. Three modes
 * share this chain: normal fills channels 1 to 4 in turn, superimposed averages repeated samples
 * into channel 1, and single fills the selected tab. Each channel keeps parsed, drawn and filtered
 * lists, and channels are peak-aligned to a reference channel. Saving and uploading both go
 * through prepareAnalysisData, which recomputes the composite and lets the composite message write
 * the file.
 */
package com.example.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.domain.AnalysisMode;
import com.example.domain.SamplingPoint;
import com.example.domain.TestParamModle;
import com.example.lowstraintestingdemo.R;
import com.example.services.AlarmService;
import com.example.util.CommandBuilder;
import com.example.util.FileHelper;
import com.example.util.FormatUtil;
import com.example.util.HexUtil;
import com.example.util.Logger;
import com.example.util.NetworkUtil;
import com.example.util.SequenceId;
import com.example.util.TextValidator;
import com.example.util.ThreadPoolHelper;
import com.example.util.WifiHelper;
import com.example.view.customView.BatteryView;
import com.example.view.customView.SamplingCureView;

import app.network.NetworkReceiver;
import app.upload.gd.UploadHelper;
import net.valroza.ClientListener;
import net.valroza.SocketClient;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 数据采集页面:负责采集数据,显示采集曲线,保存测试数据,上传测试数据
 */
public class CollectDataActivity extends BaseSamplingActivity implements View.OnClickListener {
    private LinearLayout layoutTab1;//tab布局
    private LinearLayout layoutTab2;
    private LinearLayout layoutTab3;
    private LinearLayout layoutTab4;
    private LinearLayout layoutBig;
    private Button buttonTab1;//tab按钮
    private Button buttonTab2;
    private Button buttonTab3;
    private Button buttonTab4;
    private BatteryView batteryView;//电量显示
    private TextView batteryText;
    private ImageView wifiIcon;//表示当前wifi是否连接
    private TextView pileNumText;//桩号
    private Button buttonSetPileNum;//设置桩号
    private Button buttonSampling;//开始采集
    private Button buttonSave;//保存采样数据
    private Button buttonAnalysisCurve;//曲线分析
    private Button buttonDeleteWave;//删除该波形
    private Button settingButton;//设置测试参数
    private Button buttonSuperimposed;//叠加采集
    private Button buttonSingleSampling;//单次采集
    private Button buttonUploadPile;
    private Button buttonUpload;//上传：测试数据上传到监管平台
    private ImageView imageClose;//关闭此界面
    private RelativeLayout layoutRelative1;//测线布局1,...,4
    private RelativeLayout layoutRelative2;
    private RelativeLayout layoutRelative3;
    private RelativeLayout layoutRelative4;
    private SamplingCureView cureView1;//绘图工具1,...4
    private SamplingCureView cureView2;
    private SamplingCureView cureView3;
    private SamplingCureView cureView4;
    private SamplingCureView cureViewBig;
    private TextView statusText;//显示采样时的采集状态
    private LinearLayout layoutComposite;//复合采样
    private LinearLayout layoutPileNum;//桩号
    protected TextView titleText;
    /**
     * Loaded from the latest saved parameters. It is null when none exist; then initTestParams
     * shows a dialog and initDevice stops before creating the socket, the lists and the timer.
     */
    private TestParamModle testParams;
    /**
     * Holds the four raw channel lists, the composite and the low-pass value that FileHelper saves
     * or loads. prepareAnalysisData replaces it with a new instance before every save or upload.
     */
    protected AnalysisMode analysisMode;
    /**
     * Base name without extension. It is used for saving and for the .ptd path handed to
     * AnalysisActivity, and setFileName also shows it in the title.
     */
    private String currentFileName;//当前采集文件名
    /**
     * Parsed device values per channel. These lists, not the drawn ones, are the ones
     * prepareAnalysisData puts into analysisMode for saving.
     */
    protected List<SamplingPoint> samplingPoints1;//采集的原始数据1,...,4
    protected List<SamplingPoint> samplingPoints2;
    protected List<SamplingPoint> samplingPoints3;
    protected List<SamplingPoint> samplingPoints4;

    /**
     * Only these lists feed computeComposite; the drawn lists are never part of the composite.
     */
    private List<SamplingPoint> filteredPoints1;//采集的去噪数据1,...,4
    private List<SamplingPoint> filteredPoints2;
    private List<SamplingPoint> filteredPoints3;
    private List<SamplingPoint> filteredPoints4;
    /**
     * Shown in the four small views. Channels 2 to 4 are peak-aligned to channel 1's list, and in
     * superimposed mode channel 1's list holds the running average.
     */
    private List<SamplingPoint> curvePoints1;//绘图数据1,...,4
    private List<SamplingPoint> curvePoints2;
    private List<SamplingPoint> curvePoints3;
    private List<SamplingPoint> curvePoints4;
    /**
     * Output of computeComposite. It is drawn in cureViewBig, and it is stored into analysisMode
     * when a save is pending.
     */
    private List<SamplingPoint> compositePoints;//合成波形
    private SocketClient socketClient;
    private AlertDialog lowBatteryDialog;
    /**
     * Supplies the command strings and checks the status bytes of replies; it exists only once
     * parameters exist.
     */
    private CommandBuilder protocolCodec;
    /**
     * Runs the periodic battery request and is cancelled in onDestroy.
     */
    private Timer scheduleTimer;

    //每隔30*6s的时间获取一次电量
    //电量低于10%的时候报警
    private int lowBatteryWarnings = 0;//电量报警次数
    /**
     * Handler case 2 also sets it to the round just drawn; delete and single sampling act on this
     * channel.
     */
    private int currentTabIndex = 1;//当前绘图1在tab1窗口,tab2窗口,tab3窗口,tab4窗口
    private volatile boolean isSamplingFlag = false;//正在采集就没必要重复采集(连续采集数据)

    private boolean isSuperimposingFlag = false;//叠加采集
    private volatile boolean isDataSaved = true;//采样数据是否已保存
    protected boolean pendingSave = false;//计算出复合数据后是否需要保存

    private SampleMode sampleMode = SampleMode.NORMAL;//数据采集模式【正常的采集,叠加采集,和单次采集】
    private int sampleRound = 0;//采集轮数
    /**
     * Values: 1 set parameters, 2 allow sampling, 3 status query, 4 collect done, 5 fetch data, 6
     * battery. The start value -1 matches no case, so replies before the first command are
     * ignored.
     */
    private volatile int commandState = -1;//发送指令的状态,根据不同的返回结果进行不同的处理
    private int nextAction;//采集结束后的操作(0:停止采样,1:继续采样)
    private int pileNumMode;//桩号自动增加模式(0:自动增加)
    private SequenceId pileNumCounter;//序列增长器对象
    private int lowPassValue;//低通滤波得到的值
    /**
     * Reaches the activity through a SoftReference; once that reference is cleared, handleMessage
     * drops every message.
     */
    private UiHandler uiHandler = new UiHandler(new SoftReference<>(this));

    /**
     * 处理原始数据,得到绘图数据或去噪数据
     *
     * @param channel 1,2,3,4测线
     * @param raw     true表示原始数据,false表示去噪数据
     */
    private void processOriginalData(List<SamplingPoint> rawData, List<SamplingPoint> outputPoints, List<SamplingPoint> referencePoints, int channel, boolean raw) {
        logDebug("handleOriginalData().................");
        // An empty channel returns at once and leaves outputPoints as it was.
        if (rawData.size() == 0) {
            return;
        }
        copyPoints(rawData, outputPoints);
        applyFilter(outputPoints, raw);
        // Channel 1 is the reference itself, so callers pass null for it. Channels 2 to 4 are
        // peak-aligned and resized to referencePoints, which must already have been processed; an
        // empty reference leaves them unaligned.
        if (channel > 1) {
            alignToReference(referencePoints, outputPoints);
        }
    }

    private void processChannelData(String rawData, List<SamplingPoint> sourcePoints, List<SamplingPoint> outputPoints, boolean raw) {
        // Single sampling parses the hex reply into sourcePoints and builds one processed list.
        // Unlike processOriginalData it does not align; drawOfflineCurve does that afterwards.
        parseCurvePoints(rawData, sourcePoints);
        copyPoints(sourcePoints, outputPoints);
        applyFilter(outputPoints, raw);
    }

    //以参考曲线为准对齐新曲线:峰值移到参考曲线的峰值位置,点数补齐或截断到参考曲线的点数
    private void alignToReference(List<SamplingPoint> reference, List<SamplingPoint> newPoints) {
        // An empty reference (no other channel has data yet) or an empty new curve is left as it
        // is.
        if (reference.isEmpty() || newPoints.isEmpty()) {
            return;
        }
        // The peak is the point Collections.max picks (largest |realY|). The new curve is shifted
        // so that its peak lands on the reference's peak index; points shifted in at either end
        // repeat the edge value. The result has the reference's length, so the averaging loops
        // and computeComposite read both lists at the same indexes, and realX is the index again.
        int shift = reference.indexOf(Collections.max(reference)) - newPoints.indexOf(Collections.max(newPoints));
        // The points are kept aside because newPoints is cleared and refilled in place, so every
        // holder of that list sees the aligned result.
        List<SamplingPoint> source = new ArrayList<>(newPoints);
        newPoints.clear();
        for (int i = 0; i < reference.size(); i++) {
            // Example: reference peak at index 5 and new peak at index 3 give shift 2. Output
            // index 0 reads source index 0 (clamped from -2), index 5 reads index 3, and indexes
            // past the source end repeat its last point.
            int j = Math.max(0, Math.min(source.size() - 1, i - shift));
            newPoints.add(new SamplingPoint(i, source.get(j).getRealY()));
        }
    }

    //选择通道
    private void selectChannel(int channel) {
        // The index is stored before the range check, so a channel outside 1 to 4 leaves every tab
        // unhighlighted but still changes currentTabIndex.
        currentTabIndex = channel;
        // All four tabs are reset first, so only the chosen one keeps the highlighted background.
        resetTabBackgrounds();
        Button targetButton;
        switch (channel) {
            case 1:
                targetButton = buttonTab1;
                break;
            case 2:
                targetButton = buttonTab2;
                break;
            case 3:
                targetButton = buttonTab3;
                break;
            case 4:
                targetButton = buttonTab4;
                break;
            default:
                return;
        }
        targetButton.setBackgroundResource(R.drawable.textsharp_bg);
    }

    //绑定点击监听器
    private void bindClickListeners() {
        // Every view routes to onClick, which dispatches on the view id. Each tab layout and its
        // button share one case there.
        layoutTab1.setOnClickListener(this);
        layoutTab2.setOnClickListener(this);
        layoutTab3.setOnClickListener(this);
        layoutTab4.setOnClickListener(this);
        buttonTab1.setOnClickListener(this);
        buttonTab2.setOnClickListener(this);
        buttonTab3.setOnClickListener(this);
        buttonTab4.setOnClickListener(this);
        buttonSetPileNum.setOnClickListener(this);
        buttonSampling.setOnClickListener(this);
        buttonSave.setOnClickListener(this);
        buttonAnalysisCurve.setOnClickListener(this);
        buttonDeleteWave.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        buttonSuperimposed.setOnClickListener(this);
        buttonSingleSampling.setOnClickListener(this);
        buttonUploadPile.setOnClickListener(this);
        buttonUpload.setOnClickListener(this);
        imageClose.setOnClickListener(this);
    }

    /**
     * 显示设置桩号dialog
     */
    private void showSetPileNumDialog() {
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View cv = LayoutInflater.from(this).inflate(R.layout.dialog_set_pile_num, null);
        final EditText et = (EditText) cv.findViewById(R.id.edit_pile_num);
        Button confirmButton = (Button) cv.findViewById(R.id.btn_confirm);
        Button cancelButton = (Button) cv.findViewById(R.id.btn_cancel);
        d.setContentView(cv);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank entry, or one that fails TextValidator.isIdentifier, keeps the dialog
                // open with a toast; only a valid number is applied and closes it.
                String num = et.getText().toString();
                if (FormatUtil.isBlank(num)) {
                    showToast("桩号为空");
                } else if (!TextValidator.isIdentifier(num)) {
                    showLongToast("桩号只能包含中文,字母,数字,_,-或者#");
                } else {
                    // Applying the number saves the parameters and switches the screen to that
                    // pile's newest data.
                    saveWithPileNum(num);
                    d.dismiss();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }

    private void showLowBatteryDialog() {
        // The one dialog built in createLowBatteryDialog is reused; the isShowing check keeps
        // repeated low readings from showing it twice.
        if (!lowBatteryDialog.isShowing()) {
            lowBatteryDialog.show();
        }
    }

    /**
     * 提示先设置采样参数(dialog)
     */
    private void showSetParamsFirstDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("提示").setMessage("请先设置采样参数！！！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        openTestParamActivity();
                        finish();
                    }
                }
        );
        // Not cancelable, so the button is the only way out; it opens the parameter screen and
        // finishes this one.
        b.setCancelable(false);
        b.show();
    }

    //把文件另存为dialog
    private void showSaveAsDialog() {
        Dialog mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View mView = LayoutInflater.from(this).inflate(R.layout.dialog_save_as, null);
        final EditText editText = (EditText) mView.findViewById(R.id.edit_file_name);
        Button confirm = (Button) mView.findViewById(R.id.btn_confirm);
        Button cancel = (Button) mView.findViewById(R.id.btn_cancel);
        // Number-only input, prefilled with the current pile number and two dashes, with the
        // cursor placed after them.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setText(testParams.getStakes() + "--");
        editText.setSelection(editText.getText().toString().length());
        mDialog.setContentView(mView);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fileName = editText.getText().toString();
                if (FormatUtil.isBlank(fileName)) {
                    showToast("文件名为空");
                } else if (FileHelper.hasDataFile(testParams.getConstructSite(), fileName)) {
                    showToast("该文件已经存在了...");
                } else {
                    // The parameters get a fresh time, machine id and GPS and are saved
                    // asynchronously. The data file is then written under the new name once
                    // prepareAnalysisData leads to the composite message.
                    fillTestParams();
                    FileHelper.saveParamsAsync(testParams, uiHandler);
                    setFileName(fileName);
                    prepareAnalysisData();
                    mDialog.dismiss();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }

    private void showCurveViews() {
        cureView1.setVisibility(View.VISIBLE);
        cureView2.setVisibility(View.VISIBLE);
        cureView3.setVisibility(View.VISIBLE);
        cureView4.setVisibility(View.VISIBLE);
    }

    private void restartSampling() {
        // The reset clears all channels and sets the sampling flag, so onDeviceResponse accepts
        // the set-parameter reply that follows.
        resetForNewSampling();
        sendSetParamCommand();
    }

    private void openTestParamActivity() {
        Intent intent = new Intent(this, TestParamActivity.class);
        startActivityForResult(intent, 1);
    }


    private void fillTestParams() {
        // When the preferences are unset, the machine id defaults to 000000 and the GPS to 0,0.
        testParams.setCalendar(Calendar.getInstance());
        testParams.setMachineId(readMachineId());
        testParams.setGps(readGps());
    }

    //上传测试数据到监管平台
    private void startUpload() {
        // prepareAnalysisData sets pendingSave, so the composite message also writes the data file
        // while UploadHelper sends testParams and analysisMode.
        prepareAnalysisData();
        UploadHelper uploadHelper = new UploadHelper();
        uploadHelper.startUpload(CollectDataActivity.this, testParams, analysisMode, uiHandler);
    }


    private void autoIncrementPileNum() {
        // Runs after each successful save (handler case 9). In auto mode the counter advances, and
        // the new number is shown and stored in the saved parameters, so the next save goes to a
        // new file. In manual mode nothing changes.
        if (pileNumMode == 0) {
            pileNumCounter.increment();
            setPileNumText(pileNumCounter.format());
            testParams.setStakes(pileNumCounter.format());
            testParams.setCalendar(Calendar.getInstance());
            FileHelper.saveParamsAsync(testParams, uiHandler);
        }
    }

    private void stopSamplingUi() {
        // The flag is cleared first, so onDeviceResponse ignores any late data reply. The
        // collect-done command then sets commandState to 4.
        setSampling(false);
        hideAllChannelLayers();
        showCurveViews();
        sendCollectDoneCommand();
    }

    private boolean isBusy() {
        // Sampling is checked first. Superimposing also sets the sampling flag, so during
        // superimposition the sampling toast is the one shown.
        if (isSampling()) {
            showToast("请先取消采样");
            return true;
        } else if (isSuperimposing()) {
            showToast("请先取消叠加");
            return true;
        }
        return false;
    }

    private boolean isSampling() {
        return isSamplingFlag;
    }

    private boolean isSuperimposing() {
        return isSuperimposingFlag;
    }

    /**
     * Synchronized with setDataSaved because confirmExit polls the flag from a pool thread while
     * the UI thread sets it.
     */
    private synchronized boolean isDataSaved() {
        return isDataSaved;
    }

    //点击返回键的时候:当数据保存了直接退出,如果数据没保存就提示; 点击是的时候保存数据,保存数据结束之后退出
    //点击否的时候不保存直接退出
    private void confirmExit() {
        if (!isDataSaved()) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle("提示");
            b.setMessage("数据未保存,是否保存数据？");
            b.setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // While sampling runs nothing is saved (isBusy shows why), so the screen stays.
                    if (isBusy()) {
                        return;
                    }
                    saveSamplingData();
                    // A pool thread polls every 50 ms until handler case 9 marks the data saved.
                    // It then posts message 19, so finish runs on the handler's thread.
                    ThreadPoolHelper.executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            while (!isDataSaved()) {
                                try {
                                    Thread.sleep(50);
                                    logDebug("mIsSamplingDataSaved = " + isDataSaved());
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            uiHandler.sendEmptyMessage(19);
                        }
                    });
                }
            });
            b.setNegativeButton("否", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The flag is set to saved before finishing, which drops the unsaved data
                    // without asking again.
                    setDataSaved(true);
                    finish();
                }
            });
            b.show();
        } else {
            finish();
        }
        logDebug("弹出对话框之后.....");
    }

    private void scheduleBatteryCheck() {
        // The first request comes after 180000 ms (three minutes) and then every three minutes.
        // The timer thread only posts, so the command itself is sent from uiHandler's thread.
        scheduleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The battery request is skipped while sampling because it overwrites commandState
                // with 6, which would break the sampling command chain. Both run on the main
                // thread, where sampling starts, so a start cannot fall between them.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isSampling()) {
                            sendGetBatteryCommand();
                        }
                    }
                });
            }
        }, 180000L, 180000L);
    }

    private void loadTestParams() {
        testParams = FileHelper.readLatestParam();
    }

    private void startAlarmService() {
        // Starts the alarm, shows the dialog and counts the warning. hasRepeatedBatteryWarning is
        // true once the count exceeds 1, so at most two alarms start: readings 8 and 7 each start
        // one, and a third reading of 6 does not, until onDestroy resets the count.
        Intent s = new Intent(this, AlarmService.class);
        s.putExtra("KEY_INTENT", 1);
        startService(s);
        showLowBatteryDialog();
        lowBatteryWarnings = lowBatteryWarnings + 1;
    }

    //删除当前波形,删除后数据需要重新保存
    private void confirmDeleteWave() {
        if (isBusy()) {
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("提示");
        b.setMessage("确定要删除吗？");
        b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only the selected tab's raw, filtered and drawn lists are cleared. The big view
                // is cleared too, then computeCompositeCurve rebuilds it from the remaining
                // channels through message 11.
                switch (currentTabIndex) {
                    case 1:
                        samplingPoints1.clear();
                        filteredPoints1.clear();
                        curvePoints1.clear();
                        cureView1.clearPoints();
                        cureViewBig.clearPoints();
                        break;
                    case 2:
                        samplingPoints2.clear();
                        filteredPoints2.clear();
                        curvePoints2.clear();
                        cureView2.clearPoints();
                        cureViewBig.clearPoints();
                        break;
                    case 3:
                        samplingPoints3.clear();
                        filteredPoints3.clear();
                        curvePoints3.clear();
                        cureView3.clearPoints();
                        cureViewBig.clearPoints();
                        break;
                    case 4:
                        samplingPoints4.clear();
                        filteredPoints4.clear();
                        curvePoints4.clear();
                        cureView4.clearPoints();
                        cureViewBig.clearPoints();
                        break;
                }
                // Marked unsaved, so exiting, analysis and settings ask for a save first.
                setDataSaved(false);
                computeCompositeCurve();
            }
        });
        b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        b.show();
    }

    //开始采样或者点击取消采样
    private void toggleSampling() {
        // The button label is the state: its text decides between starting and cancelling.
        if ("开始采样".equals(buttonSampling.getText())) {
            if (isSuperimposing()) {
                showToast("请先取消叠加");
                return;
            }
            // Normal mode fills channels 1 to 4 in order, and restartSampling clears every channel
            // before sending the first command.
            sampleMode = SampleMode.NORMAL;
            restartSampling();
            buttonSampling.setText("取消采样");
        } else {
            // Cancelling sends collect done to the device and clears the sampling flag, so later
            // replies are ignored.
            stopSamplingUi();
            buttonSampling.setText("开始采样");
        }
    }

    private void drawSamplingChart(AnalysisMode analysisMode) {
        logDebug("drawSamplingChar(AnalysisMode analysisMode)............");
        // The four raw lists are taken from the loaded analysisMode, and both processed sets are
        // rebuilt from them.
        samplingPoints1 = analysisMode.getmPointsOne();

        samplingPoints2 = analysisMode.getmPointsTwo();

        samplingPoints3 = analysisMode.getmPointsThree();

        samplingPoints4 = analysisMode.getmPointsFour();

        // Channel 1 goes first in both passes because channels 2 to 4 align to its drawn and
        // filtered lists. If channel 1 is empty, the others keep their own length.
        processOriginalData(samplingPoints1, curvePoints1, null, 1, true);
        processOriginalData(samplingPoints2, curvePoints2, curvePoints1, 2, true);
        processOriginalData(samplingPoints3, curvePoints3, curvePoints1, 3, true);
        processOriginalData(samplingPoints4, curvePoints4, curvePoints1, 4, true);

        processOriginalData(samplingPoints1, filteredPoints1, null, 1, false);
        processOriginalData(samplingPoints2, filteredPoints2, filteredPoints1, 2, false);
        processOriginalData(samplingPoints3, filteredPoints3, filteredPoints1, 3, false);
        processOriginalData(samplingPoints4, filteredPoints4, filteredPoints1, 4, false);

        cureView1.post(new Runnable() {//等view创建完成后再设置绘图数据
            @Override
            public void run() {
                cureView1.setmPoints(curvePoints1);
            }
        });

        cureView2.post(new Runnable() {
            @Override
            public void run() {
                cureView2.setmPoints(curvePoints2);
            }
        });

        cureView3.post(new Runnable() {
            @Override
            public void run() {
                cureView3.setmPoints(curvePoints3);
            }
        });

        cureView4.post(new Runnable() {
            @Override
            public void run() {
                cureView4.setmPoints(curvePoints4);
            }
        });
        // Builds the composite from the filtered lists and posts message 11 to draw it; the data
        // is saved there only if pendingSave was set.
        computeCompositeCurve();

        selectChannel(1);
    }

    //把十六进制数据解析成采样点
    private void parseCurvePoints(String rawData, List<SamplingPoint> outputPoints) {
        // Clearing first makes each reply replace the channel's points instead of adding to them.
        outputPoints.clear();
        String data = null;
        String temp = null;
        // The first 12 hex characters (6 bytes) are skipped. Each following 8 characters (4 bytes)
        // form one point, and the running index becomes realX, so a reply of 12 + 8n characters
        // gives n points.
        for (int i = 12, index = 0; i < rawData.length(); i += 8, index++) {
            data = rawData.substring(i, i + 8);
            // The four byte pairs are taken in reverse order, so the byte received last comes
            // first before conversion.
            temp = data.substring(6, 8) + data.substring(4, 6) + data.substring(2, 4) + data.substring(0, 2);
            int point = HexUtil.bytesToInt(HexUtil.hexToBytes(temp));
            // The value is treated as 24-bit two's complement. When bit 23 is set, subtracting
            // 2^24 makes it negative; for example 0xFFFFFE (16777214) becomes -2.
            if ((point & 0x800000) == 0x800000) {
                point = point - 0x1000000;//24位补码转为负数
            }
            SamplingPoint samplingPoint = new SamplingPoint();
            samplingPoint.setRealX(index);
            samplingPoint.setRealY(point);
            outputPoints.add(samplingPoint);
        }

    }

    //隐藏该测线的采集提示,解析并显示该测线的曲线
    private void showCurveChannel(RelativeLayout channelRelative, SamplingCureView curveView, String rawData, List<SamplingPoint> sourcePoints, List<SamplingPoint> curvePoints, List<SamplingPoint> filteredPoints, List<SamplingPoint> compositePoints, int channel, boolean raw) {
        channelRelative.setVisibility(View.GONE);
        curveView.setVisibility(View.VISIBLE);
        // With raw false the existing sourcePoints are reprocessed without parsing;
        // updateSampleCurve always passes true.
        if (raw) {
            parseCurvePoints(rawData, sourcePoints);
        }
        // Both the drawn and the filtered list are built from the same parsed points. For channels
        // 2 to 4 both are aligned to compositePoints, which updateSampleCurve passes as channel
        // 1's drawn list.
        processOriginalData(sourcePoints, curvePoints, compositePoints, channel, true);
        processOriginalData(sourcePoints, filteredPoints, compositePoints, channel, false);
        curveView.setmPoints(curvePoints);
        selectChannel(channel);
    }

    private void applyFilter(List<SamplingPoint> outputPoints, boolean raw) {
        // Drawn lists use raw true and filtered lists raw false. Both go through processPoints
        // with the same 2000 argument and the current parameters.
        processPoints(outputPoints, raw, 2000, testParams);
    }

    private void setSampling(boolean sampling) {
        isSamplingFlag = sampling;
    }


    //根据当前的指令状态处理仪器返回的数据
    private void onDeviceResponse(byte[] data) {
        // Outside sampling only a battery reply (state 6) is handled; anything else, including
        // late data, is dropped.
        if (!isSampling()) {
            if (commandState == 6) {
                handleBatteryResponse(data);
            }
            return;
        }

        // Each case checks the reply against its own command. If the check passes, it sends the
        // next command, which advances commandState; a failing reply is ignored, except in state
        // 3.
        switch (commandState) {
            case 1://设置参数
                if (!protocolCodec.isStatusFfFourth(data)) {
                    return;
                }
                sendLogMessage("仪器返回设置测试参数指令成功");
                sendAllowSampleCommand();
                sendLogMessage("向仪器发送允许采样指令");
                break;
            case 2://允许采样
                if (!protocolCodec.isStatusFfThird(data)) {
                    return;
                }

                sendLogMessage("仪器返回允许采样指令成功");
                sendGetStatusCommand();
                sendLogMessage("向仪器发送获取采集状态指令");
                break;
            case 3://获取采集状态
                // An invalid status reply blocks this thread for 100 ms and resends the query, so
                // state 3 repeats until a valid reply arrives.
                if (!protocolCodec.isValid(data)) {
                    sendLogMessage("仪器返回采集状态指令失败");
                    sleep(100);
                    sendGetStatusCommand();
                    sendLogMessage("向仪器发送获取采集状态指令");
                    return;
                }
                sendLogMessage("仪器返回采集状态指令成功");
                sendCollectDoneCommand();
                sendLogMessage("向仪器发送采集完成指令");
                break;
            case 4://采集完成
                if (!protocolCodec.isStatusFfFirst(data)) {
                    return;
                }
                sendLogMessage("仪器返回采集完成指令成功");
                sendGetSampleDataCommand();
                sendLogMessage("向仪器发送获取采集数据的指令");
                break;
            case 5://获取采集数据
                if (protocolCodec.isStatusFfSecond(data)) {
                    sendLogMessage("仪器返回采集数据成功");
                    Message msg;
                    // Normal mode counts rounds here. A fifth or later reply in one run returns
                    // without posting, and handler case 2 reads sampleRound to pick the channel.
                    if (sampleMode == SampleMode.NORMAL) {
                        if (++sampleRound > 4) {
                            return;
                        }
                        msg = uiHandler.obtainMessage(2);

                    } else if (sampleMode == SampleMode.SUPERIMPOSED) {
                        // Once superimposing is cancelled, data replies are no longer posted.
                        if (!isSuperimposing()) {
                            return;
                        }
                        msg = uiHandler.obtainMessage(3);
                    } else if (sampleMode == SampleMode.SINGLE) {
                        msg = uiHandler.obtainMessage(4);
                    } else {
                        break;
                    }
                    // The reply travels as a hex string, which parseCurvePoints reads on the
                    // handler side.
                    msg.obj = HexUtil.bytesToHex(data);
                    uiHandler.sendMessage(msg);

                }
                break;
            default:
                break;

        }
    }

    /**
     * Blocks the calling thread. An interrupt only prints the trace and ends the wait early.
     */
    private void sleep(long mills) {
        try {
            Thread.sleep(mills);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    //设置桩号
    private void onSetPileNumClicked() {
        showSetPileNumDialog();

    }

    private void applyLowPass(List<SamplingPoint> samplingPoints) {
        logDebug("lowPass().......................");
        // The result is kept in lowPassValue; computeCompositeCurve then copies it into
        // analysisMode.
        lowPassValue = lowPassAuto(samplingPoints, testParams.getSamplingInterval(), testParams);
    }

    private synchronized void setDataSaved(boolean saved) {
        isDataSaved = saved;
    }

    private void handleBatteryResponse(byte[] data) {
        String batteryStr = HexUtil.bytesToHex(data);
        logDebug("batteryStr = " + batteryStr);
        // Only a 7-byte reply counts. Any other length posts message 25, whose handler asks for
        // the battery again at once.
        if (data.length != 7) {
            uiHandler.sendEmptyMessage(25);
            return;
        }
        // The level is the last byte, read as a signed Java byte, and it is sent as arg1 of
        // message 24.
        int electricity = data[6];
        Message msg = uiHandler.obtainMessage();
        msg.arg1 = electricity;
        msg.what = 24;
        uiHandler.sendMessage(msg);
    }

    //单次采集
    private void startSingleSampling() {
        if (isBusy()) {
            return;
        }
        // Single mode fills only the selected tab. Its waiting layer replaces the curve until the
        // reply arrives, and the set-parameter command starts the same chain that normal sampling
        // uses.
        sampleMode = SampleMode.SINGLE;
        setSampling(true);
        hideAllChannelLayers();
        switch (currentTabIndex) {
            case 1:
                layoutRelative1.setVisibility(View.VISIBLE);
                cureView1.setVisibility(View.GONE);
                break;
            case 2:
                layoutRelative2.setVisibility(View.VISIBLE);
                cureView2.setVisibility(View.GONE);
                break;
            case 3:
                layoutRelative3.setVisibility(View.VISIBLE);
                cureView3.setVisibility(View.GONE);
                break;
            case 4:
                layoutRelative4.setVisibility(View.VISIBLE);
                cureView4.setVisibility(View.GONE);
                break;
        }
        sendSetParamCommand();
    }

    private void setSuperimposing(boolean isSuperimposing) {
        isSuperimposingFlag = isSuperimposing;
    }

    //点击叠加采集和点击取消叠加的时候分别处理,并向仪器发送指令
    private void toggleSuperimposed() {
        String currentText = buttonSuperimposed.getText().toString();
        if ("叠加采样".equals(currentText)) {
            if (isSampling()) {
                showToast("请先取消采样");
                return;
            }
            // The flag is set before the chain starts, because onDeviceResponse drops a
            // superimposed data reply while the flag is off.
            setSuperimposing(true);
            sampleMode = SampleMode.SUPERIMPOSED;
            // Collect done is sent first. restartSampling then clears all channels and sends set
            // parameters, so averaging starts from an empty channel 1.
            stopSamplingUi();
            restartSampling();
            buttonSuperimposed.setText("取消叠加");
        } else {
            // Clearing both the flag and the sampling state ends the loop: handler case 3 only
            // resends while superimposing, and onDeviceResponse drops replies once sampling is
            // off.
            setSuperimposing(false);
            sampleMode = SampleMode.NORMAL;
            stopSamplingUi();
            buttonSuperimposed.setText("叠加采样");
        }
    }

    //设置文件名
    private void setFileName(String path) {
        currentFileName = path;
        setTitleText(path);
    }

    //点击上传的时候需要检测网络连接情况
    private void onUploadClicked() {
        // With no network a dialog is shown and nothing is saved or sent.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            showNoInternetDialog();
        } else {
            startUpload();
        }
    }

    private void hideAllChannelLayers() {
        layoutRelative1.setVisibility(View.GONE);
        layoutRelative2.setVisibility(View.GONE);
        layoutRelative3.setVisibility(View.GONE);
        layoutRelative4.setVisibility(View.GONE);
    }

    private void updateSampleCurve(String rawData) {
        RelativeLayout channelLayout;
        SamplingCureView curveView;
        List<SamplingPoint> targetSource;
        List<SamplingPoint> rawTarget;
        List<SamplingPoint> filteredTarget;
        List<SamplingPoint> baseCurve;
        int channelIndex;
        // sampleRound (1 to 4) picks the channel. Channel 1 is drawn unaligned. Channels 2 to 4
        // pass curvePoints1 as reference, so their drawn and filtered lists both take channel 1's
        // peak position and length.
        switch (sampleRound) {
            case 1:
                channelLayout = layoutRelative1;
                curveView = cureView1;
                targetSource = samplingPoints1;
                rawTarget = curvePoints1;
                filteredTarget = filteredPoints1;
                baseCurve = targetSource;
                channelIndex = 1;
                break;
            case 2:
                channelLayout = layoutRelative2;
                curveView = cureView2;
                targetSource = samplingPoints2;
                rawTarget = curvePoints2;
                filteredTarget = filteredPoints2;
                baseCurve = curvePoints1;
                channelIndex = 2;
                break;
            case 3:
                channelLayout = layoutRelative3;
                curveView = cureView3;
                targetSource = samplingPoints3;
                rawTarget = curvePoints3;
                filteredTarget = filteredPoints3;
                baseCurve = curvePoints1;
                channelIndex = 3;
                break;
            case 4:
                channelLayout = layoutRelative4;
                curveView = cureView4;
                targetSource = samplingPoints4;
                rawTarget = curvePoints4;
                filteredTarget = filteredPoints4;
                baseCurve = curvePoints1;
                channelIndex = 4;
                break;
            // sampleRound 0 or above 4 draws nothing.
            default:
                return;
        }
        showCurveChannel(channelLayout, curveView, rawData, targetSource, rawTarget, filteredTarget, baseCurve, channelIndex, true);
    }


    private void initDevice() {
        // Without saved parameters only the dialog is shown and every field set below stays null;
        // onDestroy checks the socket and the timer, and refreshSettings checks testParams.
        if (!initTestParams()) {
            return;
        }
        protocolCodec = new CommandBuilder();
        socketClient = new SocketClient();
        // Listener callbacks become handler messages (1 for connected, 17 for stopped). Data is
        // the exception: it goes straight to onDeviceResponse.
        socketClient.setListener(new ClientListener() {
            @Override
            public void onConnected() {
                uiHandler.sendEmptyMessage(1);
            }

            @Override
            public void onData(byte[] data) {
                onDeviceResponse(data);
            }

            @Override
            public void onClosed() {

            }

            @Override
            public void onStopped() {
                uiHandler.sendEmptyMessage(17);
            }
        });
        logDebug("init()");

        samplingPoints1 = new ArrayList<>();
        samplingPoints2 = new ArrayList<>();
        samplingPoints3 = new ArrayList<>();
        samplingPoints4 = new ArrayList<>();

        filteredPoints1 = new ArrayList<>();
        filteredPoints2 = new ArrayList<>();
        filteredPoints3 = new ArrayList<>();
        filteredPoints4 = new ArrayList<>();
        curvePoints1 = new ArrayList<>();
        curvePoints2 = new ArrayList<>();
        curvePoints3 = new ArrayList<>();
        curvePoints4 = new ArrayList<>();
        compositePoints = new ArrayList<>();
        analysisMode = new AnalysisMode();
        registerNetworkReceiver();
        scheduleTimer = new Timer();
        scheduleBatteryCheck();
        createLowBatteryDialog();
        // Finally the newest data file for the current parameters is loaded, if one exists.
        loadSamplingPoints();
    }

    //单次采集:把数据画到当前测线上,以已有的其他测线作为参考
    private void drawOfflineCurve(String rawData) {
        SamplingCureView curveView;
        List<SamplingPoint> curvePoints;
        // The selected tab's reply is parsed twice, once for each processed list. Both lists are
        // then aligned to the first non-empty other channel, checked in ascending order; with no
        // other data the new curve keeps its own length.
        switch (currentTabIndex) {
            case 1:
                processChannelData(rawData, samplingPoints1, curvePoints1, true);
                processChannelData(rawData, samplingPoints1, filteredPoints1, false);
                if (!curvePoints2.isEmpty()) {
                    alignToReference(curvePoints2, curvePoints1);
                    alignToReference(filteredPoints2, filteredPoints1);
                } else if (!curvePoints3.isEmpty()) {
                    alignToReference(curvePoints3, curvePoints1);
                    alignToReference(filteredPoints3, filteredPoints1);
                } else if (!curvePoints4.isEmpty()) {
                    alignToReference(curvePoints4, curvePoints1);
                    alignToReference(filteredPoints4, filteredPoints1);
                }
                curveView = cureView1;
                curvePoints = curvePoints1;
                break;
            case 2:
                processChannelData(rawData, samplingPoints2, curvePoints2, true);
                processChannelData(rawData, samplingPoints2, filteredPoints2, false);
                if (!curvePoints1.isEmpty()) {
                    alignToReference(curvePoints1, curvePoints2);
                    alignToReference(filteredPoints1, filteredPoints2);
                } else if (!curvePoints3.isEmpty()) {
                    alignToReference(curvePoints3, curvePoints2);
                    alignToReference(filteredPoints3, filteredPoints2);
                } else if (!curvePoints4.isEmpty()) {
                    alignToReference(curvePoints4, curvePoints2);
                    alignToReference(filteredPoints4, filteredPoints2);
                }
                curveView = cureView2;
                curvePoints = curvePoints2;
                break;
            case 3:
                processChannelData(rawData, samplingPoints3, curvePoints3, true);
                processChannelData(rawData, samplingPoints3, filteredPoints3, false);
                if (!curvePoints1.isEmpty()) {
                    alignToReference(curvePoints1, curvePoints3);
                    alignToReference(filteredPoints1, filteredPoints3);
                } else if (!curvePoints2.isEmpty()) {
                    alignToReference(curvePoints2, curvePoints3);
                    alignToReference(filteredPoints2, filteredPoints3);
                } else if (!curvePoints4.isEmpty()) {
                    alignToReference(curvePoints4, curvePoints3);
                    alignToReference(filteredPoints4, filteredPoints3);
                }
                curveView = cureView3;
                curvePoints = curvePoints3;
                break;
            case 4:
                processChannelData(rawData, samplingPoints4, curvePoints4, true);
                processChannelData(rawData, samplingPoints4, filteredPoints4, false);
                if (!curvePoints1.isEmpty()) {
                    alignToReference(curvePoints1, curvePoints4);
                    alignToReference(filteredPoints1, filteredPoints4);
                } else if (!curvePoints2.isEmpty()) {
                    alignToReference(curvePoints2, curvePoints4);
                    alignToReference(filteredPoints2, filteredPoints4);
                } else if (!curvePoints3.isEmpty()) {
                    alignToReference(curvePoints3, curvePoints4);
                    alignToReference(filteredPoints3, filteredPoints4);
                }
                curveView = cureView4;
                curvePoints = curvePoints4;
                break;
            default:
                return;
        }
        // Only the small view is set here; the handler's later computeCompositeCurve call redraws
        // the big view.
        curveView.setmPoints(curvePoints);
    }

    private void createLowBatteryDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("提示");
        b.setMessage("采集仪电量过低，请连接充电器！");
        b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming also stops the AlarmService started by startAlarmService, using the
                // same extra.
                dialog.dismiss();
                Intent s = new Intent(CollectDataActivity.this,
                        AlarmService.class);
                s.putExtra("KEY_INTENT", 1);
                stopService(s);
            }
        });
        lowBatteryDialog = b.create();
    }

    private void appendSamplingData(String rawData) {
        // Each superimposed reply is first parsed into this temporary list.
        List<SamplingPoint> samplingPoints = new ArrayList<SamplingPoint>();
        //1.解析数据
        parseCurvePoints(rawData, samplingPoints);
        //2.保存原始数据
        copyPoints(samplingPoints, samplingPoints1);
        //3.保存去噪数据
        copyPoints(samplingPoints, filteredPoints1);
        // The temporary list becomes the drawn version of this reply, and filteredPoints1 the
        // filtered version.
        applyFilter(samplingPoints, true);
        //去噪，归一化，滤波后的数据
        applyFilter(filteredPoints1, false);
        //4.保存绘图数据
        if (curvePoints1.size() > 0) {
            // Both are aligned to the running average, so their indexes match it before averaging.
            alignToReference(curvePoints1, samplingPoints);
            alignToReference(curvePoints1, filteredPoints1);
            //求出两次采样数据的平均值
            for (int i = 0; i < samplingPoints.size(); i++) {
                SamplingPoint samplingPoint = samplingPoints.get(i);
                SamplingPoint curvePoint = curvePoints1.get(i);
                curvePoint.setRealY((samplingPoint.getRealY() + curvePoint.getRealY()) / 2.0F);
            }
        } else {
            // The first reply starts the average as it is.
            curvePoints1.addAll(samplingPoints);
        }

        //5.绘制曲线
        cureView1.setmPoints(curvePoints1);
        cureViewBig.setmPoints(curvePoints1);
    }

    public BatteryView getBatteryView() {
        return batteryView;
    }

    private void refreshSettings() {
        // Read again on every onStart, so settings changed on other screens take effect on return.
        nextAction = readSamplingMode();
        pileNumMode = readPileNumAutoIncrease();
        // Auto mode hides manual pile entry and restarts the counter from the current pile number.
        if (pileNumMode == 0) {
            buttonSetPileNum.setVisibility(View.GONE);
            // Without saved parameters the screen only asks for them and finishes (initDevice).
            if (testParams != null) {
                pileNumCounter = new SequenceId(testParams.getStakes());
            }
        } else {
            buttonSetPileNum.setVisibility(View.VISIBLE);
        }
    }

    private void sendLogMessage(String str) {
        // Status lines go through message 34, so the text view is updated on the handler's thread
        // even when the call comes from onDeviceResponse.
        Message msg = uiHandler.obtainMessage();
        msg.what = 34;
        msg.obj = str;
        uiHandler.sendMessage(msg);
    }

    private void bindViews() {
        titleText = (TextView) findViewById(R.id.text_title);
        layoutTab1 = (LinearLayout) findViewById(R.id.ll_1);
        layoutTab2 = (LinearLayout) findViewById(R.id.ll_2);
        layoutTab3 = (LinearLayout) findViewById(R.id.ll_3);
        layoutTab4 = (LinearLayout) findViewById(R.id.ll_4);
        layoutBig = (LinearLayout) findViewById(R.id.ll_big);
        buttonTab1 = (Button) findViewById(R.id.btn_1);
        buttonTab2 = (Button) findViewById(R.id.btn_2);
        buttonTab3 = (Button) findViewById(R.id.btn_3);
        buttonTab4 = (Button) findViewById(R.id.btn_4);
        batteryView = (BatteryView) findViewById(R.id.battery_view);
        wifiIcon = (ImageView) findViewById(R.id.img_wifi);
        batteryText = (TextView) findViewById(R.id.text_battery);
        pileNumText = (TextView) findViewById(R.id.text_pile_num);
        buttonSetPileNum = (Button) findViewById(R.id.btn_set_pile_num);
        buttonSampling = (Button) findViewById(R.id.btn_sampling);
        buttonSave = (Button) findViewById(R.id.btn_save);
        buttonAnalysisCurve = (Button) findViewById(R.id.btn_analysis_curve);
        buttonDeleteWave = (Button) findViewById(R.id.btn_delete_wave);
        settingButton = (Button) findViewById(R.id.btn_setting);
        buttonSuperimposed = (Button) findViewById(R.id.btn_superimposed);
        buttonSingleSampling = (Button) findViewById(R.id.btn_single_sampling);
        buttonUploadPile = (Button) findViewById(R.id.btn_upload_pile);
        buttonUpload = (Button) findViewById(R.id.btn_upload);
        imageClose = (ImageView) findViewById(R.id.img_close);
        layoutRelative1 = (RelativeLayout) findViewById(R.id.re_layout_1);
        layoutRelative2 = (RelativeLayout) findViewById(R.id.re_layout_2);
        layoutRelative3 = (RelativeLayout) findViewById(R.id.re_layout_3);
        layoutRelative4 = (RelativeLayout) findViewById(R.id.re_layout_4);
        cureView1 = (SamplingCureView) findViewById(R.id.sampling_view_1);
        cureView2 = (SamplingCureView) findViewById(R.id.sampling_view_2);
        cureView3 = (SamplingCureView) findViewById(R.id.sampling_view_3);
        cureView4 = (SamplingCureView) findViewById(R.id.sampling_view_4);
        cureViewBig = (SamplingCureView) findViewById(R.id.sampling_view_big);
        statusText = (TextView) findViewById(R.id.text_collect_status);
        layoutComposite = (LinearLayout) findViewById(R.id.ll_composite);
        layoutPileNum = (LinearLayout) findViewById(R.id.ll_pile_num);
        bindClickListeners();
    }

    //设置桩号并保存测试参数,重新加载该桩号的数据
    private void saveWithPileNum(String pileNum) {
        // Changing the pile also switches the file: the title follows the new number, and the
        // newest data saved for it is loaded in place of the current curves.
        setPileNumText(pileNum);
        testParams.setStakes(pileNum);
        testParams.setCalendar(Calendar.getInstance());
        FileHelper.saveParamsAsync(testParams, uiHandler);
        setFileName(pileNum);
        loadSamplingPoints();
        selectChannel(1);
    }

    private void setPileNumText(String text) {
        pileNumText.setText(text);
    }

    private boolean hasRepeatedBatteryWarning() {
        return lowBatteryWarnings > 1;
    }


    private void setStatusText(String msg) {
        statusText.setText(msg);
    }


    private void resetForNewSampling() {
        setSampling(true);
        sampleRound = 0;
        clearAllPoints();
        hideAllChannelLayers();
        cureView1.setVisibility(View.GONE);
        layoutRelative1.setVisibility(View.VISIBLE);
    }

    private int readPileNumAutoIncrease() {
        SharedPreferences sharePreference = getSharedPreferences("SHARE_PREFERENCE_SAMPLING_SETTING", MODE_PRIVATE);
        // Defaults to 1 (manual entry with an overwrite prompt) when the setting was never stored.
        return sharePreference
                .getInt("KEY_AUTO_INCREASE_PILE_NUM", 1);
    }

    /**
     * 经纬度
     */
    private String readGps() {
        SharedPreferences sharePreference = getSharedPreferences("SHARE_PREFERENCE_NAME_COORDINATE", MODE_PRIVATE);
        String longitude = sharePreference.getString("KEY_LONGITUDE", "0");
        String latitude = sharePreference.getString("KEY_LATITUDE", "0");
        logDebug("readGPS().....gps = " + longitude + "," + latitude);
        return longitude + "," + latitude;

    }

    private String readMachineId() {
        SharedPreferences sharePreference = getSharedPreferences("SHARE_PREFERENCE_NAME_NUMBER", MODE_PRIVATE);
        String machineId = sharePreference.getString("KEY_DEVICE_NUM", "000000");
        logDebug("readMachineId()......machineId = " + machineId);
        return machineId;
    }

    private int readSamplingMode() {
        SharedPreferences sharePreference = getSharedPreferences("SHARE_PREFERENCE_SAMPLING_SETTING", MODE_PRIVATE);
        // Defaults to 0, which stops after the fourth channel; 1 starts another four-channel run.
        return sharePreference
                .getInt("KEY_SAMPLING_MODE", 0);
    }

    private boolean initTestParams() {
        // The parameters are read from storage each time, so changes made on the parameter screen
        // are picked up. On success the pile number is shown and used as the file name.
        loadTestParams();
        if (testParams == null) {
            showSetParamsFirstDialog();
            return false;
        } else {
            setPileNumText(testParams.getStakes());
            setFileName(testParams.getStakes());
            return true;
        }
    }

    private void resetWarningCount() {
        lowBatteryWarnings = 0;
    }

    private void resetTabBackgrounds() {
        buttonTab1.setBackgroundResource(R.drawable.textsharp);
        buttonTab2.setBackgroundResource(R.drawable.textsharp);
        buttonTab3.setBackgroundResource(R.drawable.textsharp);
        buttonTab4.setBackgroundResource(R.drawable.textsharp);
    }

    private void clearAllPoints() {
        samplingPoints1.clear();
        samplingPoints2.clear();
        samplingPoints3.clear();
        samplingPoints4.clear();
        filteredPoints1.clear();
        filteredPoints2.clear();
        filteredPoints3.clear();
        filteredPoints4.clear();
        curvePoints1.clear();
        curvePoints2.clear();
        curvePoints3.clear();
        curvePoints4.clear();
        compositePoints.clear();
        // The emptied lists are handed to the views again, so the views redraw blank.
        cureView1.setmPoints(curvePoints1);
        cureView2.setmPoints(curvePoints2);
        cureView3.setmPoints(curvePoints3);
        cureView4.setmPoints(curvePoints4);
        cureViewBig.setmPoints(compositePoints);
    }

    private void applyAutoPileNum() {
        // Auto mode saves under the counter's current value with no overwrite prompt; the counter
        // advances only after the save succeeds.
        setFileName(pileNumCounter.format());
        prepareAnalysisData();
    }

    //保存采样数据
    private void confirmOverwriteSave() {
        // 如果已有数据,提示是否覆盖
        if (FileHelper.hasDataFile(testParams.getConstructSite(), testParams.getStakes())) {
            // Yes overwrites the pile's file, and No opens save-as for another name.
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle("提示");
            b.setMessage("该桩号已经有试验数据了，是否覆盖？");
            b.setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    setFileName(testParams.getStakes());
                    prepareAnalysisData();
                }
            });
            b.setNegativeButton("否", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showSaveAsDialog();
                }
            });
            b.show();
        } else {
            setFileName(testParams.getStakes());
            prepareAnalysisData();
        }
    }

    //发送采集完成指令
    private void sendCollectDoneCommand() {
        // Sets state 4. If sampling is still on, a passing reply leads on to the data request.
        socketClient.send(HexUtil.hexToBytes(protocolCodec.getResetCommand()));
        commandState = 4;
    }

    //发送允许采样指令
    private void sendAllowSampleCommand() {
        socketClient.send(HexUtil.hexToBytes(protocolCodec.getConfigCommand()));
        commandState = 2;
    }

    private void sendGetBatteryCommand() {
        FileHelper.legacyHook("发送获取电量的指令.......................");
        socketClient.send(HexUtil.hexToBytes(protocolCodec.getSetupCommand()));
        commandState = 6;
    }

    /**
     * 发送获取采集数据的指令
     */
    private void sendGetSampleDataCommand() {
        socketClient.send(HexUtil.hexToBytes(protocolCodec.getQueryCommand()));
        commandState = 5;
    }

    //发送获取采集状态指令
    private void sendGetStatusCommand() {
        socketClient.send(HexUtil.hexToBytes(protocolCodec.getReadCommand()));
        commandState = 3;

    }

    private void sendSetParamCommand() {
        logDebug("sendSetParamCommand()......放大系数 = " + testParams.getGainFactor());
        // The interval is multiplied by 20 before encoding; for example, an interval of 5 sends
        // 100. Gain, trigger threshold and sensor type are sent with it.
        socketClient.send(HexUtil.hexToBytes(protocolCodec.buildCommand(testParams.getSamplingInterval() * 20, testParams.getGainFactor(), testParams.getTriggerThreshold(), testParams.getSensorType())));
        // State 1 is set after the send, and the reply is then checked with isStatusFfFourth.
        commandState = 1;
        sendLogMessage("向仪器发送设置参数的指令");

    }

    public Button getSaveButton() {
        return buttonSave;
    }

    public Button getPileNumButton() {
        return buttonSetPileNum;
    }

    public Button getSettingButton() {
        return settingButton;
    }

    public Button getSingleSamplingButton() {
        return buttonSingleSampling;
    }

    public Button getUploadButton() {
        return buttonUpload;
    }

    public ImageView getWifiIcon() {
        return wifiIcon;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logDebug("onCreate()");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_collect_data);
        // Views are bound first because initDevice writes the pile number and the title into them.
        bindViews();
        initDevice();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (socketClient != null) {
            // Both null checks cover the case where initDevice stopped early for lack of
            // parameters.
            socketClient.handleDisconnect();
        }
        if (scheduleTimer != null) {
            scheduleTimer.cancel();
        }
        resetWarningCount();
        logDebug("onDestroy");
    }

    @Override
    protected void onStart() {
        super.onStart();
        logDebug("onStart");
        refreshSettings();
    }

    @Override
    protected void onStop() {
        super.onStop();
        logDebug("onStop");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Returning from the parameter screen reloads the parameters and the newest data
                // for them.
                if (resultCode == RESULT_OK) {
                    Logger.debug(tag, "onActivityResult......RESULT_OK.....");
                    if (!initTestParams()) {
                        return;
                    }
                    loadSamplingPoints();
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    Logger.debug(tag, "onActivityResult......RESULT_OK.....");
                    // AnalysisActivity returns the file it used. That file is reloaded after the
                    // parameters, and its name becomes the title.
                    File file = (File) data.getSerializableExtra("KEY_FILE");
                    if (!initTestParams()) {
                        return;
                    }
                    setFileName(FileHelper.getBaseName(file));
                    loadOfflineFile(file);
                }
                break;
            case 3:
                // Pending no-internet and server-error messages are removed before the upload is
                // tried again.
                uiHandler.removeMessages(20);
                uiHandler.removeMessages(21);
                onUploadClicked();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    public Button getAnalysisCurveButton() {
        return buttonAnalysisCurve;
    }

    public Button getUploadPileButton() {
        return buttonUploadPile;
    }

    public Button getDeleteWaveButton() {
        return buttonDeleteWave;
    }

    public Button getSamplingButton() {
        return buttonSampling;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_upload:
                onUploadClicked();
                break;
            case R.id.btn_upload_pile:
            // The pile-upload button and the close icon both leave through the same save-or-exit
            // prompt.
            case R.id.img_close:
                confirmExit();
                break;
            case R.id.btn_set_pile_num:
                onSetPileNumClicked();
                break;
            case R.id.btn_sampling:
                toggleSampling();
                break;
            case R.id.btn_superimposed:
                toggleSuperimposed();
                break;
            case R.id.btn_analysis_curve: {
                if (isBusy()) {
                    return;
                }
                if (!isDataSaved()) {
                    showToast("请先保存数据...");
                    return;
                }
                // The analysis screen reads the saved .ptd file under the current name, which is
                // why unsaved data is refused above.
                File file = new File(FileHelper.getTestDataPath(testParams, currentFileName), currentFileName
                        + ".ptd");
                Intent intent = new Intent(this, AnalysisActivity.class);
                intent.putExtra("KEY_FILE", file);
                startActivityForResult(intent, 2);
                break;
            }
            case R.id.btn_delete_wave:
                confirmDeleteWave();
                break;
            case R.id.btn_save:
                saveSamplingData();
                break;
            case R.id.btn_setting:
                if (isBusy()) {
                    return;
                }
                // Unsaved data blocks the parameter screen, since returning from it reloads the
                // data from storage.
                if (!isDataSaved()) {
                    showToast("请先保存数据...");
                    return;
                }
                openTestParamActivity();
                break;
            case R.id.ll_1:
            case R.id.btn_1:
                selectChannel(1);
                break;
            case R.id.ll_2:
            case R.id.btn_2:
                selectChannel(2);
                break;
            case R.id.ll_3:
            case R.id.btn_3:
                selectChannel(3);
                break;
            case R.id.ll_4:
            case R.id.btn_4:
                selectChannel(4);
                break;
            case R.id.btn_single_sampling:
                startSingleSampling();
                break;
            default:
                break;

        }
    }


    //计算复合曲线并通知绘制
    protected void computeCompositeCurve() {
        logDebug("caculateCompositePoints()....................");
        // Only the filtered lists feed the composite.
        computeComposite(filteredPoints1, filteredPoints2, filteredPoints3, filteredPoints4, compositePoints);
        //自动低通滤波
        applyLowPass(compositePoints);
        analysisMode.setLowPass(lowPassValue);
        logDebug("mPointsComposite.size() = " + compositePoints.size());
        // Drawing, and any pending save, happen in handler case 11 after lowPassValue has been
        // stored.
        uiHandler.sendEmptyMessage(11);
    }

    public TextView getBatteryText() {
        return batteryText;
    }

    public TextView getPileNumText() {
        return pileNumText;
    }

    public LinearLayout getBigLayout() {
        return layoutBig;
    }

    public LinearLayout getCompositeLayout() {
        return layoutComposite;
    }

    public LinearLayout getPileNumLayout() {
        return layoutPileNum;
    }

    //保存采样数据:桩号自动增加时直接保存,否则提示是否覆盖
    protected void saveSamplingData() {
        if (isBusy()) {
            return;
        }
        // Mode 0 saves straight to the counter's number and mode 1 asks before overwriting; any
        // other value does nothing.
        if (pileNumMode == 0) {
            applyAutoPileNum();
        } else if (pileNumMode == 1) {
            confirmOverwriteSave();
        }
    }

    protected void loadOfflineFile(File file) {
        // The views are cleared even when the file is missing, so a missing file leaves empty
        // curves.
        clearAllPoints();
        if (file != null && file.exists()) {
            // Loading runs asynchronously into analysisMode with a fresh parameter object, and
            // uiHandler is handed over with them.
            FileHelper.loadDataAsync(file, analysisMode, new TestParamModle(), uiHandler);
            setFileName(FileHelper.getBaseName(file));
        }
    }

    protected void loadSamplingPoints() {
        File file = FileHelper.findLatestFile(testParams);
        loadOfflineFile(file);
    }

    protected void registerNetworkReceiver() {
        // receiver is an inherited field. NetworkReceiver gets uiHandler and is registered for
        // connectivity broadcasts.
        receiver = new NetworkReceiver(uiHandler);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, filter);
    }

    protected void prepareAnalysisData() {
        // pendingSave must be set before computeCompositeCurve runs, because its message 11 is
        // what writes the file.
        pendingSave = true;
        // A new AnalysisMode takes the current raw lists; the composite is added to it in handler
        // case 11.
        analysisMode = new AnalysisMode();
        analysisMode.setmPointsOne(samplingPoints1);
        analysisMode.setmPointsTwo(samplingPoints2);
        analysisMode.setmPointsThree(samplingPoints3);
        analysisMode.setmPointsFour(samplingPoints4);
        computeCompositeCurve();
    }

    protected void setTitleText(final String text) {
        titleText.setText("采集数据---" + text);
    }

    /**
     * Chooses which handler message a data reply becomes: NORMAL posts 2, SUPERIMPOSED posts 3 and
     * SINGLE posts 4.
     */
    enum SampleMode {
        NORMAL,
        SUPERIMPOSED,
        SINGLE,
    }

    /**
     * Runs every UI step of the sampling and storage flow by message code, on the handler's
     * thread. The activity is reached through a SoftReference, and a message is dropped once that
     * reference is cleared.
     */
    private static class UiHandler extends Handler {
        private SoftReference<CollectDataActivity> activityRef;

        public UiHandler(SoftReference<CollectDataActivity> ref) {
            activityRef = ref;
        }

        @Override
        public void handleMessage(Message msg) {
            CollectDataActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 19://退出
                    activity.finish();
                    break;
                case 2://正常采集收到数据
                    // onDeviceResponse has already incremented sampleRound, so it names the
                    // channel just received, and the next channel's waiting layer is shown.
                    activity.updateSampleCurve((String) msg.obj);
                    if (activity.sampleRound == 1) {
                        activity.layoutRelative2.setVisibility(View.VISIBLE);
                        activity.cureView2.setVisibility(View.GONE);
                    } else if (activity.sampleRound == 2) {
                        activity.layoutRelative3.setVisibility(View.VISIBLE);
                        activity.cureView3.setVisibility(View.GONE);
                    } else if (activity.sampleRound == 3) {
                        activity.layoutRelative4.setVisibility(View.VISIBLE);
                        activity.cureView4.setVisibility(View.GONE);
                    }
                    activity.currentTabIndex = activity.sampleRound;
                    activity.computeCompositeCurve();
                    activity.setDataSaved(false);
                    // Rounds 1 to 3 request the next channel unless sampling was cancelled; after
                    // round 4, nextAction decides.
                    if (activity.sampleRound < 4 && activity.isSampling()) {
                        activity.sendSetParamCommand();
                        break;
                    }
                    if (activity.nextAction == 0) {
                        activity.buttonSampling.setText("开始采样");
                        activity.setSampling(false);
                        activity.sendCollectDoneCommand();
                        break;
                    } else if (activity.nextAction == 1) {
                        // Another run reuses the lists, since each round's parse clears and
                        // refills its own channel.
                        activity.sampleRound = 0;
                        activity.layoutRelative1.setVisibility(View.VISIBLE);
                        activity.cureView1.setVisibility(View.GONE);
                        activity.sendSetParamCommand();
                    }
                    break;
                case 17://socket断开
                    activity.showToast("socket已经断开连接了");
                    activity.wifiIcon.setImageResource(R.drawable.wifi_disable);
                    activity.showNetworkDialog();
                    break;
                case 11://绘制复合曲线,需要时保存数据
                    activity.cureViewBig.setmPoints(activity.compositePoints);
                    activity.logDebug("activity.mToSave = " + activity.pendingSave);
                    // A pending save stores the composite with the raw channels, and the flag is
                    // cleared so later redraws do not save again.
                    if (activity.pendingSave) {
                        activity.pendingSave = false;
                        activity.analysisMode.setmPointsComposite(activity.compositePoints);
                        FileHelper.saveDataAsync(activity.currentFileName, activity.testParams, activity.analysisMode, activity.uiHandler);
                    }
                    break;
                case 9://保存成功
                    activity.setDataSaved(true);
                    activity.showToast("保存采样数据成功");
                    activity.autoIncrementPileNum();
                    break;

                case 1: {//连接成功
                    // dataHelper is an inherited field. The current network name is stored, and
                    // the battery is requested straight after connecting.
                    WifiHelper wifiHelper = activity.dataHelper;
                    wifiHelper.saveSsid(wifiHelper.getCurrentSsid());
                    activity.wifiIcon.setImageResource(R.drawable.wifi_enable);
                    activity.dismissNetworkDialog();
                    activity.sendGetBatteryCommand();
                    break;
                }
                case 4://单次采集收到数据
                    // A single reply ends sampling before drawing, and the composite then includes
                    // the new channel.
                    activity.hideAllChannelLayers();
                    activity.showCurveViews();
                    activity.setSampling(false);
                    activity.drawOfflineCurve((String) msg.obj);
                    activity.computeCompositeCurve();
                    activity.setDataSaved(false);
                    break;
                case 3://叠加采集收到数据
                    activity.layoutRelative1.setVisibility(View.GONE);
                    activity.cureView1.setVisibility(View.VISIBLE);
                    activity.selectChannel(1);
                    // Channel 1 is shown and averaged with the new reply. While superimposing
                    // continues, the next set-parameter command starts another round.
                    activity.appendSamplingData((String) msg.obj);
                    activity.setDataSaved(false);
                    if (!activity.isSuperimposing()) {
                        activity.setSuperimposing(false);
                        break;
                    } else {
                        activity.sendSetParamCommand();
                    }
                    break;
                case 34://采集状态
                    String str = (String) msg.obj;
                    activity.setStatusText(str);
                    break;
                case 22:
                    activity.showToast("发送数据到监管平台成功");
                    break;
                case 23:
                    activity.showToast("发送数据到监管平台失败");
                    break;
                case 24://获取电量成功
                    FileHelper.legacyHook("获取电量成功,电量....." + msg.arg1 + "..................");
                    activity.batteryView.setmElectricity(msg.arg1);
                    activity.batteryView.invalidate();
                    activity.batteryText.setText(msg.arg1 + "%");
                    // Levels below 10 raise the alarm only while the warning count allows it.
                    if (msg.arg1 < 10 && !activity.hasRepeatedBatteryWarning()) { //10%的时候警告
                        activity.startAlarmService();
                    }
                    break;
                case 25://获取电量失败
                    FileHelper.legacyHook("获取电量失败............");
                    activity.logDebug("获取电量失败.....MessageConstant.MSG_GET_BATTERY_FAILURE");
                    activity.sendGetBatteryCommand();
                    break;
                case -1:
                    // The message object is shown as text, and the connection is marked as lost.
                    String text = "" + msg.obj;
                    activity.showToast(text);
                    activity.wifiIcon.setImageResource(R.drawable.wifi_disable);
                    activity.showNetworkDialog();
                    break;
                case 18://重新连接
                    // Reconnect: close, wait 100 ms on this thread, then connect to the fixed host
                    // and port with the same handler.
                    activity.socketClient.handleDisconnect();
                    activity.sleep(100);
                    activity.socketClient.connect("192.168.0.68", 50000, activity.uiHandler);
                    break;
                case 15:
                    // Draws the channels now held in analysisMode and rebuilds their processed
                    // lists.
                    activity.drawSamplingChart(activity.analysisMode);
                    break;
                case 16:
                    activity.showToast("读取测试数据失败");
                    break;
                case 20:
                    activity.showNoInternetDialog();
                    break;
                case 21:
                    activity.showServerErrorDialog();
                    break;
                default:
                    break;
            }
        }
    }

}
