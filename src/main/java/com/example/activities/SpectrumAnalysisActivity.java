/*
 * Frequency-domain screen for the composite curve of one analysis. onCreate binds the views, reads
 * the AnalysisMode and TestParamModle extras and hands the composite points to SpectrumView2
 * together with the sampling interval. The amplitude and frequency readouts follow the view's
 * current point: they are refreshed after loading, when the view reports a position change, and
 * after each left or right move. The A and B buttons add, undo and clear red and blue markers on
 * the view.
 */
package com.example.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.domain.AnalysisMode;
import com.example.domain.SamplingPoint;
import com.example.domain.TestParamModle;
import com.example.lowstraintestingdemo.R;
import com.example.util.FormatUtil;
import com.example.view.customView.SpectrumView2;

import java.util.List;

import callback.Action;

/**
 * 频域分析
 */
public class SpectrumAnalysisActivity extends BaseSamplingActivity implements View.OnClickListener {

    private ImageView closeButton;
    private SpectrumView2 spectrumView;
    private TextView amplitudeText;
    private TextView frequencyText;
    private Button leftButton;
    private Button rightButton;
    private Button markAButton;
    private Button markBButton;
    private Button cancelAButton;
    private Button cancelBButton;
    private Button clearAButton;
    private Button clearBButton;
    private TextView titleView;

    /**
     * Only its composite point list is read here.
     */
    private AnalysisMode analysisMode;
    /**
     * Supplies the sampling interval passed to the spectrum view.
     */
    private TestParamModle testParamModel;
    /**
     * Set in showCompositeSpectrum and read later by the posted runnable.
     */
    private List<SamplingPoint> samplingPoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spectrum_analysis);

        bindViews();

        Intent intent = getIntent();
        // Both extras are required. showCompositeSpectrum dereferences analysisMode and
        // testParamModel without null checks.
        analysisMode = (AnalysisMode) intent.getSerializableExtra("KEY_ANALYSIS_MODLE");
        testParamModel = (TestParamModle) intent.getSerializableExtra("KEY_TEST_PARAM_MODLE");
        // A missing file-name extra is concatenated as the text null.
        titleView.setText("频域分析---"+intent.getStringExtra("KEY_FILE_NAME"));

        logDebug("mAnalysisMode = " + analysisMode);
        logDebug("mTestParamModle = " + testParamModel);

        showCompositeSpectrum();
    }

    private void showCompositeSpectrum() {

        samplingPoints = analysisMode.getmPointsComposite();

        // Posting queues the load on the UI thread to run after onCreate returns, and the readouts
        // are refreshed only once the samples are loaded.
        spectrumView.post(new Runnable() {
            @Override
            public void run() {
                // The whole composite list is analysed; when built by computeComposite it holds
                // 1024 points.
                spectrumView.loadSamples(
                        samplingPoints,
                        testParamModel.getSamplingInterval(),
                        samplingPoints.size()
                );
                updateReadouts();
            }
        });

        // Keeps the readouts current when the view itself changes its current point.
        spectrumView.setmOnCurrentPostionChangListener(new Action() {
            @Override
            public void perform() {
                updateReadouts();
            }
        });

    }


    /**
     * Every button and the close icon route to this activity's onClick.
     */
    private void bindViews() {
        titleView = (TextView) findViewById(R.id.text_title);
        closeButton = (ImageView) findViewById(R.id.img_close);
        spectrumView = (SpectrumView2) findViewById(R.id.spectrum_view_2);
        amplitudeText = (TextView) findViewById(R.id.text_amplitude);
        frequencyText = (TextView) findViewById(R.id.text_frequency);
        leftButton = (Button) findViewById(R.id.btn_left);
        rightButton = (Button) findViewById(R.id.btn_right);
        markAButton = (Button) findViewById(R.id.btn_mark_a);
        markBButton = (Button) findViewById(R.id.btn_mark_b);
        cancelAButton = (Button) findViewById(R.id.btn_cancel_a);
        cancelBButton = (Button) findViewById(R.id.btn_cancel_b);
        clearAButton = (Button) findViewById(R.id.btn_clear_a);
        clearBButton = (Button) findViewById(R.id.btn_clear_b);

        closeButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        markAButton.setOnClickListener(this);
        markBButton.setOnClickListener(this);
        cancelAButton.setOnClickListener(this);
        cancelBButton.setOnClickListener(this);
        clearAButton.setOnClickListener(this);
        clearBButton.setOnClickListener(this);
    }

    /**
     * Both values come from the view's current point and are shown with two decimals.
     */
    private void updateReadouts() {
        amplitudeText.setText(FormatUtil.formatTwoDecimals(spectrumView.getAmplitudeOfCurrentPoint()));
        frequencyText.setText(FormatUtil.formatTwoDecimals(spectrumView.getFrequencyOfCurrentPoint()));
    }

    @Override
    public void onClick(View view) {
        // Ids without a case are ignored.
        switch (view.getId()) {
            case R.id.img_close:
                // Closing just finishes the screen; nothing is returned to the caller.
                finish();
                break;
            case R.id.btn_left:
                // Readouts are refreshed right after each move.
                spectrumView.moveLeft();
                updateReadouts();
                break;
            case R.id.btn_right:
                spectrumView.moveRight();
                updateReadouts();
                break;
            case R.id.btn_mark_a:
                // The A buttons act on the red markers and the B buttons on the blue ones.
                spectrumView.addRedMarker();
                break;
            case R.id.btn_cancel_a:
                spectrumView.removeLastRedMarker();
                break;
            case R.id.btn_mark_b:
                spectrumView.addBlueMarker();
                break;
            case R.id.btn_cancel_b:
                spectrumView.removeLastBlueMarker();
                break;
            case R.id.btn_clear_a:
                spectrumView.clearRedMarkers();
                break;
            case R.id.btn_clear_b:
                spectrumView.clearBlueMarkers();
                break;
        }
    }

}
