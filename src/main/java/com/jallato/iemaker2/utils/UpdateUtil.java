/*
 * Downloads an APK from a URL into a file on a background thread with a plain URL stream. It then
 * posts back to the main looper, which either starts the package installer on the saved file or
 * shows a failure toast. The worker thread does only the I/O; the toasts and startActivity run on
 * the main thread through the Handler.
 */
package com.jallato.iemaker2.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a new APK and hands it to the system installer.
 */
public class UpdateUtil {

    /**
     * Downloads apkUrl on a worker thread into Utils.UPDATE_APK_FOLDER as
     * "IEMaker_&lt;version&gt;.apk", then opens the installer on the main thread. A failure is toasted.
     */
    public static void downloadAndInstall(final Context context, final String apkUrl, String version) {
        // The file name is built from the version and Utils.UPDATE_APK; FileOutputStream
        // overwrites any existing file of that name.
        final File apkFile = new File(Utils.UPDATE_APK_FOLDER, "IEMaker_" + version + Utils.UPDATE_APK);
        // The Handler is bound to the main looper, so the result runs on the UI thread even when
        // this method is called from another thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Toast.makeText(context, "开始下载新版本", Toast.LENGTH_SHORT).show();

        new Thread() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    download(apkUrl, apkFile);
                    ok = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The anonymous Runnable can only capture a final variable, so ok is copied into
                // success.
                final boolean success = ok;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                            // NEW_TASK is required when the context is not an Activity, such as
                            // the application context.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(context, "下载新版本失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }.start();
    }

    private static void download(String apkUrl, File apkFile) throws IOException {
        // The result of mkdirs is ignored; if the folder cannot be created, FileOutputStream
        // throws IOException, which ends in the failure toast.
        apkFile.getParentFile().mkdirs();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new URL(apkUrl).openStream();
            out = new FileOutputStream(apkFile);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            FileUtils.closeCloseable(in);
            FileUtils.closeCloseable(out);
        }
    }
}
