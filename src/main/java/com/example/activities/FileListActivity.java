/*
 * Lists construct site folders and the pile data files inside the selected site, draws the
 * selected file's sampling curve, and lets the user delete, open, share, upload or send that data.
 * Selection is kept twice: as Boolean flag lists handed to the two adapters, and as the index
 * fields selectedConstructIndex and selectedPileIndex, which the click and delete handlers keep in
 * step. Background work such as data loading, zipping, connectivity checks and per-pile uploads
 * reports back through UiHandler with integer message codes, so the UI changes run on the
 * handler's thread. Uploads first check for a stored login in shared preferences. When none is
 * found, they start a login screen, and its result in onActivityResult resumes the same upload.
 * initViews must run before initData, which wires the adapters, dialogs, uploader and update
 * fragment.
 */
package com.example.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import adapter.FileListAdapter;
import adapter.UploadErrorAdapter;
import sort.FileNameComparator;
import app.update.UpdateFragment;
import app.upload.LowStrainClient;
import app.upload.UploadManager;
import app.config.AppFlags;
import app.upload.gd.UploadHelper;
import app.remote.api.RemoteApi;
import app.remote.api.ResultCode;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.example.domain.AnalysisMode;
import com.example.domain.SamplingPoint;
import com.example.domain.TestParamModle;
import com.example.domain.chang_chun.UploadFailureBean;
import com.example.domain.chang_chun.UploadProgressBean;
import com.example.domain.whjk.Result;
import com.example.lowstraintestingdemo.R;
import com.example.util.FileHelper;
import com.example.util.FileZipper;
import com.example.util.FormatUtil;
import com.example.util.LoadingDialog;
import com.example.util.NetworkUtil;
import com.example.util.ThreadPoolHelper;
import com.example.view.customView.SamplingCureView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Implements View.OnClickListener so that a single onClick handles every button, the curve view
 * and the dialog's confirm button, switching on the view id.
 */
public class FileListActivity extends NetworkAwareActivity implements View.OnClickListener {

    /**
     * Decides how checkLoginAndUpload ends: ConstructSite uploads the whole checked site folder,
     * and Pile uploads only the selected data file.
     */
    enum UploadTarget {
        Pile,
        ConstructSite,
    }

    private SamplingCureView curveView;
    private ListView constructSiteList;
    private ListView pileList;
    private Button deleteConstructSiteButton;
    private Button deleteDataButton;
    private Button openDataButton;
    private Button uploadConstructSiteButton;
    private Button uploadPileButton;
    private Button shareConstructButton;
    private Button sendToAnalysisButton;
    private TextView fileCountText;

    private Dialog uploadProgressDialog;
    private LinearLayout progressLayout;
    private LinearLayout currentFileLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView currentFileText;
    private TextView uploadResultText;
    private ListView errorList;
    private Button confirmButton;

    private Dialog loadingDialog;

    /**
     * constructSites and constructSelected are parallel lists: entry i of the flags says whether
     * site i is checked. Every add, clear and remove below touches both lists, so their sizes stay
     * equal.
     */
    private List<File> constructSites;
    /**
     * dataFiles and dataSelected are the same kind of parallel pair for the piles of the current
     * site. loadPiles rebuilds both lists together.
     */
    private List<File> dataFiles;
    private List<Boolean> constructSelected;
    private List<Boolean> dataSelected;
    private FileListAdapter constructSiteAdapter;
    private FileListAdapter dataAdapter;
    /**
     * Index of the current site. It becomes -1 after the last site is deleted, which is why the
     * delete dialog and zipSelectedConstructSite both check it before use.
     */
    private int selectedConstructIndex = 0;
    private int selectedPileIndex = 0;

    private AnalysisMode analysisMode;
    private TestParamModle testParam;

    /**
     * Written by zipSelectedConstructSite and read by uploadZip once message 27 arrives, so it
     * always names the zip from the most recent zipping run.
     */
    private File zipFile;

    private UploadManager pileUploader;

    private UpdateFragment updateFragment;

    private ImageView closeImage;

    /**
     * Created while the activity is being constructed. The no-argument Handler constructor binds
     * to the current thread's looper, so messages are handled on that thread.
     */
    private UiHandler uiHandler = new UiHandler(new SoftReference<>(this));

    /**
     * Dispatches background results to the activity on the UI thread.
     */
    private static class UiHandler extends Handler {
        /**
         * Holding the activity through a soft reference, inside a static nested class that has no
         * implicit outer reference, keeps pending messages from holding the activity strongly.
         */
        private SoftReference<FileListActivity> activityRef;

