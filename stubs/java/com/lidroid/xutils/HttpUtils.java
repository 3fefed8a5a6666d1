/*
 * Small working replacement for xUtils 2's com.lidroid.xutils.HttpUtils, written for this project
 * (xUtils 2 is not served by the Maven registry used here). Only the file download the app calls:
 * it runs on a pool of worker threads and reports through RequestCallBack on the main thread.
 */
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {

    /**
     * Shared by every HttpUtils instance, three downloads at a time as in xUtils.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    /**
     * Downloads url into the file target.
     *
     * @param autoResume continue a partial target with a Range request
     * @param autoRename when done, rename the file to the name in the response's Content-Disposition
     *                   (kept as is when there is none or that name is taken)
     * @return the handle whose cancel() stops the download; no callback follows a cancel
     */
    public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
                                      RequestCallBack<File> callBack) {
        HttpHandler<File> handler = new HttpHandler<File>(url, target, autoResume, autoRename, callBack);
        EXECUTOR.execute(handler);
        return handler;
    }
}
