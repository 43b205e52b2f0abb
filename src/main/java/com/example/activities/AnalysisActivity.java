/*
 * An Android screen for reviewing one recorded test-data file as a curve, marking pile top, pile
 * bottom and defects on it, filtering or reshaping the wave, and saving the result. A file is
 * loaded through FileHelper with this activity's handler; a message with code 15 copies the loaded
 * point lists into the fields, rebuilds the original copies, and then configures the curve view
 * and the markers. User actions in onClick, the dialogs and the curve view's position listener all
 * end in updateValueViews, updateCurveParams or updateCurveScale. These three read the same shared
 * state: mTestParamModle, fixType and the marker positions held by curveView. updateValueViews
 * also writes the derived pile length, wave speed, marker times and defect times back into fields
 * that saveAnalysis later stores in analysisMode.
 */
package com.example.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import adapter.FileListAdapter;
import app.keyboard.KeyboardVisibilityListener;
import app.keyboard.SoftKeyboardWatcher;
import callback.Action;
import com.example.domain.AnalysisMode;
import com.example.domain.SamplingPoint;
import com.example.domain.TestParamModle;
import com.example.lowstraintestingdemo.R;
import com.example.util.FileHelper;
import com.example.util.FormatUtil;
import com.example.util.ScreenUtil;
import com.example.view.customView.AnalysisCurveView;
import com.example.view.customView.PileView;
import com.example.view.customView.helper.CurveParamHelper;
import com.example.view.customView.helper.CurveScaleHelper;
import pile.FixType;
import sort.FileNameComparator;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AnalysisActivity extends BaseSamplingActivity implements View.OnClickListener{
	protected AnalysisCurveView curveView;
	private PileView pileView;
	private CurveScaleHelper curveScaleHelper;
	private CurveParamHelper curveParamHelper;
	
	private ImageView closeImage;
	private TextView titleText;
	private ImageView editPileLengthImage;
	private ImageView editWaveSpeedImage;
	private TextView pileLengthText;
	private TextView waveSpeedText;
	private TextView timeText;
	private TextView defectPositionText;
	private TextView lowPassText;
	private TextView samplingIntervalText;
	private Button openFileButton;
	private Button saveButton;
	private LinearLayout firstGroup;
	private Button arrowForwardButton;
	private Button arrowBackButton;
	private Button pileTopButton;
	private Button pileBottomButton;
	private Button defectButton;
	private Button clearDefectButton;
	private Button waveFormProcessButton;
	private Button pileLengthFixButton;
	private Button backSamplingButton;
	private LinearLayout secondGroup;
	private Button lowPassButton;
	private Button zoomButton;
	private Button returnToZeroButton;
	private Button recoverButton;
	private Button frontCutButton;
	private Button afterCutButton;
	private Button reverseButton;
	private Button backButton;
	private Button exponentialButton;
	private Button moreButton;
	
	private Dialog fileListDialog;
	private Dialog moreDialog;
	private View fileListView;
	private ListView constructSiteList;
	private ListView pileNumList;
	private ImageView fileListCloseImage;
	private FileListAdapter constructSiteAdapter;
	private FileListAdapter pileNumAdapter;
	private List<File> constructSiteFiles;
	private List<File> pileNumFiles;
	private List<Boolean> constructSiteChecked;
	private List<Boolean> pileNumChecked;
	private int selectedConstructIndex;
	private int selectedPileIndex;
	private SoftKeyboardWatcher keyboardWatcher;
	/**
	 * Position in the zoom cycle handled in onClick; recover resets it to 1 so the next zoom
	 * starts a new cycle.
	 */
	private int zoomStep = 1;
	/**
	 * Working point lists taken from analysisMode when a load completes; restoreSamplingPoints
	 * copies them into the original lists below.
	 */
	private List<SamplingPoint> pointsOne;
	private List<SamplingPoint> pointsTwo;
	private List<SamplingPoint> pointsThree;
	private List<SamplingPoint> pointsFour;
	/**
	 * Processed copies of the loaded lists; low pass and recover rebuild the composite from these,
	 * so one filter never stacks on another.
	 */
	private List<SamplingPoint> originalPointsOne;
	private List<SamplingPoint> originalPointsTwo;
	private List<SamplingPoint> originalPointsThree;
	private List<SamplingPoint> originalPointsFour;
	
	protected List<SamplingPoint> mPointsComposite;
	protected AnalysisMode analysisMode;
	protected TestParamModle mTestParamModle;
	
	private String fileName;
	private File currentFile;
	/**
	 * Marker times in sample-count times interval, refreshed by updateValueViews and written into
	 * analysisMode by saveAnalysis.
	 */
	private int pileTopTime;
	private int pileBottomTime;
	protected List<Integer> mDefectTimes;
	/**
	 * The handler holds the activity through a SoftReference, so a queued message does not keep a
	 * finished activity strongly reachable.
	 */
	protected AnalysisHandler handler = new AnalysisHandler(new SoftReference<AnalysisActivity>(this));
	private int lowPassValue;
	/**
	 * Decides which of pile length and wave speed is entered by the user and which is computed
	 * from the marker times in updateValueViews.
	 */
	private FixType fixType = FixType.PILE_LENGTH_FIX;
	
	public static class AnalysisHandler extends Handler{
		private SoftReference<AnalysisActivity> activityRef ;
		public AnalysisHandler(SoftReference<AnalysisActivity> activity){
			activityRef = activity;
		}
		
		@Override
		public void handleMessage(Message msg) {
			String text = null;
			// Once the reference has been cleared, the message is dropped, because every branch
			// needs the activity.
			final AnalysisActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 16:
				text = "读取测试数据失败";
				activity.showToast(text);
				break;
			case 8:
				text = "读取参数数据失败";
				activity.showToast(text);
				break;
			case 9:
				text = "保存采样数据成功";
				activity.showToast(text);
				break;
			case 10:
				text = "保存采样数据失败";
				activity.showToast(text);
				break;
			// This branch reads from activity.analysisMode at message time, so the load must have
			// filled the same objects that loadAnalysisData stored in the fields.
			case 15:
				text = "读取测试数据成功";
				activity.showToast(text);
				activity.mDefectTimes = activity.analysisMode.getDefectTimes();
				activity.pointsOne = activity.analysisMode.getmPointsOne();
				activity.pointsTwo = activity.analysisMode.getmPointsTwo();
				activity.pointsThree = activity.analysisMode.getmPointsThree();
				activity.pointsFour = activity.analysisMode.getmPointsFour();
				// restoreSamplingPoints needs the four working lists assigned above before it
				// copies them into the original lists.
				activity.restoreSamplingPoints();
				activity.mPointsComposite = activity.analysisMode.getmPointsComposite();
				// The rest of the setup is queued on the curve view, so it runs on the UI thread
				// after this message has been handled.
				activity.curveView.post(new Runnable() {
					@Override
					public void run() {
						// The parameters are read into a separate model, and only four fields are
						// copied over, so the other values in mTestParamModle from the data load
						// stay as they are.
						TestParamModle testParamModle = FileHelper.readParamFile(activity.mTestParamModle);
						
						activity.mTestParamModle.setHammeringTimes(testParamModle.getHammeringTimes());
						activity.mTestParamModle.setSerialNum(testParamModle.getSerialNum());
						activity.mTestParamModle.setGps(testParamModle.getGps());
						activity.mTestParamModle.setMachineId(testParamModle.getMachineId());
						
						activity.saveTestParam();
						activity.logDebug("activity.mTestParamModle.getHammeringTimes() = " + activity.mTestParamModle.getHammeringTimes());
						int sensorType = activity.mTestParamModle.getSensorType();
						int samplingInterval = activity.mTestParamModle.getSamplingInterval();
						int samplingLength = activity.mTestParamModle.getSamplingLength();
						activity.logDebug("sensorType = " + sensorType + "....." + "samplingInterval = "
						  + samplingInterval + "....." + "samplingLength = " + samplingLength);
						// Only sensor type 0 switches the curve view to its acceleration mode and
						// gives it the sampling interval.
						if(sensorType == 0){
							activity.curveView.setmIsAcceleration(true);
							activity.curveView.setmSamplingInteval(samplingInterval);
						}
						activity.curveView.setmPoints(activity.mPointsComposite);
						// When the largest real Y value is below zero, the curve is flipped, so a
						// trace that is entirely negative is shown upward.
						if(activity.curveView.getmMaxRealY() < 0){
							activity.curveView.invertPoints();
						}
						int lowPass = activity.analysisMode.getLowPass();
						activity.lowPassValue = lowPass;
						// Markers are drawn before updateValueViews, because that method reads the
						// marker positions back from curveView to compute times and lengths.
						activity.drawPileAndDefects();
						activity.updateValueViews();
					}
				});
				
				break;
			default:
				break;
			}
		};
	}
	
	/**
	 * Pushes the pile-top and current positions and the model values into curveParamHelper, then
	 * shows the pile length or wave speed it derives as the curve's label and redraws.
	 */
	private void updateCurveParams(){
		curveParamHelper.setPileTopX(curveView.getRealXOfPileTopX());
		curveParamHelper.setCurrentX(curveView.getRealXOfCurrentX());
		curveParamHelper.setSamplingInterval(mTestParamModle.getSamplingInterval());
		curveParamHelper.setPileLength(mTestParamModle.getPileLength());
		curveParamHelper.setWaveSpeed(mTestParamModle.getWaveSpeed());
		curveView.setmPileLenOrWaveSpeed(curveParamHelper.getPileLenOrWaveSpeed());
		curveView.invalidate();
	}
	
	@Override
	public void onBackPressed() {
		finishWithResult();
	}
	
	public void setCurrentFile(File file) {
		this.currentFile = file;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches the request made when the original-data screen is opened from the
		// more dialog; the curve is cleared and the current file reloaded.
		if (requestCode == 1) {
			curveView.setmPoints(new ArrayList<SamplingPoint>());
			File file = getCurrentFile();
			loadAnalysisData(file);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_close:
		case R.id.btn_back_sampling:
			finishWithResult();
			break;
		case R.id.img_edit_pile_len:
			showPileLengthDialog();
			break;
		case R.id.img_edit_wave_speed:
			showWaveSpeedDialog();
			break;
		case R.id.btn_open_file:
			showFileListDialog();
			break;
		case R.id.btn_save:
			saveAnalysis();
			break;
		// Moving the cursor changes the current position, so the readouts and the curve label are
		// refreshed in that order.
		case R.id.btn_arrow_forward:
			curveView.moveRight();
			updateValueViews();
			updateCurveParams();
			break;
		case R.id.btn_arrow_back:
			curveView.moveLeft();
			updateValueViews();
			updateCurveParams();
			break;
		// Each marker button sets the draw type on the curve and places the matching marker on the
		// pile view at the curve's current marker X. The old label is cleared because it no longer
		// matches.
		case R.id.btn_pile_top:
			curveView.setmDrawType("桩顶");
			pileView.setMarkerByType("桩顶", curveView.getmPileTopX());
			updateValueViews();
			clearPileLengthOrWaveSpeed();
			// Pile top and bottom change the distance scale, so the ticks are recomputed; a defect
			// marker leaves the scale as it is.
			updateCurveScale();
			break;
		case R.id.btn_pile_bottom:
			curveView.setmDrawType("桩底");
			pileView.setMarkerByType("桩底", curveView.getmPileBottomX());
			updateValueViews();
			clearPileLengthOrWaveSpeed();
			updateCurveScale();
			break;
		case R.id.btn_defect:
			curveView.setmDrawType("缺陷");
			pileView.setMarkerByType("缺陷", curveView.getmCurrentX());
			updateValueViews();
			clearPileLengthOrWaveSpeed();
			break;
		case R.id.btn_clear_defect:
			curveView.clearDefects();
			pileView.clearDefects();
			updateValueViews();
			break;
		case R.id.btn_wave_form_process:
			firstGroup.setVisibility(View.GONE);
			secondGroup.setVisibility(View.VISIBLE);
			break;
		// Toggles between the two fix modes. The button text names the new mode, and both the
		// local field and curveParamHelper are updated before the label, scale and readouts are
		// recomputed.
		case R.id.btn_pile_length_fix:
			if(fixType == FixType.PILE_LENGTH_FIX){
				fixType = FixType.WAVE_SPEED_FIX;
				pileLengthFixButton.setText("固定波速");
				curveParamHelper.setFixType(FixType.WAVE_SPEED_FIX);
			}else{
				fixType = FixType.PILE_LENGTH_FIX;
				pileLengthFixButton.setText("固定桩长");
				curveParamHelper.setFixType(FixType.PILE_LENGTH_FIX);
			}
			updateCurveParams();
			updateCurveScale();
			updateValueViews();
			break;
			
			//-----------------------second group-----------------------------//
		case R.id.btn_low_pass:
			showLowPassDialog();
			break;
		case R.id.btn_zoom:
			// three presses double the scale, the fourth brings it back to the original
			if (zoomStep % 4 == 0) {
				curveView.zoomPoints(0.125F);
			} else {
				curveView.zoomPoints(2F);
			}
			zoomStep ++;
			break;
		case R.id.btn_return_to_zero:
			curveView.normalizeToZero();
			break;
		// Resets zoom and the low-pass value, then rebuilds the composite from the untouched
		// original lists and hands it back to the curve.
		case R.id.btn_recover:
			zoomStep = 1;
			lowPassValue = 0;
			computeComposite(originalPointsOne, originalPointsTwo, originalPointsThree, originalPointsFour, mPointsComposite);
			curveView.restorePoints(mPointsComposite);
			updateValueViews();
			break;
		case R.id.btn_front_cut:
			curveView.flattenBeforeCurrent();
			break;
		case R.id.btn_after_cut:
			curveView.flattenAfterCurrent();
			break;
		case R.id.btn_reverse:
			curveView.invertPoints();
			break;
		case R.id.btn_exponential_amplification:
			curveView.amplifyExponentially();
			break;
		case R.id.btn_more:
			showMoreDialog();
			break;
		case R.id.btn_back:
			firstGroup.setVisibility(View.VISIBLE);
			secondGroup.setVisibility(View.GONE);
			break;
		case R.id.btn_frequency_domain_analysis:
			moreDialog.dismiss();
			// The analysis model, the parameter model and the base file name are passed as extras;
			// the receiving screen reads them under these keys.
			Intent toSpectrumAnalysisActivity = new Intent(this,SpectrumAnalysisActivity.class);
			toSpectrumAnalysisActivity.putExtra("KEY_ANALYSIS_MODLE", analysisMode);
			toSpectrumAnalysisActivity.putExtra("KEY_TEST_PARAM_MODLE", mTestParamModle);
			toSpectrumAnalysisActivity.putExtra("KEY_FILE_NAME", fileName);
			startActivity(toSpectrumAnalysisActivity);
			break;
		case R.id.btn_see_original_data:
			moreDialog.dismiss();
			// Started for a result with request code 1, so onActivityResult reloads the file when
			// that screen returns.
			File file = getCurrentFile();
			Intent intent = new Intent(this,ShowOriginalDataActivity.class);
			intent.putExtra("KEY_FILE", file);
			this.startActivityForResult(intent, 1);
			break;
		case R.id.img_close_dialog_more:
			moreDialog.dismiss();
			break;
			
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView adds content to the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_analysis);
		bindViews();
		// initData needs the views bound by bindViews, because it registers a listener on
		// curveView.
		initData();
		initFileListDialog();
	}
	
	private void showPileLengthDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_pile_len, null);
		final EditText pileLengthEdit = (EditText) view.findViewById(R.id.edit_pile_len);
		Button confirmButton = (Button) view.findViewById(R.id.btn_confirm);
		Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		dialog.setContentView(view);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before validation, so a blank entry only shows a toast and the
				// user has to reopen the dialog.
				dialog.dismiss();
				String pileLength = pileLengthEdit.getText().toString();
				if(FormatUtil.isBlank(pileLength)){
					showToast("桩长为空......");
					return;
				}
				(AnalysisActivity.this).pileLengthText.setText(pileLength);
				// The entered length replaces the model value, and the mode is forced to fixed
				// pile length, so updateValueViews recomputes wave speed from it.
				float pileLen = Float.parseFloat(pileLength);
				(AnalysisActivity.this).mTestParamModle.setPileLength(pileLen);
				fixType = FixType.PILE_LENGTH_FIX;
				updateValueViews();
				updateCurveParams();
				updateCurveScale();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	private void showWaveSpeedDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_wave_speed, null);
		final EditText waveSpeedEdit = (EditText) view.findViewById(R.id.edit_wave_speed);
		Button confirmButton = (Button) view.findViewById(R.id.btn_confirm);
		Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		dialog.setContentView(view);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				String waveSpeed = waveSpeedEdit.getText().toString();
				if(FormatUtil.isBlank(waveSpeed)){
					showToast("波速为空......");
					return;
				}
				(AnalysisActivity.this).waveSpeedText.setText(waveSpeed);
				// Like the pile-length dialog, except the mode is forced to fixed wave speed, so
				// pile length is then derived from this value and the marker times.
				float waveSpd = Float.parseFloat(waveSpeed);
				(AnalysisActivity.this).mTestParamModle.setWaveSpeed(waveSpd);
				fixType = FixType.WAVE_SPEED_FIX;
				updateValueViews();
				updateCurveParams();
				updateCurveScale();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	private void showLowPassDialog(){
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_low_pass, null);
		final EditText lowPassEdit = (EditText) view.findViewById(R.id.edit_low_pass);
		Button confirmButton = (Button) view.findViewById(R.id.btn_confirm);
		Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		// The dialog is shown before its buttons get listeners; clicks can only arrive later on
		// the UI thread, so the order has no effect.
		dialog.show();
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if(FormatUtil.isBlank(lowPassEdit.getText().toString())){
					showToast("请填写低通的值");
					return;
				}
				lowPassValue = Integer.parseInt(lowPassEdit.getText().toString());
				updateValueViews();
				// The composite is rebuilt from the original lists before filtering, so each new
				// cutoff is applied to unfiltered data and not on top of an earlier filter.
				computeComposite(originalPointsOne, originalPointsTwo,
						originalPointsThree, originalPointsFour, mPointsComposite);
				lowPass(mPointsComposite, mTestParamModle.getSamplingInterval(), lowPassValue);
				curveView.setmPoints(mPointsComposite);
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	private void showMoreDialog() {
		moreDialog.show();
	}

	private void showFileListDialog() {
		if (!fileListDialog.isShowing()) {
			fileListDialog.show();
		}
	}

	/**
	 * Uses the first checked pile entry, or index 0 if none is checked, then records it as the
	 * current file and starts loading it.
	 */
	private void loadSelectedFile() {
		int position = 0;
		for (int i = 0; i < pileNumChecked.size(); i++) {
			if (pileNumChecked.get(i)) {
				position = i;
				break;
			}
		}
		// The check for an empty list has to come before get(position), which would otherwise
		// throw for index 0.
		if (pileNumFiles.size() == 0) {
			showToast("没有数据文件");
			return;
		}
		File file = pileNumFiles.get(position);
		setFileName(FileHelper.getBaseName(file));
		setCurrentFile(file);
		loadAnalysisData(file);
	}
		
	/**
	 * Copies the current marker times, defect times, low-pass value and displayed points into
	 * analysisMode, then passes both models to FileHelper together with the handler.
	 */
	private void saveAnalysis(){
		analysisMode.setPileTopTime(pileTopTime);
		analysisMode.setPileBottomTime(pileBottomTime);
		analysisMode.setDefectTimes(mDefectTimes);
		analysisMode.setLowPass(lowPassValue);
		analysisMode.setmPointsComposite(curveView.getmPoints());
		if (mTestParamModle != null && analysisMode != null) {
			FileHelper.saveDataAsync(fileName, mTestParamModle, analysisMode, handler);
			saveTestParam();
		}
	}
	
	/**
	 * Clears the pile length or wave speed label on the curve after a marker moves, so a value
	 * computed for the old markers is not left on screen.
	 */
	private void clearPileLengthOrWaveSpeed() {
		curveView.setmPileLenOrWaveSpeed("");
		curveView.invalidate();
	}
	
	//---------------------Init Fun-------------------------------//
	private void initMoreDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_analysis_more, null);
		Button originalDataBtn = (Button) view.findViewById(R.id.btn_see_original_data);
		Button frequencyAnalysisBtn = (Button) view.findViewById(R.id.btn_frequency_domain_analysis);
		ImageView closeImg = (ImageView) view.findViewById(R.id.img_close_dialog_more);
		originalDataBtn.setOnClickListener(this);
		frequencyAnalysisBtn.setOnClickListener(this);
		closeImg.setOnClickListener(this);
		moreDialog = new Dialog(this);
		Window window = moreDialog.getWindow();
		// On the dialog's window the feature must be requested before setContentView, just as for
		// the activity.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		moreDialog.setContentView(view);
		WindowManager.LayoutParams params = window.getAttributes();
		// The dialog size is set to 70% of the screen width and height through the window's layout
		// parameters after the content is set.
		params.width = (int) (ScreenUtil.getScreenWidthPx() * 0.7F);
		params.height = (int) (ScreenUtil.getScreenHeightPx() * 0.7F);
		window.setAttributes(params);
	}
	
	/**
	 * Builds the two-level picker: the left list holds construct-site folders and the right list
	 * holds the data files of the selected folder. Each list of files has a parallel list of
	 * Boolean flags, and the adapter gets it through setSelected.
	 */
	private void initFileListDialog() {
		fileListView = LayoutInflater.from(this).inflate(R.layout.dialog_file_list, null);
		constructSiteList = (ListView) fileListView.findViewById(R.id.list_construct_site);
		pileNumList = (ListView) fileListView.findViewById(R.id.list_pile_num);
		fileListCloseImage = (ImageView) fileListView.findViewById(R.id.img_close);
		fileListDialog = new Dialog(this);
		fileListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		fileListDialog.setContentView(fileListView);
		constructSiteFiles = new ArrayList<File>();
		pileNumFiles = new ArrayList<File>();
		constructSiteChecked = new ArrayList<Boolean>();
		pileNumChecked = new ArrayList<Boolean>();
		constructSiteAdapter = new FileListAdapter(this, constructSiteFiles);
		pileNumAdapter = new FileListAdapter(this, pileNumFiles);
		constructSiteList.setAdapter(constructSiteAdapter);
		pileNumList.setAdapter(pileNumAdapter);
		constructSiteAdapter.setSelected(constructSiteChecked);
		pileNumAdapter.setSelected(pileNumChecked);
		constructSiteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				logDebug("position = " + position);
				constructSiteAdapter.select(position);
				String path = constructSiteFiles.get(position).getName();
				// Picking a site replaces the right-hand list with that folder's files, found by
				// the site's name.
				loadSubFileList(path);
				selectedConstructIndex = position;
			}
		});
		pileNumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pileNumAdapter.select(position);
				selectedPileIndex = position;
				// Picking a file closes the dialog and loads the checked entry through
				// loadSelectedFile.
				fileListDialog.dismiss();
				loadSelectedFile();
			}
		});
		refreshFileList();
		// On first open the first site is selected and its files listed, so the right list is not
		// empty when sites exist.
		if (constructSiteFiles.size() > 0) {
			constructSiteAdapter.select(0);
			String path = constructSiteFiles.get(0).getName();
			loadSubFileList(path);
		}
		
		fileListCloseImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fileListDialog.dismiss();
			}
		});
	}
	
	/**
	 * Refills the original lists from the working lists and processes each one with the same
	 * arguments. These lists are the baseline used by recover and by low pass.
	 */
	private void restoreSamplingPoints() {
		copyPoints(pointsOne, originalPointsOne);
		copyPoints(pointsTwo, originalPointsTwo);
		copyPoints(pointsThree, originalPointsThree);
		copyPoints(pointsFour, originalPointsFour);
		processPoints(originalPointsOne, false, 2000, mTestParamModle);
		processPoints(originalPointsTwo, false, 2000, mTestParamModle);
		processPoints(originalPointsThree, false, 2000, mTestParamModle);
		processPoints(originalPointsFour, false, 2000, mTestParamModle);
	}
	
	/**
	 * Both keyboard events flag the curve view and redraw it, so it can react to the layout
	 * change; the watcher is stopped in onDestroy.
	 */
	private void initKeyboardWatcher() {
		keyboardWatcher = new SoftKeyboardWatcher(getWindow().getDecorView());
		keyboardWatcher.setListener(new KeyboardVisibilityListener() {
			@Override
			public void onKeyboardShown() {
				logDebug("onKeyBoardShow()..............");
				if(curveView != null){
					curveView.setmIsKeyBoardChanged(true);
					curveView.invalidate();
				}
			}
			@Override
			public void onKeyboardHidden() {
				logDebug("onKeyBoardHide()..............");
				if(curveView != null){
					curveView.setmIsKeyBoardChanged(true);
					curveView.invalidate();
				}
			}
		});
		keyboardWatcher.startWatching();
	}
	
	/**
	 * Looks up every view in the layout and sends the clicks of the main buttons to this
	 * activity's onClick; the dialog controls are wired up separately.
	 */
	private void bindViews() {
		curveView = (AnalysisCurveView) findViewById(R.id.analysis_curveView);
		pileView = (PileView) findViewById(R.id.pile_view);
		closeImage = (ImageView) findViewById(R.id.img_close);
		titleText = (TextView) findViewById(R.id.text_title);
		editPileLengthImage = (ImageView) findViewById(R.id.img_edit_pile_len);
		editWaveSpeedImage = (ImageView) findViewById(R.id.img_edit_wave_speed);
		pileLengthText = (TextView) findViewById(R.id.text_pile_length);
		waveSpeedText = (TextView) findViewById(R.id.text_wave_speed);
		timeText = (TextView) findViewById(R.id.text_time);
		defectPositionText = (TextView) findViewById(R.id.text_defect_position);
		lowPassText  = (TextView) findViewById(R.id.text_low_pass);
		samplingIntervalText = (TextView) findViewById(R.id.text_sampling_interval);
		openFileButton = (Button) findViewById(R.id.btn_open_file);
		saveButton = (Button) findViewById(R.id.btn_save);
		firstGroup = (LinearLayout) findViewById(R.id.ll_first_group);
		arrowForwardButton = (Button) findViewById(R.id.btn_arrow_forward);
		arrowBackButton = (Button) findViewById(R.id.btn_arrow_back);
		pileTopButton = (Button) findViewById(R.id.btn_pile_top);
		pileBottomButton = (Button) findViewById(R.id.btn_pile_bottom);
		defectButton = (Button) findViewById(R.id.btn_defect);
		clearDefectButton = (Button) findViewById(R.id.btn_clear_defect);
		waveFormProcessButton = (Button) findViewById(R.id.btn_wave_form_process);
		pileLengthFixButton = (Button) findViewById(R.id.btn_pile_length_fix);
		backSamplingButton = (Button) findViewById(R.id.btn_back_sampling);
		secondGroup = (LinearLayout) findViewById(R.id.ll_sencond_group);
		lowPassButton = (Button) findViewById(R.id.btn_low_pass);
		zoomButton = (Button) findViewById(R.id.btn_zoom);
		returnToZeroButton = (Button) findViewById(R.id.btn_return_to_zero);
		recoverButton = (Button) findViewById(R.id.btn_recover);
		frontCutButton = (Button) findViewById(R.id.btn_front_cut);
		afterCutButton = (Button) findViewById(R.id.btn_after_cut);
		reverseButton = (Button) findViewById(R.id.btn_reverse);
		backButton = (Button) findViewById(R.id.btn_back);
		exponentialButton = (Button) findViewById(R.id.btn_exponential_amplification);
		moreButton  = (Button) findViewById(R.id.btn_more);
		
		closeImage.setOnClickListener(this);
		editPileLengthImage.setOnClickListener(this);
		editWaveSpeedImage.setOnClickListener(this);
		openFileButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		arrowForwardButton.setOnClickListener(this);
		arrowBackButton.setOnClickListener(this);
		pileTopButton.setOnClickListener(this);
		pileBottomButton.setOnClickListener(this);
		defectButton.setOnClickListener(this);
		clearDefectButton.setOnClickListener(this);
		waveFormProcessButton.setOnClickListener(this);
		pileLengthFixButton.setOnClickListener(this);
		backSamplingButton.setOnClickListener(this);
		lowPassButton.setOnClickListener(this);
		zoomButton.setOnClickListener(this);
		returnToZeroButton.setOnClickListener(this);
		recoverButton.setOnClickListener(this);
		frontCutButton.setOnClickListener(this);
		afterCutButton.setOnClickListener(this);
		reverseButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		exponentialButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
	}
	
	//---------------------Data Process-------------------------------//
	private void refreshFileList() {
		// The site list is replaced only when the helper returns a list; the flags are rebuilt
		// with one false per file, so both lists keep the same length.
		List<File> files = FileHelper.listTestDataFiles();
		if(files != null){
			constructSiteFiles.clear();
			constructSiteChecked.clear();
			for (int i = 0; i < files.size(); i++) {
				constructSiteFiles.add(files.get(i));
				constructSiteChecked.add(false);
			}
			constructSiteAdapter.notifyDataSetChanged();
		}
	}
	
	private void saveTestParam() {
		FileHelper.saveParams(mTestParamModle, handler);
	}

	/**
	 * Fresh model objects are created before each load, and the handler's load branch later reads
	 * the results from these fields; the curve's pile range is reset first, so old markers do not
	 * carry over.
	 */
	private void loadAnalysisData(File item) {
		analysisMode = new AnalysisMode();
		mTestParamModle = new TestParamModle();
		curveView.resetPileRange();
		FileHelper.loadDataAsync(item, analysisMode, mTestParamModle, handler);
	}
	
	private void setFileName(String name) {
		fileName = name;
	}
	
	/**
	 * Fills the pile list with the folder's files sorted by FileNameComparator, with one false
	 * flag per file, and selects the first. When the helper returns null, both lists are left
	 * empty.
	 */
	private void loadSubFileList(String path) {
		List<File> files = FileHelper.listFilesIn(path);
		pileNumChecked.clear();
		pileNumFiles.clear();
		if (files != null) {
			// 排序
			Collections.sort(files, new FileNameComparator());
			for (int i = 0; i < files.size(); i++) {
				pileNumFiles.add(files.get(i));
				pileNumChecked.add(false);
			}
			pileNumAdapter.select(0);
		}
		pileNumAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Recomputes the distance ticks and unit from the fix mode, the model values, the pile-top
	 * position and the sampling interval, then redraws the curve with them.
	 */
	private void updateCurveScale(){
		curveScaleHelper.setFixType(fixType);
		curveScaleHelper.setPileLength(mTestParamModle.getPileLength());
		curveScaleHelper.setWaveSpeed(mTestParamModle.getWaveSpeed());
		curveScaleHelper.setPileTopX(curveView.getRealXOfPileTopX());
		curveScaleHelper.setSamplingInterval(mTestParamModle.getSamplingInterval());
		curveScaleHelper.calculate();
		curveView.setmTickMarkMap(curveScaleHelper.getTickMarkMap());
		curveView.setmUnit(curveScaleHelper.getUnit());
		curveView.invalidate();
	}
	
	/**
	 * Used by back, close and the return-to-sampling button; the caller gets the current file
	 * under the key KEY_FILE together with RESULT_OK.
	 */
	private void finishWithResult() {
		Intent data = new Intent();
		data.putExtra("KEY_FILE", currentFile);
		setResult(RESULT_OK, data);
		finish();
	}
	
	/**
	 * 根据桩顶、桩底、缺陷时间，绘制标志。
	 */
	private void drawPileAndDefects(){
		// Marker positions are times divided by the sampling interval; for example, a pile-top
		// time of 1000 with an interval of 20 gives position 50.0.
		final float pileTopPos = analysisMode.getPileTopTime() * 1.0f /  mTestParamModle.getSamplingInterval();
		final float pileBottomPos = analysisMode.getPileBottomTime() * 1.0f / mTestParamModle.getSamplingInterval();
		float defectPos = 0;
		// Only the first stored defect time is placed as a curve marker, and only when its
		// position is above zero.
		if(analysisMode.getDefectTimes().size() >0){
			defectPos = analysisMode.getDefectTimes().get(0)* 1.0f / mTestParamModle.getSamplingInterval();
		}
		curveView.setMarkerByType("桩顶", pileTopPos);
		curveView.setMarkerByType("桩底", pileBottomPos);
		if (defectPos > 0) {
			logDebug("drawPileAndDefectsFromFile().....从文件中读取的缺陷时间 = "+ analysisMode.getDefectTimes().get(0));
			curveView.setMarkerByType("缺陷", (defectPos));
		}
		final float defectMarkPos = defectPos;
		// The pile view is updated later on its own message queue; the scale is recomputed only
		// when a pile top above zero exists, since the ticks are measured from it.
		pileView.post(new Runnable() {
			
			@Override
			public void run() {
				pileView.setPileRange(pileTopPos, pileBottomPos, defectMarkPos);
				if(pileTopPos > 0){
					updateCurveScale();
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(keyboardWatcher != null) keyboardWatcher.stopWatching();
	}
	
	// 默认返回当前测试数据
	public File getCurrentFile() {
		return currentFile;
	}
	
	/**
	 * The original lists must exist before a load completes, because restoreSamplingPoints copies
	 * into them. The incoming file and its base name come from the KEY_FILE extra.
	 */
	protected void initData() {
		originalPointsOne = new ArrayList<SamplingPoint>();
		originalPointsTwo = new ArrayList<SamplingPoint>();
		originalPointsThree = new ArrayList<SamplingPoint>();
		originalPointsFour = new ArrayList<SamplingPoint>();
		File file = (File) getIntent().getSerializableExtra("KEY_FILE");
		setCurrentFile(file);
		setFileName(FileHelper.getBaseName(file));
		analysisMode = new AnalysisMode();
		mTestParamModle = new TestParamModle();
		loadAnalysisData(file);
		curveScaleHelper = new CurveScaleHelper();
		curveParamHelper = new CurveParamHelper();
		// Moving the cursor on the curve refreshes the readouts and then the curve label.
		curveView.setmOnCurrentPostionChangListener(new Action() {
			@Override
			public void perform() {
				updateValueViews();
				updateCurveParams();
			}
		});
		initKeyboardWatcher();
		initMoreDialog();
	}

	/**
	 * Derives times, pile length, wave speed and defect position from the curve markers, shows
	 * them, and writes them back into mTestParamModle, the marker time fields and mDefectTimes.
	 */
	protected void updateValueViews() {
		if(mTestParamModle == null) return;
		titleText.setText("分 析 曲 线---" + fileName);
		int samplingInterval = mTestParamModle.getSamplingInterval();
		samplingIntervalText.setText(samplingInterval + "");
		// Marker times are sample indexes times the interval; for example, index 50 at interval 20
		// gives 1000.
		int pileTopTime = curveView.getRealXOfPileTopX() * samplingInterval;
		int pileBottomTime = curveView.getRealXOfPileBottomX() * samplingInterval;
		AnalysisActivity.this.pileTopTime = pileTopTime;
		AnalysisActivity.this.pileBottomTime = pileBottomTime;
		
		float pileLen = 0;
		float waveSpd = 0;
		if(fixType == FixType.PILE_LENGTH_FIX){
			pileLen = mTestParamModle.getPileLength();
			// Fixed length: speed = 2·L·10^6 / (bottom − top). For example, L = 10, top 1000 and
			// bottom 6000 give 2·10·10^6 / 5000 = 4000. A negative result (bottom before top) is
			// shown as 0.
			waveSpd = (float) (2 * pileLen * Math.pow(10, 6) / (pileBottomTime - pileTopTime));
			if (waveSpd < 0) {
				waveSpd = 0;
			}
			logDebug("waveSpeed = " + waveSpd);
			
			editPileLengthImage.setEnabled(true);
			editWaveSpeedImage.setEnabled(false);
			editPileLengthImage.setImageResource(R.drawable.btn_edit);
			editWaveSpeedImage.setImageResource(R.drawable.edit_disable);
		}else{
			waveSpd = mTestParamModle.getWaveSpeed();
			// Fixed speed inverts the same relation: 4000 · 5000 / (2·10^6) = 10. A negative
			// result is shown as 0.
			pileLen = (float) (waveSpd * (pileBottomTime - pileTopTime) / (Math.pow(10, 6) * 2));
			if(pileLen < 0){
				pileLen = 0;
			}
			
			editPileLengthImage.setEnabled(false);
			editWaveSpeedImage.setEnabled(true);
			editPileLengthImage.setImageResource(R.drawable.edit_disable);
			editWaveSpeedImage.setImageResource(R.drawable.btn_edit);
		}
		
		pileLengthText.setText(""+FormatUtil.formatTwoDecimals(pileLen));
		waveSpeedText.setText("" + FormatUtil.formatTwoDecimals(waveSpd));
		
		// The model takes the values back from the displayed text, so it holds exactly what the
		// user sees.
		mTestParamModle.setPileLength(Float.parseFloat(pileLengthText.getText().toString()));
		// Equal top and bottom times make the fixed-length division infinite; the model then
		// stores 0 instead of parsing the displayed text.
		if(waveSpd == Float.POSITIVE_INFINITY || waveSpd == Float.NEGATIVE_INFINITY){
			mTestParamModle.setWaveSpeed(0);
		}else{
			mTestParamModle.setWaveSpeed(Float.parseFloat(waveSpeedText.getText().toString()));
		}
		int currentTime = curveView.getRealXOfCurrentX() * samplingInterval;
		timeText.setText(currentTime + "");
		
		// The defect position scales the pile length by the first defect's fraction measured from
		// the pile top; for example, 0.4 of a 10 m pile gives 4.00.
		float defectPos = curveView.getPercentageOfFirstDefectFromPileTop() * pileLen;
		logDebug("setValueToView()根据百分比计算的缺陷位置 = " + defectPos);
		logDebug("setValueToView()缺陷占桩的百分比 = " + curveView.getPercentageOfFirstDefectFromPileTop());
		logDebug("setValueToView()桩长 = " + pileLen);
		defectPositionText.setText(""+ FormatUtil.formatTwoDecimals(defectPos));
		lowPassText.setText(""+ lowPassValue);
		
		// mDefectTimes is only rebuilt after a load has assigned it; it is cleared and refilled
		// from every defect X on the curve times the interval, so saveAnalysis stores the current
		// defects.
		if(mDefectTimes != null){
			mDefectTimes.clear();
			List<Integer> defectXs = curveView.getRealXsOfAllDefects();
			for(int i=0;i<defectXs.size();i++){
				mDefectTimes.add(defectXs.get(i) * samplingInterval);
				logDebug("setValueToView()的缺陷时间 = " + (defectXs.get(i) * samplingInterval));
			}
		}
	}
}
