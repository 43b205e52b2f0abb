/*
 * Shows sampling data read from a saved file instead of collecting it live. The file comes in as
 * the KEY_FILE extra and is read before super.onCreate, so it is set before anything the parent's
 * creation triggers; loadSamplingPoints then loads that file. Collection controls are hidden, the
 * save and delete buttons get a fixed height, network receiver registration is overridden to do
 * nothing, and saving only rebuilds the analysis data.
 */
package com.example.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.example.domain.AnalysisMode;
import com.example.util.FileHelper;
import com.example.util.ScreenUtil;

import java.io.File;

public class ShowOriginalDataActivity extends CollectDataActivity {


    private File file;

    // Hides the collection controls that are not used when showing saved data.
    private void hideCollectControls() {

        getBigLayout().setVisibility(View.GONE);
        getWifiIcon().setVisibility(View.GONE);
        getBatteryView().setVisibility(View.GONE);
        getBatteryText().setVisibility(View.GONE);
        getPileNumText().setVisibility(View.GONE);
        getPileNumButton().setVisibility(View.GONE);
        getSamplingButton().setVisibility(View.GONE);
        getAnalysisCurveButton().setVisibility(View.GONE);
        getSettingButton().setVisibility(View.GONE);
        getSingleSamplingButton().setVisibility(View.GONE);
        getUploadPileButton().setVisibility(View.GONE);
        getUploadButton().setVisibility(View.GONE);
        getCompositeLayout().setVisibility(View.GONE);
        getPileNumLayout().setVisibility(View.GONE);
    }

    private void resizeSaveAndDeleteButtons() {

        resizeButton(getSaveButton());
        resizeButton(getDeleteWaveButton());

    }

    /**
     * Weight 0 with a fixed 50 dp height stops the button from taking a weighted share of the row;
     * its layout params must be LinearLayout.LayoutParams or the cast fails.
     */
    private void resizeButton(Button button) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
        layoutParams.weight = 0f;
        layoutParams.height = (int) ScreenUtil.dpToPx(50);
        button.setLayoutParams(layoutParams);
    }

    @Override
    protected void saveSamplingData() {
        prepareAnalysisData();
    }

    @Override
    protected void loadSamplingPoints() {
        super.loadOfflineFile(file);
    }

    /**
     * Overridden empty, so the parent's registration step does nothing on this screen.
     */
    @Override
    protected void registerNetworkReceiver() {
        // do nothing;
    }

    @Override
    protected void prepareAnalysisData() {

        // The new AnalysisMode is kept both in analysisMode and in the local variable. It holds
        // the four sample lists themselves as they stand now.
        pendingSave = true;

        final AnalysisMode analysisMode = this.analysisMode = new AnalysisMode();
        analysisMode.setmPointsOne(samplingPoints1);
        analysisMode.setmPointsTwo(samplingPoints2);
        analysisMode.setmPointsThree(samplingPoints3);
        analysisMode.setmPointsFour(samplingPoints4);

        // Runs only after all four lists are attached to the new analysis.
        computeCompositeCurve();

    }

    @Override
    protected void setTitleText(String title) {
        // Ignores the title argument and always shows the saved file's base name.
        titleText.setText("原始曲线---" + FileHelper.getBaseName(file));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Intent intent = getIntent();
        file = (File) intent.getSerializableExtra("KEY_FILE");
        super.onCreate(savedInstanceState);
        hideCollectControls();
        resizeSaveAndDeleteButtons();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Hidden again on every start, after super.onStart has run.
        getPileNumButton().setVisibility(View.GONE);
    }
}
