package com.jallato.iemaker2.utils;

import android.text.TextUtils;
import android.widget.Toast;

import com.jallato.iemaker2.IEMakerApp;

import retrofit.RetrofitError;

/**
 * Toasts the outcome of a failed web request.
 */
public class NetworkErrorUtil {

    /**
     * Shows msg (the server's message) when it says something; otherwise a generic text (a network
     * failure has its own).
     */
    public static void toastNetworkError(RetrofitError error, String msg) {
        String text;
        if (!TextUtils.isEmpty(msg) && !"<null>".equals(msg)) {
            text = msg;
        } else if (error.getKind() == RetrofitError.Kind.NETWORK) {
            text = "网络连接失败，请检查网络";
        } else {
            text = "请求失败";
        }
        Toast.makeText(IEMakerApp.getApp(), text, Toast.LENGTH_SHORT).show();
    }
}
