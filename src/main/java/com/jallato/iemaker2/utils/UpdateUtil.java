package com.jallato.iemaker2.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a new APK and hands it to the system installer.
 */
public class UpdateUtil {
    private static final String TAG = "UpdateUtil";

    private static final int TIMEOUT_MS = 15000;

    private static volatile boolean sDownloading = false;

    /**
     * Downloads apkUrl on a worker thread into Utils.UPDATE_APK_FOLDER as
     * "IEMaker_&lt;version&gt;.apk", then opens the installer on the main thread. Failures are
     * toasted. A second call while a download runs is ignored.
     */
    public static void downloadAndInstall(Context context, final String apkUrl, String version) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (TextUtils.isEmpty(apkUrl)) {
            Toast.makeText(appContext, "下载地址无效", Toast.LENGTH_SHORT).show();
            return;
        }
        if (sDownloading) {
            Toast.makeText(appContext, "正在下载新版本", Toast.LENGTH_SHORT).show();
            return;
        }
        sDownloading = true;
        String name = TextUtils.isEmpty(version) ? "latest" : version.replaceAll("[^A-Za-z0-9._-]", "_");
        final File apkFile = new File(Utils.UPDATE_APK_FOLDER, "IEMaker_" + name + Utils.UPDATE_APK);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Toast.makeText(appContext, "开始下载新版本", Toast.LENGTH_SHORT).show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    download(apkUrl, apkFile);
                    ok = true;
                } catch (IOException e) {
                    Log.e(TAG, "download failed: " + apkUrl, e);
                }
                final boolean success = ok;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sDownloading = false;
                        if (success) {
                            install(appContext, apkFile);
                        } else {
                            Toast.makeText(appContext, "下载新版本失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }, "apk-update").start();
    }

    /**
     * Writes to a temporary file first, so a broken download never replaces a good APK.
     */
    private static void download(String apkUrl, File apkFile) throws IOException {
        File dir = apkFile.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File tmpFile = new File(dir, apkFile.getName() + ".tmp");
        HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
        InputStream in = null;
        OutputStream out = null;
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            in = conn.getInputStream();
            out = new FileOutputStream(tmpFile);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
            out = null;
            if (apkFile.exists() && !apkFile.delete()) {
                throw new IOException("cannot replace " + apkFile);
            }
            if (!tmpFile.renameTo(apkFile)) {
                throw new IOException("cannot rename " + tmpFile);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            conn.disconnect();
        }
    }

    private static void install(Context context, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot start installer", e);
            Toast.makeText(context, "无法打开安装程序", Toast.LENGTH_SHORT).show();
        }
    }
}
