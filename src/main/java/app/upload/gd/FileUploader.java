/*
 * Uploads one recorded file as a set of web-service calls. The file is read into an AnalysisMode
 * and a TestParamModle, and a fresh UUID becomes the shared basic-info id. One basic-info request
 * and four channel requests then go out through a single WebServiceSender that this object keeps
 * for its lifetime. The file counts as uploaded only when all five requests return 0. The outcome
 * goes to the optional listener and into the caller's success list or failure map, both of which
 * must be non-null.
 */
package app.upload.gd;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.domain.AnalysisMode;
import com.example.domain.TestParamModle;
import com.example.util.FileHelper;
import com.example.util.FormatUtil;
import com.example.util.MyApplication;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.upload.RegionUploader;
import app.upload.UploadManager;

/**
 * 上传单个文件：基础信息加四个通道的数据，全部成功才算上传成功
 */
public class FileUploader implements RegionUploader {

    private WebServiceSender sender;

    public FileUploader() {
        this.sender = new WebServiceSender(MyApplication.getAppContext());
    }

    private String loadVoucher() {
        SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences("SHARE_PREFERENCE_UPLOAD", Context.MODE_PRIVATE);
        return preferences.getString("KEY_VOUCHER", "");
    }

    @Override
    public void upload(File file, int count, int index, UploadManager.UploadListener listener,
                       List<String> successFileNames, Map<String, String> failedFileNames) {
        if (file == null) {
            return;
        }

        String fileName = FileHelper.getBaseNameSafe(file);

        AnalysisMode analysisMode = new AnalysisMode();
        TestParamModle testParamModle = new TestParamModle();
        FileHelper.readData(file, analysisMode, testParamModle, null,
                0, 0);

        String basicInfoId = UUID.randomUUID().toString();

        int succeedCount = 0;
        int result;

        // The sender read the voucher from preferences when this uploader was built; if it was
        // blank then, it is read again here so that a voucher saved later is still used.
        if (FormatUtil.isBlank(sender.getVoucher())) {
            sender.setVoucher(loadVoucher());
        }

        result = sender.sendBasicInfo(testParamModle, basicInfoId);
        if (result == 0) {
            succeedCount += 1;
        }

        // Channels are sent even when the basic info failed, so succeedCount reaches 5 only when
        // the basic record and all four channels each returned 0.
        for (int i = 1; i < 5; i++) {
            result = sender.sendChannelData(testParamModle, analysisMode, i, basicInfoId);
            if (result == 0) {
                succeedCount += 1;
            }
        }

        if (succeedCount == 5) {
            if (listener != null) {
                listener.onFileResult(count, index, fileName, true, "上传成功");
            }
            successFileNames.add(fileName);
        } else {
            if (listener != null) {
                listener.onFileResult(count, index, fileName, false, "上传失败");
            }
            failedFileNames.put(fileName, "上传失败");
        }
    }
}
