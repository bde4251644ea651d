package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Small replacement for xUtils 2's HttpUtils, which no registry serves: download only. It fetches
 * the URL off the main thread into the target file and reports progress, success and failure to
 * the callback on the main thread.
 */
public class HttpUtils {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Unlike xUtils 2's HttpUtils, whose download returns an HttpHandler that can cancel the
     * transfer, this returns nothing and starts a new thread for each call, so a started download
     * cannot be stopped.
     */
    public void download(final String url, final String target,
            final RequestCallBack<File> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    int code = conn.getResponseCode();
                    if (code >= 300) {
                        fail(new HttpException(code, "HTTP " + code, null));
                        return;
                    }
                    final long total = conn.getContentLength();
                    File file = new File(target);
                    File dir = file.getParentFile();
                    if (dir != null && !dir.exists()) {
                        dir.mkdirs();
                    }
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buf = new byte[8192];
                    long current = 0;
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                        current += len;
                        final long done = current;
                        // Posts progress after every read of up to 8192 bytes, whereas xUtils 2
                        // limits onLoading to the callback's rate, one second by default.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoading(total, done, false);
                            }
                        });
                    }
                    out.close();
                    in.close();
                    final ResponseInfo<File> info = new ResponseInfo<File>(code, file);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(info);
                        }
                    });
                } catch (Exception e) {
                    fail(new HttpException(0, e.getMessage(), e));
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

            private void fail(final HttpException error) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(error, error.getMessage());
                    }
                });
            }
        }).start();
    }
}
