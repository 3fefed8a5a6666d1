/*
 * Stand-in for xUtils 2's com.lidroid.xutils.exception.HttpException, written for this project
 * (xUtils 2 is not served by the Maven registry used here). Part of the small working download
 * replacement in com.lidroid.xutils: the failure handed to RequestCallBack.onFailure.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    private static final long serialVersionUID = 1L;

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
