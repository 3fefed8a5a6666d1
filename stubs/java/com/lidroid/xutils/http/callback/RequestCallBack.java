/*
 * Stand-in for xUtils 2's com.lidroid.xutils.http.callback.RequestCallBack, written for this project
 * (xUtils 2 is not served by the Maven registry used here). Part of the small working download
 * replacement in com.lidroid.xutils. Every method is called on the main thread.
 */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

    /**
     * Before the request is sent.
     */
    public void onStart() {
    }

    /**
     * Progress in bytes; total is -1 when the server does not tell the length.
     */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
