/*
 * Retrofit service with two POST endpoints: a multipart file upload that sends a token in the
 * X-Authorization-With header, and a form-encoded login. The fixed headers on upload are the ones
 * TimeoutInterceptor reads, and they raise all three timeouts to 600000 ms, ten minutes.
 */
package app.remote.api;

import com.example.domain.whjk.Result;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import okhttp3.MultipartBody;

public interface RemoteApi {

    /**
     * 上传文件
     */
    @Multipart
    @Headers({
            "CONNECT_TIMEOUT:600000",
            "READ_TIMEOUT:600000",
            "WRITE_TIMEOUT:600000"
    })
    @POST("upload")
    Call<Result<Object>> upload(@Part MultipartBody.Part body, @Header("X-Authorization-With") String authorization);

    /**
     * 登录
     */
    @FormUrlEncoded
    @POST("login")
    Call<Result<String>> login(@Field("userName") String userName, @Field("password") String password);
}
