/*
 * Retrofit interface in which submit posts one TestData as the JSON body to the submit path.
 */
package app.remote.upload;

import com.example.domain.whjk.Result;
import com.example.domain.xyc.TestData;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface TestDataApi {

    /**
     * 提交一根桩的测试数据
     */
    @POST("submit")
    Call<Result<Object>> submit(@Body TestData testData);
}
