/*
 * Logs a user in with account id and password, and stores the entered fields on success. login
 * checks both fields for blank, then runs the network check and the UploadService call on
 * ThreadPoolHelper's executor. The outcome comes back as a message code to LoginHandler. Only the
 * success code saves the three fields to SHARE_PREFERENCE_UPLOAD and finishes with RESULT_OK; the
 * failure codes only show a toast.
 */
package com.example.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.error.ReasonException;
import app.error.ServiceException;
import app.upload.changchun.UploadService;
import com.example.lowstraintestingdemo.R;
import com.example.util.FormatUtil;
import com.example.util.NetworkUtil;
import com.example.util.ThreadPoolHelper;

import java.lang.ref.SoftReference;

/**
 * 登录
 */
public class LoginActivityRs extends BaseLocationActivity implements View.OnClickListener {

	private EditText edit_account_id;
	private EditText edit_account_secret;
	private EditText edit_shang_gang_zheng;
	private Button btn_login;
	private UploadService loginClient;
	
	// 使用静态 Handler
	private Handler handler = new LoginHandler(this);

	/**
	 * 验证
	 */
	private void login() {
		// Read on the calling thread and made final so the background task can use them.
		final String accountId = edit_account_id.getText().toString();
		final String accountSecret = edit_account_secret.getText().toString();

		if (FormatUtil.isBlank(accountId)) {
			showToast("账号为空");
			return;
		}

		if (FormatUtil.isBlank(accountSecret)) {
			showToast("密码为空");
			return;
		}

		// 异步执行登录动作
		ThreadPoolHelper.executor.execute(new Runnable() {

			@Override
			public void run() {
				// Checked inside the task; without a network code 30 is posted and no login is
				// tried.
				if (!NetworkUtil.isNetworkAvailable(LoginActivityRs.this)) {
					handler.sendEmptyMessage(30);
					return;
				}

				try {
					//客户端登录
					loginClient.login("YOUR_APP_ID", "YOUR_APP_SECRET",
							accountId, accountSecret);
					
					 // Reached only when login returns without throwing.
					 handler.sendEmptyMessage(37);
				} catch (ServiceException e) {
					// ServiceException maps to 39, a generic network or server message;
					// ReasonException maps to 38, carrying its reason text in obj.
					handler.sendEmptyMessage(39);
					e.printStackTrace();
				} catch (ReasonException e) {
					Message msg = handler.obtainMessage(38);
					msg.obj = "" + e.getReason();
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		});

		logDebug("主线程接着执行......");
	}

	private void bindViews() {

		edit_account_id = (EditText) findViewById(R.id.edit_account_id);
		edit_account_secret = (EditText) findViewById(R.id.edit_account_secret);
		edit_shang_gang_zheng = (EditText) findViewById(R.id.edit_shang_gang_zheng);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
	}

	/**
	 * 暂存凭据
	 */
	private void saveCredentials() {
		// Reads the fields when the success message is handled, not when login started; the third
		// field is saved even if empty, since login never checks it.
		String accountIdStr = edit_account_id.getText().toString();
		String accountSecretStr = edit_account_secret.getText().toString();
		String shanGangZhengStr = edit_shang_gang_zheng.getText().toString();
		
		SharedPreferences preferences = getSharedPreferences("SHARE_PREFERENCE_UPLOAD",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("KEY_ACCOUNT_ID", accountIdStr);
		editor.putString("KEY_ACCOUNT_SECRET", accountSecretStr);
		editor.putString("KEY_SHANG_GANG_ZHENG", shanGangZhengStr);
		editor.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			login();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_rs);
		bindViews();
		loginClient = new UploadService();
	}
	
	// 静态 Handler
	private static class LoginHandler extends Handler {
		/**
		 * A soft reference keeps queued messages from holding the activity; once it is cleared,
		 * messages are ignored.
		 */
		private SoftReference<LoginActivityRs> activityRef;
		
		public LoginHandler(LoginActivityRs activity) {
			activityRef = new SoftReference<LoginActivityRs>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LoginActivityRs activity = activityRef.get();
			if (activity == null) return;
			
			switch (msg.what) {
			case 38:
				String result = (String) msg.obj;
				activity.showToast("登陆失败：" + result);
				break;
			case 30:
				activity.showToast("当前网络无法上网....");
				break;
			case 39:
				activity.showToast("网络异常或者服务器异常, 请检查网络或联系服务器管理员");
				break;

			case 37:
				// Credentials are saved before setResult and finish, so they are stored by the
				// time the caller gets RESULT_OK.
				activity.showToast("登陆成功");
				
				// 暂存凭据
				activity.saveCredentials();
				
				// 向Activity设置结果值
				activity.setResult(Activity.RESULT_OK);
				
				// 销毁Activity
				activity.finish();
				break;

			default:
				break;
			}
		}
	}
}
