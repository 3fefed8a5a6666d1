/*
 * Small working replacement for xUtils 2's com.lidroid.xutils.http.HttpHandler, written for this
 * project (xUtils 2 is not served by the Maven registry used here). One file download with
 * HttpURLConnection, run by HttpUtils on a worker thread; callbacks are posted to the main thread.
 */
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;

public class HttpHandler<T> implements Runnable {

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final long PROGRESS_INTERVAL_MS = 200;
    private static final int HTTP_RANGE_NOT_SATISFIABLE = 416;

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

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        if (target == null || target.length() == 0) {
            deliverFailure(new HttpException("no download target"));
            return;
        }

        File file = new File(target);
        HttpURLConnection connection = null;
        InputStream is = null;
        OutputStream os = null;
        boolean outputOpened = false;
        boolean completed = false;
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
                throw new IOException("cannot create folder " + parent);
            }
            long existing = autoResume && file.isFile() ? file.length() : 0;

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setInstanceFollowRedirects(true);
            // Keeps Content-Length meaningful (a gzip-decoded stream reports none).
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (existing > 0) {
                connection.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int code = connection.getResponseCode();
            if (cancelled) {
                return;
            }
            if (existing > 0 && code == HTTP_RANGE_NOT_SATISFIABLE) {
                // Nothing left to fetch: the partial file is already whole.
                completed = true;
                deliverLoading(existing, existing);
                deliverSuccess(file);
                return;
            }
            if (code < 200 || code >= 300) {
                deliverFailure(new HttpException("HTTP " + code + " " + connection.getResponseMessage()));
                return;
            }
            boolean append = existing > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            if (append && rangeStart(connection.getHeaderField("Content-Range")) != existing) {
                throw new IOException("unexpected Content-Range " + connection.getHeaderField("Content-Range"));
            }
            if (!append) {
                existing = 0;
            }
            long length = parseLong(connection.getHeaderField("Content-Length"));
            long total = length >= 0 ? existing + length : -1;

            is = connection.getInputStream();
            os = new BufferedOutputStream(new FileOutputStream(file, append));
            outputOpened = true;
            long current = existing;
            deliverLoading(total, current);
            long lastPost = SystemClock.uptimeMillis();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                if (cancelled) {
                    return;
                }
                os.write(buffer, 0, len);
                current += len;
                long now = SystemClock.uptimeMillis();
                if (now - lastPost >= PROGRESS_INTERVAL_MS) {
                    deliverLoading(total, current);
                    lastPost = now;
                }
            }
            os.close();
            os = null;
            if (total >= 0 && current < total) {
                throw new IOException("connection closed after " + current + " of " + total + " bytes");
            }
            completed = true;
            if (cancelled) {
                return;
            }
            deliverLoading(total >= 0 ? total : current, current);
            File result = file;
            if (autoRename) {
                result = renameByResponse(file, connection.getHeaderField("Content-Disposition"));
            }
            deliverSuccess(result);
        } catch (IOException e) {
            deliverFailure(new HttpException(e.getMessage() != null ? e.getMessage() : e.toString(), e));
        } catch (RuntimeException e) {
            // e.g. a URL whose protocol is not http(s), so the cast above fails
            deliverFailure(new HttpException(e.toString(), e));
        } finally {
            close(is);
            close(os);
            if (connection != null) {
                connection.disconnect();
            }
            if (!completed && outputOpened && !autoResume) {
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

    @SuppressWarnings("unchecked")
    private void deliverSuccess(File file) {
        final ResponseInfo<T> responseInfo = new ResponseInfo<T>((T) file);
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess(responseInfo);
            }
        });
    }

    private void deliverFailure(final HttpException error) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(error, error.getMessage());
            }
        });
    }

    /**
     * Runs r on the main thread unless the download has been cancelled by then.
     */
    private void post(final Runnable r) {
        if (cancelled || callBack == null) {
            return;
        }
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
     * Renames file to the name the server gives in Content-Disposition, in the same folder. The file
     * keeps its name when there is none, the name is unusable or a file of that name exists.
     */
    private static File renameByResponse(File file, String disposition) {
        String name = sanitize(parseFileName(disposition));
        if (name == null || name.equals(file.getName())) {
            return file;
        }
        File renamed = new File(file.getAbsoluteFile().getParentFile(), name);
        if (renamed.exists()) {
            return file;
        }
        return file.renameTo(renamed) ? renamed : file;
    }

    /**
     * File name from a Content-Disposition value: filename*=charset''percent-encoded wins over
     * filename="...".
     */
    static String parseFileName(String disposition) {
        if (disposition == null) {
            return null;
        }
        String name = null;
        for (String part : disposition.split(";")) {
            String param = part.trim();
            int eq = param.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = param.substring(0, eq).trim().toLowerCase(Locale.US);
            String value = param.substring(eq + 1).trim();
            if ("filename*".equals(key)) {
                int first = value.indexOf('\'');
                int second = first >= 0 ? value.indexOf('\'', first + 1) : -1;
                if (second > 0) {
                    String charset = first == 0 ? "UTF-8" : value.substring(0, first);
                    try {
                        return URLDecoder.decode(value.substring(second + 1).replace("+", "%2B"), charset);
                    } catch (Exception e) {
                        // unknown charset or bad escape: fall back to filename
                    }
                }
            } else if ("filename".equals(key) && name == null) {
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                name = value;
            }
        }
        return name;
    }

    /**
     * Keeps the last path segment only and drops names that are empty, hidden or "."/"..".
     */
    private static String sanitize(String name) {
        if (name == null) {
            return null;
        }
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        name = name.replaceAll("[:*?\"<>|\\x00-\\x1f]", "_").trim();
        if (name.length() == 0 || name.startsWith(".")) {
            return null;
        }
        return name;
    }

    /**
     * Start offset of "bytes 100-199/200"; -1 when absent or malformed.
     */
    private static long rangeStart(String contentRange) {
        if (contentRange == null) {
            return -1;
        }
        String value = contentRange.trim();
        if (value.toLowerCase(Locale.US).startsWith("bytes")) {
            value = value.substring(5).trim();
        }
        int dash = value.indexOf('-');
        return dash > 0 ? parseLong(value.substring(0, dash)) : -1;
    }

    private static long parseLong(String value) {
        if (value == null) {
            return -1;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing more to do with a stream that is being dropped
            }
        }
    }
}
