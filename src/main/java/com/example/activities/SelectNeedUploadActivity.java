/*
 * First screen of the setup chain. It asks once whether coordinates should be uploaded and saves
 * the answer and a first-run flag in SHARE_PREFERENCE_UPLOAD. It then forwards to
 * SelectAreaActivity for yes or MainActivity for no. The answer lives in the static
 * AppFlags.enabled, which MainActivity reads to show or hide its coordinate rows; later launches
 * restore that static from preferences and forward at once.
 */
package com.example.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import app.config.AppFlags;

import com.example.lowstraintestingdemo.R;

public class SelectNeedUploadActivity extends BaseLocationActivity implements View.OnClickListener {

    //是否上传坐标的radiogroup
    private RadioGroup uploadRadioGroup;
    private Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_need_upload);

        bindViews();

        applySavedChoice();
    }

    //第一次进入时等待用户选择，否则按之前保存的选择直接跳转
    private void applySavedChoice() {
        if (isFirstIntoUploadPage()) {
            //第一次进入：等待用户选择，确认后（saveNeedUpload）才将标识符设置为false
        }else {
            //这里如果之前保存过是否上传坐标的标识符，就直接读取
            //不是第一次进入本activity,就获取一下之前保存的是否上传坐标信息，设置为当前值
            AppFlags.enabled = isNeedUpload();
            if (AppFlags.enabled) {
                goToSelectArea();
            } else {
                goToMain();
            }
        }
    }

    private void bindViews() {
        uploadRadioGroup = (RadioGroup) findViewById(R.id.radio_group);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
    }

    private boolean isFirstIntoUploadPage() {
        SharedPreferences sp = getSharedPreferences("SHARE_PREFERENCE_UPLOAD", Context.MODE_PRIVATE);
        return sp.getBoolean("KEY_IS_FIRST_INTO_SELECT_NEED_UPLOAD", true);
    }

    /**
     * Defaults to false, so a missing value means no upload.
     */
    private boolean isNeedUpload() {
        SharedPreferences sp = getSharedPreferences("SHARE_PREFERENCE_UPLOAD", Context.MODE_PRIVATE);
        return sp.getBoolean("KEY_NEED_UPLOAD", false);
    }

    private void setFirstIntoUploadFlag(boolean first) {
        SharedPreferences sp = getSharedPreferences("SHARE_PREFERENCE_UPLOAD", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("KEY_IS_FIRST_INTO_SELECT_NEED_UPLOAD", first);
        editor.commit();
    }
    /**
     * Persists AppFlags.enabled as it stands, so callers set the flag first; both commits are
     * synchronous.
     */
    private void saveNeedUpload() {
        setFirstIntoUploadFlag(false);   //将是否第一次进入选择是否上传坐标页面的标识符设置为false
        SharedPreferences sp = getSharedPreferences("SHARE_PREFERENCE_UPLOAD", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("KEY_NEED_UPLOAD", AppFlags.enabled);
        editor.commit();
    }

    /**
     * finish() removes this screen, so going back does not reopen the choice.
     */
    private void goToMain() {
        Intent intent = new Intent(SelectNeedUploadActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void goToSelectArea() {
        Intent intent = new Intent(SelectNeedUploadActivity.this, SelectAreaActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // If neither radio button is checked, nothing is saved and the screen stays open,
                // since each branch tests one specific id.
                if (uploadRadioGroup.getCheckedRadioButtonId() == R.id.radio_btn_yes) {
                    AppFlags.enabled = true;
                    //保存上传标识
                    saveNeedUpload();

                    //跳转到地址选择界面
                    goToSelectArea();

                } else if (uploadRadioGroup.getCheckedRadioButtonId() == R.id.radio_btn_no) {
                    AppFlags.enabled = false;
                    //保存上传标识
                    saveNeedUpload();
                    goToMain();
                }
                break;

            default:
                break;
        }
    }

}
