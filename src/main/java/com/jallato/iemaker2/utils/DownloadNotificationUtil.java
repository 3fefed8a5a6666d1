/*
 * Queues downloads in the system DownloadManager, saving them under a folder of the public
 * external storage. download() builds and enqueues the request, then registerReceiver() attaches a
 * receiver for that download id. When that download completes, the receiver reads the stored file
 * name, posts EventDownloadMaterialSuccess on EventBus and shows a toast. renameFile is separate
 * and finds the first unused "name(n).ext" path.
 */
package com.jallato.iemaker2.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.jallato.iemaker2.event.EventDownloadMaterialSuccess;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * 下载管理帮助类
 *
 */
public class DownloadNotificationUtil {

    /**
     * 下载文件
     *
     * @param context
     * @param url 下载地址
     * @param filename 文件名
     */
    public static void downloadFileToLocal(final Context context, String url, String filename) {
        // The folder is relative to the public external storage root, as
        // setDestinationInExternalPublicDir below expects.
        download(context, url, StorageUtil.MATERIAL_FOLDER, filename);
    }

    /**
     * 下载文件
     *
     * @param context
     * @param url 下载地址
     * @param folder 文件保存目录
     * @param filename 文件名
     */
    public static void downloadFileToLocal(final Context context, String url, String folder, String filename) {
        // The subfolder is joined with "/" under the material folder, e.g. folder "x" gives
        // MATERIAL_FOLDER + "/x".
        download(context, url, StorageUtil.MATERIAL_FOLDER + "/" + folder, filename);
    }

    /**
     * 下载文件
     *
     * @param url 下载地址
     * @param folder 文件保存目录
     * @param filename 文件名
     */
    @SuppressLint("NewApi")
    public static long download(final Context context, String url, String folder, String filename) {
        /**
         * 创建下载任务,url:下载地址
         */
        long reference = -1;
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // 设置下载文件存放的路径，同时存放一份到系统的下载目录
        request.setTitle(filename);
        request.setDescription("正在下载...");
        // Media scanning is requested only on Honeycomb and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
        }
        request.setDestinationInExternalPublicDir(folder, filename);

        // 设置一些基本显示信息
        String mimeString = MIMETypeUtil.getMIMEType(filename);
        if (!mimeString.equals("*/*")) {
            request.setMimeType(mimeString);
        }
        try {
            // If enqueue throws, reference stays -1 and the caller gets -1. If registration throws
            // after enqueue, the download still runs, the id is returned, and no completion toast
            // or event follows.
            reference = downloadManager.enqueue(request);
            // 设置接收下载完成广播
            registerReceiver(context, reference, filename);
            Toast.makeText(context, "正在后台下载...", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(context, "下载管理器组件异常", Toast.LENGTH_SHORT).show();
        }
        return reference;
    }

    /**
     * 设置接收下载完成广播
     *
     */
    private static void registerReceiver(final Context context, final long reference, final String saveAs) {
        // 设置接收下载完成广播
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Each download registers its own receiver. It reacts only to the broadcast whose download
        // id equals reference, and unregisters itself then.
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @TargetApi(Build.VERSION_CODES.GINGERBREAD)
			@Override
            public void onReceive(Context context, Intent intent) {

                // intent.getExtra()，获取本次下载的下载ID
                long completeDownLoadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // 无下载任务时数据值中无对应id，返回-1
                if (completeDownLoadId == reference) {
                    // Its own download is done: the receiver is no longer needed.
                    context.unregisterReceiver(this);

                    // The name passed by the caller is the fallback when the query finds no row or
                    // reading the stored path fails.
                    String fileName = saveAs;
                    // 下载成功后，请求DownloadManager,获取到下载的文件信息
                    DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
                    myDownloadQuery.setFilterById(reference);

                    DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor myDownload = manager.query(myDownloadQuery);
                    if (myDownload.moveToFirst()) {
                        try {
                            int fileNameIdx = myDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                            String path = myDownload.getString(fileNameIdx);

                            // 获取文件名
                            fileName = path.substring(path.lastIndexOf("/") + 1, path.length());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // 释放资源
                    myDownload.close();
                    // 抛出下载完成事件
                    EventBus.getDefault().post(new EventDownloadMaterialSuccess());
                    // The completion event is posted before the toast, whether or not the file
                    // name lookup succeeded.
                    Toast.makeText(context, fileName + "下载完成", Toast.LENGTH_LONG).show();
                }
            }
        };
        // The receiver is registered on the context passed to download() and stays registered
        // until its own id completes.
        context.registerReceiver(receiver, intentFilter);
    }

	/**
	 * 重命名文件-对文件名重命名
	 *
	 * @param file
	 *            待重命名的文件
	 * @param savePath
	 *            文件路径
	 * @return 更名后的文件
	 */
	public static File renameFile(File file, String savePath) {
		// Numbering starts at 2, e.g. "/d/a.pdf" tries "/d/a(2).pdf", then "/d/a(3).pdf" and so
		// on. savePath must contain "." or substring throws StringIndexOutOfBoundsException.
		int n = 2;
		StringBuffer buffer = new StringBuffer();
		// Only savePath is used; the file argument is replaced. The split is at the last ".", even
		// one inside a folder name, e.g. "/d.x/a" becomes "/d(2).x/a".
		String name_prefix = savePath.substring(0, savePath.lastIndexOf("."));
		String name_suffix = savePath.substring(savePath.lastIndexOf("."),
				savePath.length());
		buffer.append(name_prefix).append("(" + n + ")").append(name_suffix);
		// 判断目标文件是否存在
		file = new File(buffer.toString());
		// Loops until a numbered path does not exist, and returns that File without creating it.
		while (file.exists()) {
			buffer.delete(0, buffer.length());
			n++;
			buffer.append(name_prefix).append("(" + n + ")").append(name_suffix);
			file = new File(buffer.toString());
		}
		return file;
	}

}