        public UiHandler(SoftReference<FileListActivity> activity) {
            this.activityRef = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity has been collected, the message is dropped instead of touching
            // views that no longer exist.
            FileListActivity activity = activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                // Codes 22 and 23 only show a toast. Codes 15 and 16 follow a data load: 15 draws
                // the curve from analysisMode and 16 shows a toast.
                case 22:
                    activity.showToast("\u53d1\u9001\u6570\u636e\u5230\u76d1\u7ba1\u5e73\u53f0\u6210\u529f");
                    break;
                case 23:
                    activity.showToast("\u53d1\u9001\u6570\u636e\u5230\u76d1\u7ba1\u5e73\u53f0\u5931\u8d25");
                    break;
                case 15:
                    activity.drawCurve();
                    break;
                case 16:
                    activity.showToast("\u8bfb\u53d6\u6d4b\u8bd5\u6570\u636e\u5931\u8d25");
                    break;
                case 21:
                    activity.showServerErrorDialog();
                    break;
                case 20:
                    activity.showNoInternetDialog();
                    break;
                // 27 and 28 come from the zip task in zipSelectedConstructSite. On success (27),
                // the shared LoadingDialog is closed and the zip is uploaded.
                case 27:
                    LoadingDialog.dismissLoadingDialog();
                    activity.uploadZip();
                    break;
                // On a zip failure, both dialogs are closed: the shared LoadingDialog and the
                // activity's own loadingDialog, which zipSelectedConstructSite showed and nothing
                // else would dismiss.
                case 28:
                    LoadingDialog.dismissLoadingDialog();
                    activity.loadingDialog.dismiss();
                    activity.showToast("\u751f\u6210\u538b\u7f29\u6587\u4ef6\u5931\u8d25....");
                    break;
                // 29 and 30 come from the connectivity check started by the share button. Both
                // first close the shared loading dialog that the button opened.
                case 29:
                    LoadingDialog.dismissLoadingDialog();
                    activity.shareConstruct();
                    break;
                case 30:
                    LoadingDialog.dismissLoadingDialog();
                    activity.showToast("\u5f53\u524d\u7f51\u7edc\u65e0\u6cd5\u4e0a\u7f51....");
                    break;
                // Re-reads the test parameters. A null result aborts with a toast before any
                // upload starts. Otherwise UploadHelper receives the activity, the parameters,
                // analysisMode and this handler.
                case 31:
                    activity.testParam = FileHelper.readParamFile(activity.testParam);
                    if (activity.testParam == null) {
                        activity.showToast("\u539f\u59cb\u6570\u636e\u7684\u53c2\u6570\u4fe1\u606f\u88ab\u635f\u574f\uff0c\u65e0\u6cd5\u4e0a\u4f20!!!");
                        return;
                    }
                    UploadHelper helper = new UploadHelper();
                    helper.startUpload(activity, activity.testParam, activity.analysisMode, this);
                    break;
                case 32:
                    activity.showToast("\u8bfb\u53d6\u4e0a\u4f20\u6587\u4ef6\u5931\u8d25");
                    break;
                case 40: // upload started
                    activity.showUploadProgress();
                    break;
                // msg.obj is the failure map from UploadManager.onFinish; an empty map means every
                // pile succeeded.
                case 41: // upload finished, obj holds the failures
                    Map<String, String> uploadFailList = (Map<String, String>) msg.obj;
                    activity.showUploadResult(uploadFailList);
                    break;
                case 42: // progress of a single pile
                    UploadProgressBean progressBean = (UploadProgressBean) msg.obj;
                    activity.showProgress(progressBean);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Logs in first if no user name is stored, otherwise zips and uploads the construct site.
     */
    private void sendToAnalysisSystem() {
        // Index 0 of the credentials is the stored user name. A blank name sends the user to the
        // login screen with request code 4 instead of zipping.
        String[] params = getUploadCredentials();
        boolean notLogined = FormatUtil.isBlank(params[0]);
        if (notLogined) {
            loginWhjk();
        } else {
            // Once logged in, the site is zipped. A successful zip posts message 27, which calls
            // uploadZip.
            zipSelectedConstructSite();
        }
    }

    /**
     * Sharing only zips. Because zip success posts message 27, sharing ends in the same uploadZip
     * call as sendToAnalysisSystem, without its login check.
     */
    private void shareConstruct() {
        zipSelectedConstructSite();
    }

    private void uploadConstructSite() {
        checkLoginAndUpload(UploadTarget.ConstructSite);
    }

    private void uploadPile() {
        checkLoginAndUpload(UploadTarget.Pile);
    }

    /**
     * Adds the fragment by the tag "fileList" without a view. The network receiver registered here
     * is unregistered in onDestroy.
     */
    private void initUpdateFragment() {
        updateFragment = new UpdateFragment(this);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(updateFragment, "fileList");
        transaction.commit();
        updateFragment.initNetworkReceiver();
    }

    private void initLoadingDialog() {
        loadingDialog = new Dialog(this);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.dialog_progress);
        // The dialog cannot be cancelled, so it is closed only by the upload callbacks or a zip failure.
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Forwards the uploader's callbacks to the UI handler.
     */
    private void initPileUploader() {
        // Each uploader callback is turned into a handler message (40 start, 42 per file, 41
        // finish), so the dialog is only touched from the handler's thread.
        pileUploader = new UploadManager();
        pileUploader.setListener(new UploadManager.UploadListener() {
            @Override
            public void onStart() {
                logDebug("\u5f00\u59cb\u4e0a\u4f20onAllPileUploadBefore()..........");
                uiHandler.sendEmptyMessage(40);
            }

            @Override
            public void onFileResult(int countOfPiles, int order, String pileNum, boolean success, String errMsg) {
                logDebug("countOfPiles = " + countOfPiles + ", order = " + order + ", pileName = " + pileNum);
                logDebug("success = " + success + ", errMsg = " + errMsg);
                // A new bean per file result carries the pile count, this file's order, its name
                // and its outcome to showProgress.
                UploadProgressBean progressBean = new UploadProgressBean();
                progressBean.setCountOfPiles(countOfPiles);
                progressBean.setOrder(order);
                progressBean.setPileName(pileNum);
                progressBean.setSuccess(success);
                progressBean.setErrMsg(errMsg);
                Message msg = uiHandler.obtainMessage(42);
                msg.obj = progressBean;
                uiHandler.sendMessage(msg);
            }

            @Override
            public void onFinish(List<String> successList, Map<String, String> failList) {
                // Only the failure map goes to the UI. The success list is used only for logging.
                Message msg = uiHandler.obtainMessage(41);
                msg.obj = failList;
                uiHandler.sendMessage(msg);
                logDebug("\u6240\u6709\u4e0a\u4f20\u5b8c\u6bd5onAllPileUploadEnd().........");
                logDebug("\u6210\u529f\u5217\u8868\uff1a" + successList.toString());
                logDebug("\u5931\u8d25\u5217\u8868: " + failList.toString());
            }
        });
    }

    private void initUploadProgressDialog() {
        uploadProgressDialog = new Dialog(this);
        uploadProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is inflated without a parent and then becomes the dialog's content below. All
        // progress and result views are looked up from this single tree.
        View dialog = getLayoutInflater().inflate(R.layout.dailog_upload_progress, null);
        progressLayout = (LinearLayout) dialog.findViewById(R.id.ll_progress);
        currentFileLayout = (LinearLayout) dialog.findViewById(R.id.ll_current_upload_file);
        progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar);
        progressText = (TextView) dialog.findViewById(R.id.text_progress);
        currentFileText = (TextView) dialog.findViewById(R.id.text_current_upload_file);
        uploadResultText = (TextView) dialog.findViewById(R.id.text_upload_result_desc);
        errorList = (ListView) dialog.findViewById(R.id.list_upload_error_list);
        confirmButton = (Button) dialog.findViewById(R.id.btn_confirm);
        // The confirm button is routed through the activity's onClick, which dismisses this
        // dialog.
        confirmButton.setOnClickListener(this);

        uploadProgressDialog.setContentView(dialog);
        // The dialog cannot be cancelled, so the only way to close it is the confirm button, and
        // showUploadResult is what makes that button visible.
        uploadProgressDialog.setCancelable(false);
        uploadProgressDialog.setCanceledOnTouchOutside(false);
    }

