/*
 * Checks a remote version file, offers an update, downloads and unpacks a zip, verifies the APK's
 * signer and opens the system installer. Control runs checkForUpdate, showUpdateDialog,
 * downloadUpdate, installApk, openInstaller, and onActivityResult resumes the chain after the
 * unknown-sources permission screen. The inBackground flag, set in onStop and cleared in onStart,
 * suppresses dialogs, toasts and installs while hidden. initNetworkReceiver makes every usable
 * network change re-run checkForUpdate.
 */
package app.update;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.example.util.ActivityStack;
import com.example.util.FileHelper;
import com.example.util.LoadingDialog;
import com.example.util.Logger;
import com.example.util.MyApplication;
import com.example.util.NetworkUtil;
import com.example.util.ThreadPoolHelper;
import com.example.util.ZipExtractor;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import okhttp3.Call;

public class UpdateFragment extends Fragment {
    /**
     * True between onStop and the next onStart; checked before showing UI or installing so nothing
     * pops up over another screen.
     */
    private boolean inBackground=false;
    /**
     * Shared working folder on external storage for the version file, the zip and the extracted
     * APK; prepareDownloadDir empties it before each download.
     */
    private String downloadDir= Environment.getExternalStorageDirectory().getAbsolutePath()+"/examplecorp/低应变桩基/版本";
    /**
     * Set after extraction so onActivityResult can retry installing the same APK once install
     * permission is granted.
     */
    private File downloadedFile;
    private Context context;
    private ConnectivityManager connectivityManager;
    private NetworkChangeReceiver networkReceiver;

    /**
     * A context passed here is replaced by the one given to onAttach once the fragment is
     * attached.
     */
    public UpdateFragment(Context context) {
        this.context=context;
    }

