package com.jallato.iemaker2.utils;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 根据文件扩展名取 MIME 类型。
 */
public class MIMETypeUtil {

    private static final String UNKNOWN = "*/*";

    /**
     * Used when MimeTypeMap does not know the extension.
     */
    private static final Map<String, String> FALLBACK = new HashMap<String, String>();

    static {
        FALLBACK.put("jpg", "image/jpeg");
        FALLBACK.put("jpeg", "image/jpeg");
        FALLBACK.put("png", "image/png");
        FALLBACK.put("gif", "image/gif");
        FALLBACK.put("bmp", "image/bmp");
        FALLBACK.put("webp", "image/webp");
        FALLBACK.put("pdf", "application/pdf");
        FALLBACK.put("zip", "application/zip");
        FALLBACK.put("apk", "application/vnd.android.package-archive");
        FALLBACK.put("txt", "text/plain");
        FALLBACK.put("htm", "text/html");
        FALLBACK.put("html", "text/html");
        FALLBACK.put("mp3", "audio/mpeg");
        FALLBACK.put("m4a", "audio/mp4");
        FALLBACK.put("mp4", "video/mp4");
        FALLBACK.put("doc", "application/msword");
        FALLBACK.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        FALLBACK.put("xls", "application/vnd.ms-excel");
        FALLBACK.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        FALLBACK.put("ppt", "application/vnd.ms-powerpoint");
        FALLBACK.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
    }

    /**
     * MIME 类型，如 "a.png" 得到 "image/png"；没有扩展名或扩展名未知时返回 UNKNOWN。
     */
    public static String getMIMEType(String fileName) {
        if (fileName == null) {
            return UNKNOWN;
        }
        String name = fileName;
        int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (separator >= 0) {
            name = name.substring(separator + 1);
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return UNKNOWN;
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null || type.length() == 0) {
            type = FALLBACK.get(extension);
        }
        return type != null ? type : UNKNOWN;
    }
}
