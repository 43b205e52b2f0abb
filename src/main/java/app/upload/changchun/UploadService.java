/*
 * Talks to the Changchun service through ChangchunApi with blocking calls, so it has to run off
 * the main thread. upload builds the test body and sends it with the saved token as a Basic
 * authorization header. It then maps each reply to either a return value or an exception. On a
 * first 401 it logs in with the stored account, saves the new ticket as the token and tries once
 * more. Token, account and shangGangZheng all live in the SHARE_PREFERENCE_UPLOAD preferences,
 * which UploadManager also reads.
 */
package app.upload.changchun;

import android.content.Context;
import android.content.SharedPreferences;

import app.error.CodedException;
import app.error.ReasonException;
import app.error.ServiceException;
import app.upload.DataApiClient;
import app.upload.json.GsonProvider;

import com.google.gson.Gson;

import com.example.domain.AnalysisMode;
import com.example.domain.TestParamModle;
import com.example.domain.chang_chun.CommonReplyRs;
import com.example.domain.chang_chun.HttpResponseLoginRs;
import com.example.domain.chang_chun.HttpResponseRs;
import com.example.domain.chang_chun.LoginReplyBeanRs;
import com.example.util.ConsolePrinter;
import com.example.util.FormatUtil;
import com.example.util.MyApplication;

