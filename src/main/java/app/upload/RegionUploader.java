/*
 * Per-region upload of one file, which reports to the listener and records the file in the
 * caller's success list or failure map.
 */
package app.upload;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface RegionUploader
  {
    void upload(File file, int all, int current, UploadManager.UploadListener listener,
                List<String> uploadedFiles, Map<String, String> failedFiles);
  }
