/*
 * Lets the user enter a voucher, prefilled with the one saved last. A login tap rejects blank
 * input, saves the text under KEY_VOUCHER in SHARE_PREFERENCE_UPLOAD and finishes with RESULT_OK
 * for the caller.
 */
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

	private EditText edit_voucher;
	private Button btn_login;
	
	/**
	 * 读取已保存的凭证
	 */
	private void loadSavedVoucher() {
		SharedPreferences preferences = getSharedPreferences(
				"SHARE_PREFERENCE_UPLOAD", Context.MODE_PRIVATE);
		// Empty text when no voucher was saved yet.
		String voucher = preferences.getString("KEY_VOUCHER", "");

		edit_voucher.setText(voucher);
	}

	private void bindViews() {
		edit_voucher = (EditText) findViewById(R.id.edit_voucher);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			String voucherStr = edit_voucher.getText().toString();
			/**
			 * 空字符串验证
			 */
			if (FormatUtil.isBlank(voucherStr)) {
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
			editor.putString("KEY_VOUCHER", voucherStr);

			// commit writes synchronously, so the value is stored before the caller receives the
			// result.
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

		// The field must be bound before the saved voucher is loaded into it.
		bindViews();
		loadSavedVoucher();
	}
}
