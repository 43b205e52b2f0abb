package com.example.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.example.lowstraintestingdemo.R;
import com.example.util.FormatUtil;

public class LoginActivityGD extends BaseLocationActivity implements View.OnClickListener {

	private EditText edit_account_id;
	private Button btn_login;
	
	/**
	 * 读取已保存的凭证
	 */
	private void checkGps() {
		SharedPreferences preferences = getSharedPreferences(
				"SHARE_PREFERENCE_UPLOAD", Context.MODE_PRIVATE);
		String accountId = preferences.getString("KEY_VOUCHER", "");

		edit_account_id.setText(accountId);
	}

	private void requestPermissions() {
		edit_account_id = (EditText) findViewById(R.id.edit_voucher);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			String accountIdStr = edit_account_id.getText().toString();
			/**
			 * 空字符串验证
			 */
			if (FormatUtil.isBlank(accountIdStr)) {
				showToast("凭证不能为空....");
				return;
			}
			/**
			 * 暂存凭据
			 */
			SharedPreferences preferences = getSharedPreferences(
					"SHARE_PREFERENCE_UPLOAD",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("KEY_VOUCHER", accountIdStr);

			editor.commit();

			this.setResult(Activity.RESULT_OK);
			this.finish();
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login_gd);

		requestPermissions();
		checkGps();
	}
}
