/*
 * Collects an account name and secret, rejects blank input, then calls the login endpoint through
 * the Retrofit client shared by LowStrainClient. Only a response whose body status equals
 * ResultCode.SUCCESS goes further. That path stores the name, the secret and the header token in
 * private preferences, returns RESULT_OK to the caller and closes the screen. Every other outcome
 * shows a toast and leaves the form open for another try.
 */
package com.example.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.example.domain.whjk.Result;
import com.example.lowstraintestingdemo.R;
import com.example.util.FormatUtil;

import app.upload.LowStrainClient;
import app.remote.api.RemoteApi;
import app.remote.api.ResultCode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.Headers;

public class LoginActivityWhjk extends BaseLocationActivity implements View.OnClickListener {

    private EditText etAccountName;
    private EditText etAccountSecret;
    private Button buttonLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_whjk);

        bindViews();
    }

    /**
     * Must run after setContentView, because findViewById looks ids up in the inflated layout; the
     * activity itself is the button's listener, so clicks arrive in onClick below.
     */
    private void bindViews() {
        etAccountName = (EditText) findViewById(R.id.edit_account_id);
        etAccountSecret = (EditText) findViewById(R.id.edit_account_secret);
        buttonLogin = (Button) findViewById(R.id.btn_login);
        buttonLogin.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                login();
                break;
        }
    }

    //校验输入后登录，成功则保存账号、密码和token
    private void login() {
        // Text is taken as typed, untrimmed; the blank checks below return before any request is
        // built, so an empty field never reaches the server.
        final String accountName = etAccountName.getText().toString();
        final String accountSecret = etAccountSecret.getText().toString();
        if (FormatUtil.isBlank(accountName)) {
            showToast("用户名为空");//用户名为空
            return;
        }
        if (FormatUtil.isBlank(accountSecret)) {
            showToast("密码为空");//密码为空
            return;
        }
        // enqueue sends the request asynchronously, so login returns at once and the outcome
        // arrives only through this callback; accountName and accountSecret are final so the
        // callback can capture them for saving.
        LowStrainClient.getInstance().getRetrofit().create(RemoteApi.class).login(accountName, accountSecret).enqueue(new Callback<Result<String>>() {
            @Override
            public void onResponse(Call<Result<String>> call, Response<Result<String>> response) {
                Headers headers = response.headers();
                Result<String> responseBody = response.body();
                // Retrofit leaves body() null for a non-2xx reply such as 404 or 500, so the HTTP
                // code is shown instead of a server message.
                if (responseBody == null) {
                    showToast("登录失败：HTTP " + response.code());
                } else if (responseBody.getStatus() != ResultCode.SUCCESS.getCode()) {
                    showToast("" + responseBody.getMsg());
                } else {
                    // The token is read from the X-Authorization-With response header, not from
                    // the body; when that header is absent, get returns null and that null is what
                    // gets passed on for saving.
                    String token = headers.get("X-Authorization-With");
                    //持久化token, username, userSecret
                    saveCredentials(accountName, accountSecret, token);
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onFailure(Call<Result<String>> call, Throwable t) {
                // Runs when no HTTP response exists at all, such as no connection or a timeout.
                showToast("网络不可用，或服务器不可用");
            }
        });
    }

    private void saveCredentials(String accountName, String accountSecret, String token) {
        // All three values go to one private file; commit writes synchronously, so they are stored
        // before finish() lets the caller resume.
        SharedPreferences sp = getSharedPreferences("SHARE_PREFERENCE_UPLOAD_FILE_WHJK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("KEY_USER_NAME", accountName);
        editor.putString("KEY_PASSWORD", accountSecret);
        editor.putString("KEY_TOKEN", token);
        editor.commit();
    }


}
