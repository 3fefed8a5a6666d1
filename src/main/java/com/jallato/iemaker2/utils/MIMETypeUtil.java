package com.jallato.iemaker2.utils;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * 根据文件扩展名取 MIME 类型。
 */
public class MIMETypeUtil {

    /**
     * MIME 类型，如 "a.png" 得到 "image/png"；没有扩展名或扩展名未知时返回任意类型。
     */
    public static String getMIMEType(String fileName) {
        // Only the final extension counts: "a.tar.gz" looks up "gz".
        int dot = fileName.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
        return type != null ? type : "*/*";
    }
}
