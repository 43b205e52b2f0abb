/*
 * Uploads one saved test file to the Henan SOAP service. It reads the file into new model objects,
 * then sends start, channels 1 to 4, and end in that order. The result goes to the optional
 * listener and to the caller's success list or failure map.
 */
package app.remote.henan;

import app.error.CodedException;
import app.error.ServiceException;
import app.upload.RegionUploader;
import app.upload.UploadManager;

import com.example.domain.AnalysisMode;
import com.example.domain.TestParamModle;
import com.example.util.FileHelper;

import java.io.File;
import java.util.List;
import java.util.Map;

public class HenanUploadTask implements RegionUploader {

    private HenanSoapSender sender = new HenanSoapSender();

    @Override
    public void upload(File file, int all, int current, UploadManager.UploadListener listener,
                       List<String> uploadedFiles, Map<String, String> failedFiles) {
        // A null file returns without telling the listener or touching either collection.
        if (file == null) return;

        AnalysisMode analysisMode = new AnalysisMode();
        TestParamModle model = new TestParamModle();

        //读取文件
        FileHelper.readData(file, analysisMode, model, null, 0, 0);
        String fileName = FileHelper.getBaseNameSafe(file);
        try {
            //开始发送 （开始低应变指令 | 发送1--4通道 | 结束低应变指令）
            sender.sendLowStart(model, analysisMode);
            // Channels are numbered from 1, as buildChannelDataJson expects. A failure on any
            // channel stops the rest, and the end message is then never sent.
            for (int i = 0; i < 4; i++) {
                sender.sendChannelLow(model, analysisMode, i + 1);
            }
            sender.sendLowEnd(model);
            //结束发送

            if (listener != null) {
                listener.onFileResult(all, current, fileName, true, "上传成功");
            }
            uploadedFiles.add(fileName);

        } catch (ServiceException e) {
            e.printStackTrace();

            if (listener != null) {
                listener.onFileResult(all, current, fileName, false, e.getMessage());
            }
            // ServiceException records its message.
            failedFiles.put(fileName, e.getMessage());

        } catch (CodedException e) {
            e.printStackTrace();

            if (listener != null) {
                listener.onFileResult(all, current, fileName, false, e.getMessage());
            }
            // CodedException records getDetail in the map, while the listener gets getMessage.
            failedFiles.put(fileName, e.getDetail());
        }
    }
}
