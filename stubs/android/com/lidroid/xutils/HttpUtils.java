package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stands in for xUtils' HttpUtils, with its file download only. The file is fetched over HTTP
 * on a thread of its own and written to the target path from the start; the callback runs on
 * the main thread. Resuming a partial file and renaming it after the server's file name
 * (autoResume, autoRename) are not done: the whole file is fetched anew under the given name.
 */
public class HttpUtils {

    /**
     * This stub uses a fixed one-second gap between onLoading calls; in xUtils the gap comes from
     * the callback's own rate, which defaults to one second.
     */
    private static final long LOADING_INTERVAL_MS = 1000;

    /**
     * This stub returns nothing, where xUtils hands back an HttpHandler through which the running
     * download can be cancelled.
     */
    public void download(final String url, final String target, boolean autoResume,
                         boolean autoRename, final RequestCallBack<File> callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
            }
        });
        new Thread("HttpUtils-download") {
            @Override
            public void run() {
                try {
                    File file = fetch(url, target, handler, callback);
                    final ResponseInfo<File> info = new ResponseInfo<File>(file);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(info);
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(new HttpException(e.getMessage()), e.getMessage());
                        }
                    });
                }
            }
        }.start();
    }

    private static File fetch(String url, String target, Handler handler,
                              final RequestCallBack<File> callback) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
            }
            final long total = conn.getContentLength();
            File file = new File(target);
            file.getParentFile().mkdirs();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long current = 0;
                long reported = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    current += n;
                    long now = System.currentTimeMillis();
                    if (now - reported >= LOADING_INTERVAL_MS) {
                        reported = now;
                        final long loaded = current;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoading(total, loaded, false);
                            }
                        });
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            return file;
        } finally {
            conn.disconnect();
        }
    }
}
