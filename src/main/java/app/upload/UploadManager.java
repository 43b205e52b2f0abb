/*
 * Picks the region's uploader from the province and city saved in preferences, then uploads either
 * every entry of a folder or a single file on a background pool thread. Each batch gets a fresh
 * success list and failure map, which the uploader fills file by file and onFinish receives at the
 * end. An AtomicBoolean lets only one batch run at a time, and all listener callbacks run on the
 * pool thread, not the main thread.
 */
package app.upload;

import android.content.Context;
import android.content.SharedPreferences;

import app.upload.changchun.ChangchunUploader;
import app.remote.upload.UploadTask;
import app.upload.gd.FileUploader;
import app.remote.henan.HenanUploadTask;

import com.example.util.FileHelper;
import com.example.util.MyApplication;
import com.example.util.ThreadPoolHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class UploadManager
  {
    /**
     * Callbacks come in order: onStart, then onFileResult from the uploader for each file, then
     * onFinish.
     */
    public interface UploadListener
      {
        void onStart();


        void onFileResult(int all, int current, String fileName, boolean result, String detail);


        void onFinish(List<String> succ, Map<String, String> error); // key -- fileName, value -- error message
      }


    /**
     * Province and city joined by an underscore; this value alone decides which uploader is used.
     */
    private String region; // 省_市
    private RegionUploader uploader;
    private List<String> uploadedFiles;
    private Map<String, String> failedFiles;
    private UploadListener listener;
    private AtomicBoolean running;


    public UploadManager()
      {
        String[] pair = readRegion();
        region = pair[0] + "_" + pair[1];
        // A region that matches no branch leaves uploader null. Every file is then put into
        // failedFiles with the region in the message, and onFileResult is never called.
        if ("广东省_深圳市".equals(region))
          {
            uploader = new FileUploader();
          }
        else if ("吉林省_长春市".equals(region))
          {
            uploader = new ChangchunUploader();
          }
        else if ("吉林省_敦化市".equals(region))
          {
            uploader = new UploadTask();
          }
        else if ("河南省_济源市".equals(region))
          {
            uploader = new HenanUploadTask();
          }

        running = new AtomicBoolean();
        running.set(false);
      }


    private String[] readRegion()
      {
        Context c = MyApplication.getAppContext();
        SharedPreferences settings = c.getSharedPreferences("SHARE_PREFERENCE_UPLOAD", Context.MODE_PRIVATE);
        String province = settings.getString("KEY_AREA_PROVINCE", "");
        String city = settings.getString("KEY_AREA_CITY", "");
        return new String[] { province, city };
      }


    private void uploadFile(File f, int all, int current)
      {
        if (uploader == null)
          {
            failedFiles.put(FileHelper.getBaseNameSafe(f), "不支持的地区：" + region);
            return;
          }
        uploader.upload(f, all, current, listener, uploadedFiles, failedFiles);
      }


    public void setListener(UploadListener listener)
      {
        this.listener = listener;
      }


    public void uploadDirectory(final File root)
      {
        if (root == null) return;
        // A call made while a batch is running returns at once with no callback, and the running
        // batch is not affected.
        if (!running.compareAndSet(false, true)) return;
        ThreadPoolHelper.executor.execute(new Runnable(){
            @Override
            public void run()
              {
                uploadedFiles = new ArrayList<>();
                failedFiles = new HashMap<>();
                if (listener != null) listener.onStart();
                // listFiles returns null when root is not a readable directory. The folder name
                // then becomes the only failure, and onFinish still runs with it.
                File[] files = root.listFiles();
                if (files == null)
                  {
                    failedFiles.put(root.getName(), "文件夹不存在或无法读取");
                    files = new File[0];
                  }
                for (int i = 0; i < files.length; i++)
                  {
                    // all is the entry count and current is 1-based, so three entries give (3,1),
                    // (3,2), (3,3). Subfolders are passed to the uploader just like files.
                    uploadFile(files[i], files.length, i + 1);
                  }
                if (listener != null) listener.onFinish(uploadedFiles, failedFiles);
                running.set(false);
              }
          });

      }


    public void uploadSingle(final File file)
      {
        if (!running.compareAndSet(false, true)) return;
        ThreadPoolHelper.executor.execute(new Runnable(){
            @Override
            public void run()
              {
                uploadedFiles = new ArrayList<>();
                failedFiles = new HashMap<>();
                if (listener != null) listener.onStart();
                uploadFile(file, 1, 1);
                if (listener != null) listener.onFinish(uploadedFiles, failedFiles);
                running.set(false);
              }
          });

      }
  }