    private void initViews() {
        curveView = (SamplingCureView) findViewById(R.id.sampling_curve_view);
        constructSiteList = (ListView) findViewById(R.id.list_construct_site);
        pileList = (ListView) findViewById(R.id.list_pile_num);
        deleteConstructSiteButton = (Button) findViewById(R.id.btn_delete_construct_site);
        deleteDataButton = (Button) findViewById(R.id.btn_delete_data);
        openDataButton = (Button) findViewById(R.id.btn_open_data);
        uploadConstructSiteButton = (Button) findViewById(R.id.btn_upload_construct_site);
        uploadPileButton = (Button) findViewById(R.id.btn_upload_pile);
        shareConstructButton = (Button) findViewById(R.id.btn_share_construct);
        sendToAnalysisButton = (Button) findViewById(R.id.btn_send_to_analysis_system);
        fileCountText = (TextView) findViewById(R.id.text_file_count);
        closeImage = (ImageView) findViewById(R.id.img_close);

        deleteConstructSiteButton.setOnClickListener(this);
        deleteDataButton.setOnClickListener(this);
        openDataButton.setOnClickListener(this);
        uploadConstructSiteButton.setOnClickListener(this);
        uploadPileButton.setOnClickListener(this);
        closeImage.setOnClickListener(this);
        shareConstructButton.setOnClickListener(this);
        sendToAnalysisButton.setOnClickListener(this);
        curveView.setOnClickListener(this);

    }

