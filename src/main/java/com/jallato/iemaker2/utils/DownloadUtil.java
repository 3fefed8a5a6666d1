/*
 * Downloads a URL to a file under the material download path through xUtils HttpUtils. Toasts on
 * the application context report success or failure. downloadFileToLocal builds the target path,
 * and the two-argument downloadFile turns resume and auto-rename on.
 */
package com.jallato.iemaker2.utils;

import android.util.Log;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.jallato.iemaker2.IEMakerApp;

import java.io.File;

/**
 * 下载帮助类
 */
public class DownloadUtil {

    /**
     * 下载文件
     *
     * @param url      下载地址
     * @param filename 文件名
     */
    public static void downloadFileToLocal(final String url, final String filename) {
        String path = StorageUtil.getMaterialFileDownloadPath();
        // A null path is treated as external storage being unavailable; the user gets a toast and
        // nothing is downloaded.
        if (path != null) {
            Log.i("--->", "--->downloadFileToLocal:" + path + "/" + filename);
            downloadFile(url, path + "/" + filename);
        } else {
            Toast.makeText(IEMakerApp.getApp(), "外部存储设备不可用", Toast.LENGTH_SHORT).show();
        }
    }

    public static void downloadFile(String url, String filename) {
        // Both flags are true, so partial files are resumed and the saved name may follow the
        // server's response.
        downloadFile(url, filename, true, true);
    }

    /**
     * 下载文件到指定路径
     *
     * @param url
     * @param filename 下载后存放路径
     * @param isResume 是否支持断点续传
     * @param isAutoRename 文件命名，是否根据请求响应覆盖命名。
     */
    public static void downloadFile(String url, String filename,
                                    boolean isResume, boolean isAutoRename) {
        /**
         * 创建下载任务,url:下载地址
         */
        HttpUtils http = new HttpUtils();
        // A new HttpUtils is created for each call. The download runs asynchronously, so this
        // method returns before any callback fires.
        http.download(url, filename, isResume, isAutoRename, new RequestCallBack<File>() {

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                Log.i("--->", "--->onLoading: current:" + current + "/total:" + total + "  isUploading:" + isUploading);
                super.onLoading(total, current, isUploading);
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                // Toasts use the application context because this class holds no Activity.
                Toast.makeText(IEMakerApp.getApp(), "下载成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Toast.makeText(IEMakerApp.getApp(), "下载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
