/*
 * Runs an upload on the shared thread pool and reports progress to a Handler. It sends one
 * basic-info request, then channels 1 to 4, through the deprecated WebServiceSender methods, which
 * share the assembler's own basic-info id. A message is posted after each channel, so the handler
 * receives four messages per call.
 */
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

    /**
     * Maps a send result to a message code: 3 gives 20, 2 gives 21, 0 gives 22, and any other
     * value, such as 1, gives 23.
     */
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
                int basicResult = sender.sendBasicInfo(testParam);
                Logger.debug("UploadHelperGD", "result = " + basicResult + "\n\n\n\n\n");
                for (int i = 1; i < 5; i++) {
                    result = sender.sendChannelData(testParam, analysisMode, i);
                    // 基本信息上传失败时，各通道也按该失败通知
                    notifyResult(handler, basicResult != 0 ? basicResult : result);
                    Logger.debug("UploadHelperGD", "result = " + result);
                }
            }
        });
    }

}
