/*
 * Settings screen with two reset rows. One clears the upload preferences, turns AppFlags.enabled
 * off and, after a dialog that cannot be cancelled, finishes every activity in ActivityStack and
 * starts the app's launch intent. The other clears a second preference file and confirms with a
 * toast.
 */
package com.example.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.example.lowstraintestingdemo.R;
import com.example.util.ActivityStack;

import app.config.AppFlags;

public class SettingsActivity extends BaseLocationActivity implements View.OnClickListener {

    private LinearLayout resetUploadLayout;
    private LinearLayout resetWhjkLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        bindViews();
    }

    private void clearUploadSettings() {
        final SharedPreferences preferences = getSharedPreferences("SHARE_PREFERENCE_UPLOAD", MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        // commit writes synchronously, so the cleared values are stored before the restart dialog
        // appears.
        editor.commit();
    }

    private void resetUploadSettings() {
        // A static flag: while the process lives, new BaseLocationActivity screens skip the GPS
        // check.
        AppFlags.enabled = false;
        clearUploadSettings();
        showResetDialog();
    }

    private void resetWhjkLogin() {
        SharedPreferences preferences;
        preferences = getSharedPreferences("SHARE_PREFERENCE_UPLOAD_FILE_WHJK", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
        showToast("重置成功");
    }


    private void bindViews(){
        resetUploadLayout = (LinearLayout) findViewById(R.id.ll_reset_upload);
        resetWhjkLayout = (LinearLayout) findViewById(R.id.ll_reset_whjk_login);
        resetUploadLayout.setOnClickListener(this);
        resetWhjkLayout.setOnClickListener(this);
    }

    /**
     * Not cancelable, so confirming is the only way out and always leads to the restart.
     */
    private void showResetDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle("提示")
                .setMessage("上传设置已重置，将会重启app")
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Finishes every screen pushed onto ActivityStack, this one included,
                        // before launching.
                        ActivityStack.finishAll();
                        restartApp();
                    }
                });
        builder.show();
    }

    private void restartApp() {
        // The package name must match this app's own package for a launch intent to be found.
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.example.lowstraintestingdemo");
        startActivity(intent);
    }


    @Override
    public void onClick(View v) {
        // Each row id maps to one reset; other ids are ignored.
        switch (v.getId()){
            case R.id.ll_reset_upload:
                resetUploadSettings();
                break;
            case R.id.ll_reset_whjk_login:
                resetWhjkLogin();
                break;
                default:
                    break;
        }
    }
}
