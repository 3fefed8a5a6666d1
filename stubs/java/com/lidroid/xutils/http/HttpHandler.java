/*
 * Small working replacement for xUtils 2's com.lidroid.xutils.http.HttpHandler, written for this
 * project (xUtils 2 is not served by the Maven registry used here). One file download with
 * HttpURLConnection, run by HttpUtils on a worker thread; callbacks are posted to the main thread.
 */
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler<T> implements Runnable {

    private final String url;
    private final String target;
    private final boolean autoResume;
    private final boolean autoRename;
    private final RequestCallBack<T> callBack;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile boolean cancelled;

    public HttpHandler(String url, String target, boolean autoResume, boolean autoRename,
                       RequestCallBack<T> callBack) {
        this.url = url;
        this.target = target;
        this.autoResume = autoResume;
        this.autoRename = autoRename;
        this.callBack = callBack;
    }

    /**
     * Stops the download at the next block read; no callback is delivered afterwards. A partial
     * file is kept when the download was started with autoResume, otherwise it is deleted.
     */
    public void cancel() {
        cancelled = true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        File file = new File(target);
        HttpURLConnection connection = null;
        InputStream is = null;
        OutputStream os = null;
        boolean completed = false;
        try {
            file.getParentFile().mkdirs();
            long existing = autoResume && file.isFile() ? file.length() : 0;
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Keeps Content-Length meaningful (a gzip-decoded stream reports none).
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (existing > 0) {
                connection.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            boolean append = existing > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            long current = append ? existing : 0;
            long length = connection.getContentLength();
            long total = length >= 0 ? current + length : -1;

            is = connection.getInputStream();
            os = new FileOutputStream(file, append);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                if (cancelled) {
                    return;
                }
                os.write(buffer, 0, len);
                current += len;
                deliverLoading(total, current);
            }
            os.close();
            completed = true;
            File result = file;
            if (autoRename) {
                result = renameByResponse(file, connection.getHeaderField("Content-Disposition"));
            }
            final ResponseInfo<T> responseInfo = new ResponseInfo<T>((T) result);
            post(new Runnable() {
                @Override
                public void run() {
                    callBack.onSuccess(responseInfo);
                }
            });
        } catch (IOException e) {
            final HttpException error = new HttpException(e.toString(), e);
            post(new Runnable() {
                @Override
                public void run() {
                    callBack.onFailure(error, error.getMessage());
                }
            });
        } finally {
            close(is);
            close(os);
            if (connection != null) {
                connection.disconnect();
            }
            if (!completed && !autoResume) {
                file.delete();
            }
        }
    }

    private void deliverLoading(final long total, final long current) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onLoading(total, current, false);
            }
        });
    }

    /**
     * Runs r on the main thread unless the download has been cancelled by then.
     */
    private void post(final Runnable r) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    r.run();
                }
            }
        });
    }

    /**
     * Renames file to the name the server gives in Content-Disposition (filename="..."), in the same
     * folder. The file keeps its name when there is none or a file of that name exists.
     */
    private static File renameByResponse(File file, String disposition) {
        if (disposition == null) {
            return file;
        }
        for (String part : disposition.split(";")) {
            String param = part.trim();
            if (param.startsWith("filename=")) {
                File renamed = new File(file.getParentFile(), param.substring(9).replace("\"", ""));
                if (!renamed.exists() && file.renameTo(renamed)) {
                    return renamed;
                }
            }
        }
        return file;
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
