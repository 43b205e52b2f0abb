/*
 * Submits one test to the remote API. TestDataMapper builds the TestData, and a Retrofit call then
 * sends it synchronously. A non-200 HTTP reply, a nonzero result status, or a network failure each
 * ends in an exception, so a normal return means the server accepted the data.
 */
package app.remote.upload;

import app.upload.XyLowStrainClient;

import com.example.domain.AnalysisMode;
import com.example.domain.TestParamModle;
import com.example.domain.whjk.Result;
import com.example.domain.xyc.TestData;

import retrofit2.Call;
import retrofit2.Response;

import java.io.IOException;

import app.error.CodedException;
import app.error.ServiceException;

public class TestDataSubmitter {

    private TestDataMapper converter;
    private TestDataApi api;

    public TestDataSubmitter() {
        converter = new TestDataMapper();
        // The API is made once per submitter from XyLowStrainClient's shared Retrofit instance.
        api = XyLowStrainClient.getInstance().getRetrofit().create(TestDataApi.class);
    }

    /**
     * 提交上传数据
     *
     * @param model        保存测试参数设置的对象
     * @param analysisMode 保存捶测的测试数据的对象
     * @param fileName     文件名
     */
    public void submit(TestParamModle model, AnalysisMode analysisMode, String fileName)
            throws ServiceException, CodedException {
        TestData testData = converter.toTestData(model, analysisMode, fileName);
        Call<Result<Object>> call = api.submit(testData);

        try {
            Response<Result<Object>> response = call.execute();
            // Only 200 counts as a reply. Any other code, such as 201 or 500, raises
            // ServiceException with that code.
            if (response.code() == 200) {
                Result<Object> result = response.body();
                // A nonzero status becomes CodedException with the server's own status and
                // message.
                if (result.getStatus() != 0) {
                    throw new CodedException(result.getStatus(), result.getMsg());
                }
            } else {
                throw new ServiceException("服务器异常...http请求码: " + response.code());
            }

        } catch (IOException e) {
            e.printStackTrace();
            // The IOException cause is printed but not attached.
            throw new ServiceException("网络请求发生了异常");
        }
    }
}