import retrofit2.Call;
import retrofit2.Response;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class UploadService
  {
    private RequestBuilder builder;
    private ChangchunApi api;
    private Gson gson;
    private ErrorMessages errors;


    public UploadService()
      {
        builder = new RequestBuilder();
        api = DataApiClient.getInstance().getRetrofit().create(ChangchunApi.class);
        gson = GsonProvider.getInstance().createGson();
        errors = new ErrorMessages();
      }


    private HttpResponseRs parseCommonResponse(Call<CommonReplyRs> call) throws IOException
      {
        HttpResponseRs rtn = new HttpResponseRs();
        // The status is stored before any body is read, so the 201 and 401 checks in upload still
        // work when no reply is parsed.
        Response<CommonReplyRs> response = call.execute();
        rtn.setHttpStatus(response.code());
        CommonReplyRs reply;
        if (response.code() == 200)
          {
            reply = response.body();
          }
        else
          {
            // A non-2xx reply may still carry a JSON body with a code. With no body, or a blank
            // one, the result holds only the status.
            ResponseBody body = response.errorBody();
            if (body == null) return rtn;
            String errorMsg = body.string();
            ConsolePrinter.print("errorMsg = " + errorMsg);
            if (FormatUtil.isBlank(errorMsg)) return rtn;
            reply = gson.fromJson(errorMsg, CommonReplyRs.class);
          }
        rtn.setCommonReplyGX(reply);
        return rtn;
      }


    private RequestBody toRequestBody(String content)
      {
        return RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), content);
      }


    private boolean isLoginSuccess(HttpResponseLoginRs rs)
      {
        // Success needs HTTP 200 and a reply with code 0; a missing reply counts as failure.
        return rs.getHttpStatus() == 200 && rs.getLoginReplyBeanGX() != null && rs.getLoginReplyBeanGX().getCode() == 0;
      }


    private boolean isSuccess(HttpResponseRs rs)
      {
        return rs.getHttpStatus() == 200 && rs.getCommonReplyGX() != null && rs.getCommonReplyGX().getCode() == 0;
      }


    private String[] readAccountCredentials()
      {
        Context c = MyApplication.getAppContext();
        SharedPreferences settings = c.getSharedPreferences("SHARE_PREFERENCE_UPLOAD", Context.MODE_PRIVATE);
        String accountId = settings.getString("KEY_ACCOUNT_ID", "");
        String accountSecret = settings.getString("KEY_ACCOUNT_SECRET", "");
        // App id and secret are fixed here; only the account pair comes from preferences.
        String appId = "YOUR_APP_ID";
        String appSecret = "YOUR_APP_SECRET";
        return new String[] { appId, appSecret, accountId, accountSecret };
      }


    private HttpResponseLoginRs parseLoginResponse(Call<LoginReplyBeanRs> call) throws IOException
      {
        HttpResponseLoginRs rtn = new HttpResponseLoginRs();
        Response<LoginReplyBeanRs> response = call.execute();
        rtn.setHttpStatus(response.code());
        // body() is null on a non-2xx answer, so isLoginSuccess fails and login reports code -1.
        LoginReplyBeanRs reply = response.body();
        rtn.setLoginReplyBeanGX(reply);
        return rtn;
      }


    private String getToken()
      {
        Context c = MyApplication.getAppContext();
        SharedPreferences settings = c.getSharedPreferences("SHARE_PREFERENCE_UPLOAD", Context.MODE_PRIVATE);
        // Empty until a login has saved a ticket.
        return settings.getString("KEY_TOKEN", "");
      }


    private void saveToken(HttpResponseLoginRs rs)
      {
        Context c = MyApplication.getAppContext();
        SharedPreferences settings = c.getSharedPreferences("SHARE_PREFERENCE_UPLOAD", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The login ticket is stored as the token. commit writes synchronously, so the retry in
        // upload reads the new value.
        editor.putString("KEY_TOKEN", rs.getLoginReplyBeanGX().getTicket());
        editor.commit();
      }


    private String getShangGangZheng()
      {
        Context c = MyApplication.getAppContext();
        SharedPreferences settings = c.getSharedPreferences("SHARE_PREFERENCE_UPLOAD", Context.MODE_PRIVATE);
        return settings.getString("KEY_SHANG_GANG_ZHENG", "");
      }


    /**
     * login
     */
    public HttpResponseLoginRs login(String appId, String appSecret, String accountId,
                                     String accountSecret) throws ReasonException, ServiceException
      {
        String json = builder.buildLoginJson(appId, appSecret, accountId, accountSecret);
        RequestBody body = toRequestBody(json);
        Call<LoginReplyBeanRs> call = api.login(body);
        try
          {
            HttpResponseLoginRs rs = parseLoginResponse(call);
            if (!isLoginSuccess(rs))
              {
                LoginReplyBeanRs reply = rs.getLoginReplyBeanGX();
                // Without a reply the code is -1, which gives "未知错误", while a reply code of -2
                // gives "令牌验证失败".
                int code = -1;
                if (reply != null) code = reply.getCode();
                String reason = errors.describeError(code);
                throw new ReasonException(code, reason);
              }
            // The ticket is saved only after a successful login.
            saveToken(rs);
            return rs;
          }
        catch (IOException e)
          {
            e.printStackTrace();
            // Network failures become a ServiceException carrying the IOException text.
            throw new ServiceException("网络请求发生了异常: " + e);
          }
      }


    public HttpResponseRs upload(TestParamModle modle, AnalysisMode mode) throws ReasonException, ServiceException, CodedException
      {
        // The public entry point allows one relogin.
        return upload(modle, mode, true);
      }


    /**
     * upload; on 401 logs in again and retries once (relogin), a second 401 is a failure
     */
    private HttpResponseRs upload(TestParamModle modle, AnalysisMode mode, boolean relogin) throws ReasonException, ServiceException, CodedException
      {
        String shangGangZheng = getShangGangZheng();
        // The body is rebuilt on every attempt, so a retry carries a new baseInfoId.
        String json = builder.buildTestData(modle, mode, shangGangZheng);
        RequestBody body = toRequestBody(json);
        String token = getToken();
        Call<CommonReplyRs> call = api.upload(body, "Basic " + token);
        try
          {
            HttpResponseRs rs = parseCommonResponse(call);
            // 201 is checked first and turned into code 1, which ChangchunUploader counts as a
            // success.
            if (rs.getHttpStatus() == 201)
              {
                final int code = 1;
                String msg = errors.describeError(code);
                throw new CodedException(code, msg);
              }
            // Trace of a 401 with relogin true: it reads the account, logs in (which saves a new
            // token), then calls itself with relogin false. If that call gets 401 again, it falls
            // through to isSuccess and throws CodedException with the reply code or -1. A failed
            // login throws ReasonException, which is caught below and rethrown.
            if (relogin && rs.getHttpStatus() == 401)
              {
                String[] credentials = readAccountCredentials();
                login(credentials[0], credentials[1], credentials[2], credentials[3]);
                return upload(modle, mode, false);
              }
            // Any status other than 200, or a nonzero reply code, ends here. CodedException from
            // here or from the retry passes out unchanged.
            if (!isSuccess(rs))
              {
                CommonReplyRs r = rs.getCommonReplyGX();
                int code = -1;
                if (r != null) code = r.getCode();
                String msg = errors.describeError(code);
                throw new CodedException(code, msg);
              }
            return rs;
          }
        catch (IOException e)
          {
            e.printStackTrace();
            throw new ServiceException("网络请求发生了异常: " + e);
          }
        catch (ReasonException e)
          {
            // A ReasonException from the relogin is rethrown as is.
            e.printStackTrace();
            throw e;
          }
      }
  }