    /** 系统重建界面时用无参构造恢复本Fragment，context在onAttach中取得 */
    public UpdateFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context=context;
    }

    class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo=connectivityManager.getActiveNetworkInfo();
            // Only a connected network goes on; NetworkUtil.isNetworkAvailable then runs on
            // ThreadPoolHelper's executor rather than the broadcast thread, and checkForUpdate is
            // called from there.
            if (networkInfo!=null&&networkInfo.isConnected()) {
                ThreadPoolHelper.executor.execute(new Runnable() {
                    public void run() {
                        if (NetworkUtil.isNetworkAvailable(context)) {// 如果此时此刻网络质量良好，可以上网
                            Logger.debug("UpdateManager","监听到网络发生变化，且网络可以上网");
                            checkForUpdate();
                        }
                    }
                });
            }
        }
    }

    private void prepareDownloadDir() {
        File dir=new File(downloadDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        FileHelper.deleteContents(dir);//让文件夹处于空的状态
    }


    private void downloadUpdate() {
        prepareDownloadDir();
        File targetDir=new File(downloadDir);
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        File target=new File(targetDir,"lowStrain.zip");
        try {
            // A failure to pre-create the file is only logged; the download callback writes the
            // file itself.
            target.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The loading dialog is attached to the top activity and is dismissed in both onResponse
        // and onError.
        LoadingDialog.showLoadingDialog(ActivityStack.getTop(),"正在下载新版本");
        // Base URL comes from the update.base system property, falling back to the built-in
        // address; checkForUpdate uses the same base.
        OkHttpUtils.get().url(System.getProperty("update.base", "http://www.examplecorp.example/download/") + "lowStrain.zip").build().
                execute(new FileCallBack(downloadDir,"lowStrain.zip") {
                    // Runs after the whole zip is saved; expects the archive to hold lowStrain.apk
                    // at its top level, which is the path opened below.
                    public void onResponse(File response, int id) {
                        LoadingDialog.dismissLoadingDialog();
                        try {
                            // extractZip reports a damaged archive as false, not as an exception
                            if (!ZipExtractor.extractZip(response.getAbsolutePath(),downloadDir)) {
                                // Turning a false result into an IOException sends both failure
                                // kinds through the same toast-and-return path.
                                throw new IOException(response.getName());
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(context,"解压新版本失败",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The APK's presence is not checked here; a missing file is rejected later
                        // by the isFile test in hasSameSigner.
                        File apkFile=new File(downloadDir+"/lowStrain.apk");
                        downloadedFile=apkFile;
                        installApk(apkFile);
                    }

                    public void inProgress(float progress, long total, int id) {
                        super.inProgress(progress, total, id);
                    }

                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        LoadingDialog.dismissLoadingDialog();
                        Toast.makeText(context,"网络发生了错误："+ e.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void showUpdateDialog() {
        // Skips the prompt entirely while in background; the next network change or explicit
        // checkForUpdate call asks again.
        if (isInBackground()) {
            return;
        }
        AlertDialog.Builder dialog=new AlertDialog.Builder(ActivityStack.getTop());
        dialog.setTitle("提示");
        dialog.setMessage("有新版本app，请更新！！！");
        // Not cancelable and with only a positive button, so the dialog cannot be dismissed
        // without starting the download.
        dialog.setCancelable(false);
        dialog.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                downloadUpdate();
            }
        });
        dialog.show();
    }

    private void installApk(File file) {
        if (isInBackground()) {
            return;
        }
        // From Android O installing packages needs the per-app unknown-sources permission; without
        // it the settings screen opens with request code 1 and onActivityResult resumes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean status = context.getPackageManager().canRequestPackageInstalls();
            if (!status) {
                Uri packageURI = Uri.parse("package:"+ context.getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                startActivityForResult(intent, 1);// 跳转到授权页面，以便权限授权回调回来
            } else {
                openInstaller(file);
            }
        } else {
            openInstaller(file);
        }
    }

    /**
     * Accepts the file only if it parses as a package archive with this app's package name and a
     * signature array identical to the installed copy's; any missing piece returns false.
     */
    private boolean hasSameSigner(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !context.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares element by element in order, so a different signer count or
            // order fails.
            return installedInfo.signatures != null && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void openInstaller(File file) {
        // Refusing unsigned or differently signed APKs happens here, after permission handling and
        // just before the installer intent.
        if (!hasSameSigner(file)) {
            Logger.debug("UpdateManager","安装包签名与当前应用不一致，已取消安装");
            return;
        }
        Uri fileUri = null;
        Intent intent = null;
        // From Android N a file URI cannot be handed to another app, so a FileProvider content URI
        // with a read grant is used; the authority must match a provider the app registers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(context, "com.example.lowstraintestingdemo.fileprovider", file);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            fileUri = Uri.fromFile(file);
        }
        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug("UpdateManager","onStart...."+this);
        setInBackground(false);
    }
    @Override
    public void onStop() {
        super.onStop();
        Logger.debug("UpdateManager","onStop...."+this);
        setInBackground(true);
    }

    /**
     * Android O以上版本，如果App没有权限安装package，会通过startActivityForResult()跳转到授权页面，
     * 请求码就是1，从授权页面返回之后，这里会再次尝试安装
     **/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==1) {
            /**
             * 不管resultCode 是什么，只要已授权就去安装；未授权则不再跳转授权页面
             */
            setInBackground(false);
            // onStop ran while the settings screen covered this fragment, so the flag is reset
            // just above; otherwise installApk would return at once.
            Logger.debug("UpdateManager","onActivityResult....isBack = "+isInBackground());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
                return;
            }
            // downloadedFile is null if no download finished; hasSameSigner then returns false and
            // nothing installs.
            installApk(downloadedFile);
        }
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground=inBackground;
    }

    /**
     * 撤销监听
     */
    public void unregisterNetworkReceiver() {
        context.unregisterReceiver(networkReceiver);
    }

    /**
     * 注册监听，使得网络发生变化的时候，可以获得回调
     */
    private void registerNetworkReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new NetworkChangeReceiver();
        // CONNECTIVITY_ACTION is broadcast on every connectivity change, so checkForUpdate may run
        // several times in a row.
        context.registerReceiver(networkReceiver,intentFilter);
    }

    /**
     *  进行版本检查，版本的文本文件不进行压缩
     */
    public void checkForUpdate() {
       File targetDir=new File(downloadDir);
       if (!targetDir.exists()) {
           targetDir.mkdirs();// 递归创建目录
       }
       File target=new File(targetDir,"versionLowStrain.txt");
       try {
           target.createNewFile();
       } catch (IOException e) {
           e.printStackTrace();
       }
       OkHttpUtils.get().url(System.getProperty("update.base", "http://www.examplecorp.example/download/") + "versionLowStrain.txt").build().
               execute(new FileCallBack(downloadDir,"versionLowStrain.txt") {
                   public void onResponse(File response, int id) {

                       Logger.debug("UpdateManager","文件的路径是："+response.getAbsolutePath());
                       BufferedReader bufferedReader=null;
                       try {
                           bufferedReader=new BufferedReader(new InputStreamReader(new FileInputStream(response)));
                           String firstLine=bufferedReader.readLine();
                           // Expects a first line of the form label:number, e.g. "v:12" gives 12.
                           // A missing line, colon or number throws and is swallowed by the catch
                           // below, so nothing is shown.
                           String[] strings=firstLine.split(":");
                           int latestDownloadVersionCode=Integer.parseInt(strings[1]);
                           // Strictly greater only: equal codes count as up to date. If
                           // getVersionCode failed and returned -1, any remote code of 0 or more
                           // offers the update.
                           if (latestDownloadVersionCode>getVersionCode()) {
                               showUpdateDialog();//弹出是否版本升级的选择框
                           } else if (!isInBackground()){
                               Toast.makeText(context,"已经是最新版本",Toast.LENGTH_SHORT).show();
                           }
                       } catch (Exception e) {
                           e.printStackTrace();
                       } finally {
                           if (bufferedReader!=null) {
                               try {
                                   bufferedReader.close();
                               } catch (IOException e) {
                                   e.printStackTrace();
                               }
                           }
                       }
                   }
                   @Override
                   public void inProgress(float progress, long total, int id) {
                       super.inProgress(progress, total, id);
                       Logger.debug("UpdateManager","progress = " + progress * 100);
                   }
                   @Override
                   public void onError(Call call, Exception e, int id) {
                       e.printStackTrace();
                       Logger.debug("UpdateManager","错误信息："+ e.toString());
                       Toast.makeText(context,"网络发生了错误："+ e.getMessage(),Toast.LENGTH_SHORT).show();
                   }
               });
    }

    public int getVersionCode(){
        int versionCode=-1;
        PackageManager pm=context.getPackageManager();
        try {
            PackageInfo pi=pm.getPackageInfo(context.getPackageName(),0);
            versionCode=pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    /**
     * Sets connectivityManager from the application context before registering, so the receiver
     * never reads it as null; unregisterNetworkReceiver also needs this to have run first.
     */
    public void initNetworkReceiver() {
        //获得 ConnectivityManager 服务对象，用于获取当前网络状态
        connectivityManager=(ConnectivityManager)MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        registerNetworkReceiver(context);
    }
}
