/*
 * Retrofit interface of two POSTs that take prebuilt request bodies: api/login, and api/upload,
 * which also sends the given string as the Authorization header.
 */
package app.upload.changchun;

import com.example.domain.chang_chun.CommonReplyRs;
import com.example.domain.chang_chun.LoginReplyBeanRs;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface ChangchunApi {

    @POST("api/login")
    Call<LoginReplyBeanRs> login(@Body RequestBody body);

    @POST("api/upload")
    Call<CommonReplyRs> upload(@Body RequestBody body, @Header("Authorization") String authorization);
}
