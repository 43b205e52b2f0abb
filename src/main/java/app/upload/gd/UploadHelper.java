package app.upload.gd;

import android.content.Context;
import android.os.Handler;

import com.example.domain.AnalysisMode;
import com.example.domain.TestParamModle;
import com.example.util.Logger;
import com.example.util.ThreadPoolHelper;

/**
 * 执行上传操作
 */
public class UploadHelper {

    public UploadHelper() {
    }

    private void notifyResult(Handler handler, int result) {
        handler.sendEmptyMessage(
                result == 3 ? 20 : result == 2 ? 21 : result == 0 ? 22 : 23);
    }

    public void startUpload(final Context context, final TestParamModle testParam,
                            final AnalysisMode analysisMode, final Handler handler) {

        ThreadPoolHelper.executor.execute(new Runnable() {
            @Override
            public void run() {
                int result;
                WebServiceSender sender = new WebServiceSender(context);
                result = sender.sendBasicInfo(testParam);
                Logger.debug("UploadHelperGD", "result = " + result + "\n\n\n\n\n");
                for (int i = 1; i < 5; i++) {
                    result = sender.sendChannelData(testParam, analysisMode, i);
                    notifyResult(handler, result);
                    Logger.debug("UploadHelperGD", "result = " + result);
                }
            }
        });
    }

}
