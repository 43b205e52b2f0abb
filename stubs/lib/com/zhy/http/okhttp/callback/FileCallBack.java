// Stand-in for okhttp-utils' com.zhy.http.okhttp.callback.FileCallBack (no registry serves that library):
// only what app/update/UpdateFragment uses. Written from that caller; the download itself is in OkHttpUtils.
package com.zhy.http.okhttp.callback;

import java.io.File;

import okhttp3.Call;

/** Where a download goes, and what to tell the caller. Every method is called on the Android main thread. */
public abstract class FileCallBack {

    private final String destFileDir;
    private final String destFileName;

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    public String getDestFileDir() {
        return destFileDir;
    }

    public String getDestFileName() {
        return destFileName;
    }

    /** The whole body is written to new File(destFileDir, destFileName). */
    public abstract void onResponse(File response, int id);

    /** progress runs from 0 to 1; total is the body length in bytes (-1 while unknown). */
    public void inProgress(float progress, long total, int id) {
    }

    /** An HTTP status outside 2xx, a failed connection or a failed write. call is null if no request could be made. */
    public abstract void onError(Call call, Exception e, int id);
}
