/*
 * Uploads one test file for Changchun. FileHelper reads the file into a fresh AnalysisMode and
 * TestParamModle, and UploadService sends them. Each outcome becomes one onFileResult call plus
 * one entry in the shared success list or failure map. A duplicate reported by the service counts
 * as a success.
 */
package app.upload.changchun;

import app.error.CodedException;
import app.error.ReasonException;
import app.error.ServiceException;
import app.upload.RegionUploader;
import app.upload.UploadManager;

import com.example.domain.AnalysisMode;
import com.example.domain.TestParamModle;
import com.example.util.FileHelper;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ChangchunUploader implements RegionUploader
  {
    private UploadService service;


    public ChangchunUploader()
      {
        service = new UploadService();
      }


    @Override
    public void upload(File file, int all, int current, UploadManager.UploadListener listener,
                       List<String> uploadedFiles, Map<String, String> failedFiles)
      {
        // A null file produces neither a callback nor an entry, so the batch totals leave it out.
        if (file == null) return;
        String fileName = FileHelper.getBaseNameSafe(file);
        AnalysisMode mode = new AnalysisMode();
        TestParamModle params = new TestParamModle();
        FileHelper.readData(file, mode, params, null, 0, 0);
        try
          {
            service.upload(params, mode);
            if (listener != null) listener.onFileResult(all, current, fileName, true, "上传成功");
            uploadedFiles.add(fileName);
          }
        catch (ServiceException e)
          {
            if (listener != null) listener.onFileResult(all, current, fileName, false, e.getMessage());
            failedFiles.put(fileName, e.getMessage());
            e.printStackTrace();
          }
        catch (ReasonException e)
          {
            if (listener != null) listener.onFileResult(all, current, fileName, false, e.getMessage());
            // The listener gets the exception message, but the failure map stores its reason.
            failedFiles.put(fileName, e.getReason());
            e.printStackTrace();
          }
        catch (CodedException e)
          {
            // Code 1 is raised by UploadService when the server answers HTTP 201.
            e.printStackTrace();
            // code 1 means the data was already uploaded
            if (e.getCode() == 1)
              {
                if (listener != null) listener.onFileResult(all, current, fileName, true, "上传成功");
                uploadedFiles.add(fileName);
              }
            else
              {
                if (listener != null) listener.onFileResult(all, current, fileName, false, e.getMessage());
                // For any other code the map keeps the exception detail, while the listener shows
                // its message.
                failedFiles.put(fileName, e.getDetail());
              }
          }
      }
  }