    /**
     * Clears the curve and loads the selected data file in the background.
     */
    private void loadSelectedData() {
        // The old curve is cleared first, so nothing from the previous file stays on screen while
        // the new one loads or if no file is found.
        clearCurve();
        File selectedDataFile = selectedDataFile();
        if (selectedDataFile != null) {
            // Each load gets a fresh TestParamModle and reports its outcome to uiHandler, where
            // code 15 draws the curve and 16 shows a toast.
            FileHelper.loadDataAsync(selectedDataFile, analysisMode, new TestParamModle(),
                    this.uiHandler);
        }
    }

    /**
     * Returns three strings: user name, password and token, in that order. Keys that are missing
     * come back as empty strings rather than null.
     */
    private String[] getUploadCredentials() {
        SharedPreferences share = getSharedPreferences("SHARE_PREFERENCE_UPLOAD_FILE_WHJK",
                Context.MODE_PRIVATE);
        return new String[]{//
                share.getString("KEY_USER_NAME", ""),
                share.getString("KEY_PASSWORD", ""),
                share.getString("KEY_TOKEN", "")
        };
    }

    private void clearCurve() {
        curveView.clearPoints();
    }

    /**
     * Uploads the zipped construct site with the stored token.
     */
    private void uploadZip() {
        String[] params = getUploadCredentials();
        RemoteApi remoteService = LowStrainClient.getInstance().getRetrofit().create(RemoteApi.class);
        // Builds the multipart body from zipFile, so it must already have been written by the zip
        // task that posted message 27.
        RequestBody file = RequestBody.create(MediaType.parse("application/x-zip-compressed"), zipFile);
        // The file goes in a form part named "file" under the zip's own name. The stored token
        // (params[2]) is the second argument to upload.
        Call<Result<Object>> call = remoteService.upload(MultipartBody.Part.createFormData("file",
                zipFile.getName(), file), params[2]);
        call.enqueue(new Callback<Result<Object>>() {
            @Override
            public void onResponse(Call<Result<Object>> call, Response<Result<Object>> response) {
                // Both outcomes dismiss the dialog shown by zipSelectedConstructSite, so it never
                // stays open after the request ends.
                loadingDialog.dismiss();
                // Retrofit gives a null body for responses that are not successful, so the HTTP
                // code is shown in that case instead of a status from the body.
                Result result = response.body();
                if (result == null) {
                    showToast("\u4e0a\u4f20\u5931\u8d25\uff1aHTTP " + response.code());
                } else if (result.getStatus() == ResultCode.SUCCESS.getCode()) {
                    showToast("\u4e0a\u4f20\u6210\u529f");
                } else if (result.getStatus() == ResultCode.TOKEN_INVALID.getCode()) {
                    loginWhjk();
                } else {
                    showToast("\u4e0a\u4f20\u5931\u8d25\uff1a" + result.getMsg());
                }
            }

            @Override
            public void onFailure(Call<Result<Object>> call, Throwable t) {
                loadingDialog.dismiss();
                t.printStackTrace();
                showToast("\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u6216\u670d\u52a1\u5668\u4e0d\u53ef\u7528");
            }
        });
    }

    private void showFileCount() {
        // Shows the site name followed by the pile count. It needs selectedConstructIndex to be a
        // valid index into constructSites, so callers run it only while at least one site exists.
        fileCountText.setText(constructSites.get(selectedConstructIndex).getName() + "\u6587\u4ef6\u603b\u6570\uff1a" + dataFiles.size());
    }

    private void showDeleteConstructSiteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("\u63d0\u793a");
        builder.setMessage("\u60a8\u786e\u5b9a\u9700\u8981\u5220\u9664\u5de5\u5730\u5417\uff1f");
        builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // -1 means no site is current, for example after the last one was deleted, so
                // nothing is removed.
                if (selectedConstructIndex == -1) return;
                FileHelper.deleteFileAndParams(constructSites.get(selectedConstructIndex));
                // move the selection to a neighbouring construct site
                if (selectedConstructIndex > 0) {
                    constructSiteAdapter.select(selectedConstructIndex - 1);
                } else if (constructSelected.size() > 1) {
                    constructSiteAdapter.select(selectedConstructIndex + 1);
                }
                // Removal happens after the neighbour is selected, so that the neighbour's index
                // refers to the list as it was before the removal.
                constructSites.remove(selectedConstructIndex);
                constructSelected.remove(selectedConstructIndex);
                constructSiteAdapter.notifyDataSetChanged();

