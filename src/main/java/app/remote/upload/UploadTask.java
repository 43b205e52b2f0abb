/*
 * Uploads one saved test file through TestDataSubmitter. It reads the file into new model objects,
 * submits them, and records the outcome in the optional listener and in the caller's success list
 * or failure map.
 */
package app.remote.upload;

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

public class UploadTask implements RegionUploader {

    private TestDataSubmitter submitter = new TestDataSubmitter();

    @Override
    public void upload(File file, int all, int current, UploadManager.UploadListener listener, List<String> uploadedFiles, Map<String, String> failedFiles) {
        // A null file returns without telling the listener or touching either collection.
        if (file == null) return;

        AnalysisMode mode = new AnalysisMode();
        TestParamModle model = new TestParamModle();

        //读取文件
        FileHelper.readData(file, mode, model, null, 0, 0);
        String fileName = FileHelper.getBaseNameSafe(file);
        try {
            // Any exception this throws skips the success report, so a file ends up in exactly one
            // of the two collections.
            submitter.submit(model, mode, fileName);

            if (listener != null) {
                listener.onFileResult(all, current, fileName, true, "上传成功");
            }
            uploadedFiles.add(fileName);

        } catch (ServiceException e) {
            if (listener != null) {
                listener.onFileResult(all, current, fileName, false, e.getMessage());
            }
            // ServiceException records its message.
            failedFiles.put(fileName, e.getMessage());

            e.printStackTrace();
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
