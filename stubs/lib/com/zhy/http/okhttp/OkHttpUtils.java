// Stand-in for okhttp-utils' com.zhy.http.okhttp.OkHttpUtils (no registry serves that library): the one chain
// app/update/UpdateFragment calls, OkHttpUtils.get().url(u).build().execute(FileCallBack), over okhttp3.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpUtils {

    private static OkHttpClient client;

    private OkHttpUtils() {
    }

    static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /** Starts a GET request. */
    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static class GetBuilder {
        private String url;

        public GetBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestCall build() {
            return new RequestCall(url);
        }
    }

    /** One GET of one URL, run on okhttp's own threads; the callback hears of it on the main thread. */
    public static class RequestCall {
        private static final int ID = 0;
        private final String url;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        RequestCall(String url) {
            this.url = url;
        }

        /**
         * Never calls the callback's onBefore or onAfter, which okhttp-utils calls around each
         * request; onError and onResponse still reach the main thread, as in the library.
         */
        public void execute(final FileCallBack callback) {
            final Request request;
            try {
                request = new Request.Builder().url(url).get().build();
            } catch (RuntimeException e) { // null or malformed URL
                postError(callback, null, e);
                return;
            }
            client().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    postError(callback, call, e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            postError(callback, call, new IOException("HTTP " + response.code() + " " + response.message() + ": " + url));
                            return;
                        }
                        final File file = save(response.body(), callback);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponse(file, ID);
                            }
                        });
                    } catch (IOException e) {
                        postError(callback, call, e);
                    } finally {
                        response.close();
                    }
                }
            });
        }

        private File save(ResponseBody body, final FileCallBack callback) throws IOException {
            File dir = new File(callback.getDestFileDir());
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            File file = new File(dir, callback.getDestFileName());
            final long total = body.contentLength();
            long written = 0;
            int lastPercent = -1;
            byte[] buf = new byte[8192];
            boolean done = false;
            InputStream in = body.byteStream();
            OutputStream out = new FileOutputStream(file);
            try {
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    written += n;
                    if (total > 0) {
                        // Progress is reported only when the whole percent changes, and once at
                        // the end with the byte count when the length is unknown; okhttp-utils'
                        // FileCallBack reports after every buffer it reads.
                        int percent = (int) (written * 100 / total);
                        if (percent != lastPercent) { // at most ~100 progress reports per download
                            lastPercent = percent;
                            postProgress(callback, (float) written / total, total);
                        }
                    }
                }
                out.flush();
                done = true;
            } finally {
                out.close();
                if (!done) {
                    file.delete(); // never leave a half-written file behind
                }
            }
            if (total <= 0) {
                postProgress(callback, 1f, written);
            }
            return file;
        }

        private void postProgress(final FileCallBack callback, final float progress, final long total) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.inProgress(progress, total, ID);
                }
            });
        }

        private void postError(final FileCallBack callback, final Call call, final Exception e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(call, e, ID);
                }
            });
        }
    }
}