                // The selection is derived from the flags. It is -1 when the last site was
                // deleted, and the pile list is then emptied.
                int selected = indexOfChecked(constructSelected);
                if (selected != -1) {
                    String name = constructSites.get(selected).getName();
                    loadPiles(name);
                } else {
                    dataFiles.clear();
                    dataAdapter.notifyDataSetChanged();
                }
                selectedConstructIndex = selected;
                // loadPiles has just rebuilt dataSelected, so the pile index comes from those
                // fresh flags.
                selectedPileIndex = indexOfChecked(dataSelected);
                showToast("\u5220\u9664\u5de5\u5730\u6210\u529f");
                // The curve and count are refreshed only while sites remain. Otherwise both are
                // cleared, because showFileCount would index an empty list.
                if (constructSites.size() > 0) {
                    loadSelectedData();
                    showFileCount();
                } else {
                    clearCurve();
                    fileCountText.setText("");
                }
            }
        });
        builder.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showDeleteDataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("\u63d0\u793a");
        builder.setMessage("\u60a8\u786e\u5b9a\u9700\u8981\u5220\u9664\u6869\u53f7\u5417\uff1f");
        builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (selectedPileIndex == -1) return;
                // The record is deleted using both the current site and the current pile file.
                FileHelper.deleteRecord(constructSites.get(selectedConstructIndex), dataFiles.get(selectedPileIndex));
                // move the selection to a neighbouring pile
                if (selectedPileIndex > 0) {
                    dataAdapter.select(selectedPileIndex - 1);
                } else if (dataSelected.size() > 1) {
                    dataAdapter.select(selectedPileIndex + 1);
                }
                dataFiles.remove(selectedPileIndex);
                dataSelected.remove(selectedPileIndex);
                dataAdapter.notifyDataSetChanged();
                showToast("\u5220\u9664\u6869\u53f7\u6210\u529f");
                // The pile index is re-derived from the flags after removal, and is -1 when the
                // last pile has been deleted.
                selectedPileIndex = indexOfChecked(dataSelected);
                // The count is refreshed even when the last pile is gone, showing the site name
                // with zero. This works because the site itself still exists.
                showFileCount();
                if (dataFiles.size() > 0) {
                    loadSelectedData();
                } else {
                    clearCurve();
                }
            }
        });
        builder.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void drawCurve() {
        // Posted to the view's queue, so the points are set after any pending layout. The points
        // come from analysisMode, which the data load filled in.
        curveView.post(new Runnable() {
            @Override
            public void run() {
                List<SamplingPoint> list = analysisMode.getmPointsComposite();
                curveView.setmPoints(list);
            }
        });
    }

    private void loginGdForConstructSite() {
        // Request codes 0 to 4 tell onActivityResult which upload to resume: Rs uses 0 and 1, GD
        // uses 2 and 3, Whjk uses 4.
        startActivityForResult(new Intent(this, LoginActivityGD.class), 3);
    }

    private void loginGdForPile() {
        startActivityForResult(new Intent(this, LoginActivityGD.class), 2);
    }

    private void loginRsForConstructSite() {
        startActivityForResult(new Intent(this, LoginActivityRs.class), 1);
    }

    private void loginRsForPile() {
        startActivityForResult(new Intent(this, LoginActivityRs.class), 0);
    }

    private void loginWhjk() {
        startActivityForResult(new Intent(this, LoginActivityWhjk.class), 4);
    }

    private void loadConstructSites() {
        // A null listing returns early and leaves the current lists untouched. Every new entry
        // starts unchecked, so nothing is selected until a caller selects an index.
        List<File> siteFolders = FileHelper.listTestDataFiles();
        if (siteFolders == null) return;
        constructSites.clear();
        constructSelected.clear();
        for (int i = 0; i < siteFolders.size(); i++) {
            constructSites.add(siteFolders.get(i));
            constructSelected.add(false);
        }
        constructSiteAdapter.notifyDataSetChanged();
    }

    private void uploadSelectedConstructSite() {
        File selectedConstructFile = selectedConstructSite();
        if (selectedConstructFile == null) {
            showToast("\u6ca1\u6709\u9009\u4e2d\u4efb\u4f55\u5de5\u5730");
            return;
        }
        // The uploader reports its progress through the listener set in initPileUploader, which
        // opens and updates the progress dialog.
        pileUploader.uploadDirectory(selectedConstructFile);
    }

    private void uploadSelectedDataFile() {
        File dataFile = selectedDataFile();
        if (dataFile == null) {
            showToast("\u6ca1\u6709\u6587\u4ef6");
            return;
        }
        pileUploader.uploadSingle(dataFile);
    }

    /**
     * @return index of the first checked entry, or -1 if none is checked
     */
    private int indexOfChecked(List<Boolean> checks) {
        // Returns the first checked index. Example: flags [false, true, true] give 1, and an empty
        // or all-false list gives -1.
        int selected = -1;
        for (int i = 0; i < checks.size(); i++) {
            if (checks.get(i)) {
                selected = i;
                break;
            }
        }
        return selected;
    }

    /**
     * Picks the login screen or upload by the stored province and city.
     */
    private void checkLoginAndUpload(UploadTarget target) {
        // The region and the Rs and GD credentials come from a different preference file than the
        // Whjk credentials used by getUploadCredentials.
        SharedPreferences share = getSharedPreferences("SHARE_PREFERENCE_UPLOAD", Context.MODE_PRIVATE);
        String province = share.getString("KEY_AREA_PROVINCE", "");
        String city = share.getString("KEY_AREA_CITY", "");
        String accountId = share.getString("KEY_ACCOUNT_ID", "");
        String voucher = share.getString("KEY_VOUCHER", "");
        // The key is the province and city joined by an underscore. With nothing stored it is just
        // "_", which matches no branch, so the method returns without any action or toast.
        String name = province + "_" + city;

        // The first region requires a stored accountId. Without one, the Rs login opens with
        // request code 1 for a site or 0 for a pile.
        if ("\u5409\u6797\u7701_\u957f\u6625\u5e02".equals(name)) {
            boolean notLogined = FormatUtil.isBlank(accountId);
            if (notLogined) {
                if (target == UploadTarget.ConstructSite) {
                    loginRsForConstructSite();
                } else if (target == UploadTarget.Pile) {
                    loginRsForPile();
                }
                return;
            } else {
                // When logged in, a site uploads and returns here. A Pile target falls out of the
                // if chain and reaches uploadSelectedDataFile at the end.
                if (target == UploadTarget.ConstructSite) {
                    uploadSelectedConstructSite();
                    return;
                } else if (target != UploadTarget.Pile) return;
            }
        } else if ("\u5e7f\u4e1c\u7701_\u6df1\u5733\u5e02".equals(name)) {
            boolean notLogined = FormatUtil.isBlank(voucher);
            if (notLogined) {
                if (target == UploadTarget.ConstructSite) {
                    loginGdForConstructSite();
                } else if (target == UploadTarget.Pile) {
                    loginGdForPile();
                }
                return;
            } else {
                if (target == UploadTarget.ConstructSite) {
                    uploadSelectedConstructSite();
                    return;
                } else if (target != UploadTarget.Pile) return;
            }
        } else if ("\u5409\u6797\u7701_\u6566\u5316\u5e02".equals(name)) {
            if (target == UploadTarget.ConstructSite) {
                uploadSelectedConstructSite();
                return;
            } else if (target != UploadTarget.Pile) return;
        } else if ("\u6cb3\u5357\u7701_\u6d4e\u6e90\u5e02".equals(name)) {
            if (target == UploadTarget.ConstructSite) {
                uploadSelectedConstructSite();
                return;
            } else if (target != UploadTarget.Pile) return;
        } else {
            return;
        }
        // Reached only for a Pile target in one of the four matched regions, once its login check
        // (if any) has passed.
        uploadSelectedDataFile();

    }


    private void showProgress(UploadProgressBean progress) {
        // The bar's maximum is the pile count and its position is this file's order. Example:
        // order 3 of 10 sets the bar to 3 of 10 and shows "3/10".
        progressBar.setMax(progress.getCountOfPiles());
        progressBar.setProgress(progress.getOrder());
        progressText.setText(progress.getOrder() + "/" + progress.getCountOfPiles());
        currentFileText.setText(progress.getPileName());
    }

    /**
     * @param resultMap failed piles mapped to their error messages
     */
    private void showUploadResult(Map<String, String> resultMap) {
        // Turns the dialog from its progress view into its result view. showUploadProgress
        // reverses these visibilities for the next upload.
        progressLayout.setVisibility(View.GONE);
        currentFileLayout.setVisibility(View.GONE);
        uploadResultText.setVisibility(View.VISIBLE);
        errorList.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        // With an empty failure map, the success text is shown and the error list stays hidden.
        if (resultMap.size() == 0) {
            uploadResultText.setText(getResources().getText(R.string.upload_all_pile_success));
            errorList.setVisibility(View.GONE);
        } else {
            uploadResultText.setText(getResources().getText(R.string.upload_result_desc));
            List<UploadFailureBean> failureBeanList = new ArrayList<>();
            // One row per failed pile, with the pile name as the key and its error message as the
            // value, listed in the map's iteration order.
            for (Map.Entry<String, String> entry : resultMap.entrySet()) {
                UploadFailureBean bean = new UploadFailureBean();
                bean.setPileNum(entry.getKey());
                bean.setUploadErrMsg(entry.getValue());
                failureBeanList.add(bean);
            }
            UploadErrorAdapter adapter = new UploadErrorAdapter(FileListActivity.this, failureBeanList);
            errorList.setAdapter(adapter);
        }
    }

    /**
     * @param name construct site name
     */
    private void loadPiles(String name) {
        // Both lists are cleared first, so a null or empty listing leaves an empty pile list
        // rather than the previous site's piles.
        List<File> pileFiles = FileHelper.listFilesIn(name);
        dataSelected.clear();
        dataFiles.clear();
        if (pileFiles != null && pileFiles.size() > 0) {
            for (int i = 0; i < pileFiles.size(); i++) {
                dataFiles.add(pileFiles.get(i));
                dataSelected.add(false);
            }
            // Index 0 is selected before sorting, and the sort reorders only dataFiles, not the
            // flag list. The flag at index 0 therefore marks whichever file the comparator puts
            // first.
            dataAdapter.select(0);
            Collections.sort(dataFiles, new FileNameComparator());
        }
        dataAdapter.notifyDataSetChanged();
    }

    /**
     * Zips the selected construct site in the background; the handler uploads it on success.
     */
    private void zipSelectedConstructSite() {
        // The share directory is emptied before any check, so it only ever holds the zip being
        // made now.
        FileHelper.deleteContents(FileHelper.getShareDir());
        // Also catches the -1 index left after deleting the last site.
        if (selectedConstructIndex < 0 || selectedConstructIndex >= constructSites.size()) {
            showToast("\u6ca1\u6709\u5de5\u5730\u54e6...");
            return;
        }
        final String constructName = constructSites.get(selectedConstructIndex).getName();
        // The site folder is found again by its name. An empty folder is refused before the dialog
        // opens, so no dialog is left showing for nothing.
        File file = FileHelper.findFileByName(constructName);
        if (file == null || file.listFiles().length == 0) {
            showToast("\u5de5\u5730\u4e3a\u7a7a...");
            return;
        }
        // This dialog stays up after message 27 and is dismissed only in the callbacks of
        // uploadZip, or by message 28 when zipping fails.
        loadingDialog.show();
        // The zip is named after the site, so a site "A" becomes "A.zip" in the share directory.
        zipFile = new File(FileHelper.getShareDir(), constructName + ".zip");

        final FileZipper zipper = new FileZipper(zipFile.getAbsolutePath(), file.getAbsolutePath());
        // Zipping runs on the pool thread. Its outcome returns as message 27 (upload) or 28
        // (toast), which also close the dialogs.
        ThreadPoolHelper.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    zipper.zip();
                    uiHandler.sendEmptyMessage(27);
                } catch (Exception e) {
                    e.printStackTrace();
                    uiHandler.sendEmptyMessage(28);
                }
            }
        });
    }

    /**
     * @return the checked construct site, or null if none is checked
     */
    private File selectedConstructSite() {
        File selectedConstructFile = null;
        int selected = indexOfChecked(constructSelected);
        if (selected != -1) {
            selectedConstructFile = constructSites.get(selected);
        }
        return selectedConstructFile;
    }

    /**
     * Unlike indexOfChecked, this falls back to index 0 when no flag is set. Example: three files,
     * none checked, returns the first file. With no files it shows a toast and returns null.
     */
    private File selectedDataFile() {
        int index = 0;
        for (int i = 0; i < dataSelected.size(); i++) {
            if (dataSelected.get(i)) {
                index = i;
                break;
            }
        }

        if (dataFiles.size() == 0) {
            showToast("\u6ca1\u6709\u6570\u636e\u6587\u4ef6");
            return null;
        }
        return dataFiles.get(index);
    }

    private void showUploadProgress() {
        // Resets every view that showUploadResult changed during the previous upload, then shows
        // the dialog.
        progressLayout.setVisibility(View.VISIBLE);
        currentFileLayout.setVisibility(View.VISIBLE);
        uploadResultText.setVisibility(View.GONE);
        errorList.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);
        uploadProgressDialog.show();
    }

    private void openAnalysis() {
        final File dataFile = selectedDataFile();
        if (dataFile == null) {
            showToast("\u6ca1\u6709\u6570\u636e\u6587\u4ef6");
            return;
        }
        Intent intent = new Intent(this, AnalysisActivity.class);
        // File implements Serializable, so it can be passed as an extra. AnalysisActivity reads it
        // under the key "KEY_FILE".
        intent.putExtra("KEY_FILE", dataFile);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch resumes the upload that the login screen interrupted, and only when the
        // login returned RESULT_OK. A cancelled login does nothing.
        super.onActivityResult(requestCode, resultCode, data);
        // Rs login before uploading a pile
        if (requestCode == 0) {
            if (resultCode != RESULT_OK) return;
            uploadSelectedDataFile();
            return;
        }
        // Rs login before uploading a construct site
        if (requestCode == 1) {
            if (resultCode != RESULT_OK) return;
            uploadSelectedConstructSite();
            return;
        }
        // GD login before uploading a pile
        if (requestCode == 2) {
            if (resultCode != RESULT_OK) return;
            uploadSelectedDataFile();
            return;
        }
        // GD login before uploading a construct site
        if (requestCode == 3) {
            if (resultCode != RESULT_OK) return;
            uploadSelectedConstructSite();
            return;
        }
        // Whjk login before sending to the analysis system
        if (requestCode == 4) {
            if (resultCode != RESULT_OK) return;
            // Calls sendToAnalysisSystem again, so the stored user name is checked once more
            // before zipping.
            sendToAnalysisSystem();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                uploadProgressDialog.dismiss();
                break;
            // The cases fall through, so tapping the curve does the same as the open button.
            case R.id.sampling_curve_view:
            case R.id.btn_open_data:
                openAnalysis();
                break;
            case R.id.img_close:
                finish();
                break;
            case R.id.btn_delete_construct_site:
                // Refuses to open the confirmation dialog when there is nothing to delete, so the
                // dialog's handler never runs on an empty list.
                int size = constructSites.size();
                if (size == 0) {
                    showToast("\u6ca1\u6709\u5de5\u5730\u54e6...");
                    return;
                }
                showDeleteConstructSiteDialog();
                break;
            case R.id.btn_delete_data:
                int pileCount = dataFiles.size();
                if (pileCount == 0) {
                    showToast("\u6ca1\u6709\u6570\u636e\u54e6...");
                    return;
                }
                showDeleteDataDialog();
                break;
            case R.id.btn_upload_construct_site:
                uploadConstructSite();
                break;
            case R.id.btn_upload_pile:
                uploadPile();
                break;
            case R.id.btn_share_construct:
                if (constructSites.size() == 0) {
                    showToast("\u6ca1\u6709\u5de5\u5730\u54e6...");
                    return;
                }
                // This shared dialog stays up until the connectivity check posts message 29 or 30,
                // and both of those messages dismiss it.
                LoadingDialog.showLoadingDialog(this, "\u5904\u7406\u4e2d\uff0c\u8bf7\u7a0d\u540e...");
                // check connectivity off the UI thread
                ThreadPoolHelper.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The check runs on a pool thread and reports back only through the
                        // handler. Message 29 zips the site and 30 shows a toast.
                        if (NetworkUtil.isNetworkAvailable(FileListActivity.this)) {
                            uiHandler.sendEmptyMessage(29);
                        } else {
                            uiHandler.sendEmptyMessage(30);
                        }
                    }
                });
                break;
            case R.id.btn_send_to_analysis_system:
                sendToAnalysisSystem();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features have to be requested before any
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_file_list);
        initViews();
        // initData uses the views that initViews just found, so the two calls must stay in this
        // order.
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that initUpdateFragment registered. It relies on initData
        // having set updateFragment.
        updateFragment.unregisterNetworkReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
        logDebug("onStart........");
    }

    @Override
    protected void onStop() {
        super.onStop();
        logDebug("onStop........");
    }

    /**
     * Builds the lists, adapters, listeners and dialogs. It must run after initViews because it
     * uses the list views and buttons.
     */
    protected void initData() {
        analysisMode = new AnalysisMode();
        constructSites = new ArrayList<>();
        dataFiles = new ArrayList<>();
        constructSelected = new ArrayList<>();
        dataSelected = new ArrayList<>();
        // The adapters share these same list objects, so later changes to the lists show after
        // notifyDataSetChanged without setting the adapters again.
        constructSiteAdapter = new FileListAdapter(this, constructSites);
        dataAdapter = new FileListAdapter(this, dataFiles);
        constructSiteList.setAdapter(constructSiteAdapter);
        pileList.setAdapter(dataAdapter);
        constructSiteAdapter.setSelected(constructSelected);
        dataAdapter.setSelected(dataSelected);

        // AppFlags.enabled shows or hides both upload buttons together. The share and send buttons
        // are always visible.
        if (AppFlags.enabled) {
            uploadConstructSiteButton.setVisibility(View.VISIBLE);
            uploadPileButton.setVisibility(View.VISIBLE);
        } else {
            uploadConstructSiteButton.setVisibility(View.GONE);
            uploadPileButton.setVisibility(View.GONE);
        }

        constructSiteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                logDebug("position = " + position);
                // Order matters here: the flag is set and the piles are reloaded before
                // loadSelectedData reads the flags, and showFileCount runs only after
                // selectedConstructIndex is updated.
                constructSiteAdapter.select(position);
                String itemText = constructSites.get(position).getName();
                loadPiles(itemText);
                selectedConstructIndex = position;
                selectedPileIndex = 0;
                loadSelectedData();
                showFileCount();
            }
        });

        pileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the pile flag and index change; the current site stays the same, so the
                // file count is not refreshed.
                dataAdapter.select(position);
                selectedPileIndex = position;
                loadSelectedData();
            }
        });
        // After listing the sites, the first one is selected and its piles and curve are loaded.
        // With no sites, the lists stay empty and the count text is left unset.
        loadConstructSites();
        if (constructSites.size() > 0) {
            constructSiteAdapter.select(0);
            loadPiles(constructSites.get(0).getName());
            loadSelectedData();
            showFileCount();
        }
        initUploadProgressDialog();
        initLoadingDialog();
        initPileUploader();
        // Must run before the activity can be destroyed, because onDestroy uses updateFragment
        // without a null check.
        initUpdateFragment();
    }
}
