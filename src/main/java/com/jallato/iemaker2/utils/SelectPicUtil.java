package com.jallato.iemaker2.utils;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 把相册/文件选择器返回的 Uri 转成图片文件路径。
 */
public class SelectPicUtil {

    private static final String PICKED_CACHE_FOLDER = "picked";

    /**
     * 图片文件路径：file:// 取路径；content:// 先查 MediaStore 的 DATA 列（文档 Uri 经 DocumentsContract
     * 换算），查不到或文件不可读时把内容复制到应用缓存目录并返回副本路径；都不行时返回 null。
     */
    public static String getImagePath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            return null;
        }

        String path;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            path = getDocumentPath(context, uri);
        } else if ("com.google.android.apps.photos.content".equals(uri.getAuthority())) {
            path = uri.getLastPathSegment();
        } else {
            path = getDataColumn(context, uri, null, null);
        }
        if (!TextUtils.isEmpty(path) && new File(path).canRead()) {
            return path;
        }
        return copyToCache(context, uri);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getDocumentPath(Context context, Uri uri) {
        String authority = uri.getAuthority();
        String docId = DocumentsContract.getDocumentId(uri);
        if (docId == null) {
            return null;
        }
        if ("com.android.externalstorage.documents".equals(authority)) {
            // "primary:DCIM/a.jpg" -> <external storage>/DCIM/a.jpg
            int colon = docId.indexOf(':');
            if (colon < 0) {
                return null;
            }
            String type = docId.substring(0, colon);
            String relative = docId.substring(colon + 1);
            if ("primary".equalsIgnoreCase(type)) {
                return Environment.getExternalStorageDirectory() + "/" + relative;
            }
            return "/storage/" + type + "/" + relative;
        } else if ("com.android.providers.downloads.documents".equals(authority)) {
            if (docId.startsWith("raw:")) {
                return docId.substring(4);
            }
            if (TextUtils.isDigitsOnly(docId)) {
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                String path = getDataColumn(context, contentUri, null, null);
                if (!TextUtils.isEmpty(path)) {
                    return path;
                }
            }
            return getDataColumn(context, uri, null, null);
        } else if ("com.android.providers.media.documents".equals(authority)) {
            // "image:123" -> row 123 of the matching MediaStore table
            int colon = docId.indexOf(':');
            if (colon < 0) {
                return null;
            }
            String type = docId.substring(0, colon);
            Uri contentUri;
            if ("image".equals(type)) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(type)) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(type)) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                return null;
            }
            return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?",
                    new String[]{docId.substring(colon + 1)});
        }
        return getDataColumn(context, uri, null, null);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // Providers without a DATA column throw IllegalArgumentException; others may refuse access.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Copies the content into cache/picked/<time>/<display name> so the caller gets a readable file
     * that keeps the picked file's name.
     */
    private static String copyToCache(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        String name = getDisplayName(context, uri);
        if (name.indexOf('.') <= 0) {
            String extension = null;
            try {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(extension)) {
                name = name + "." + extension;
            }
        }
        File dir = new File(new File(context.getCacheDir(), PICKED_CACHE_FOLDER),
                String.valueOf(System.currentTimeMillis()));
        File target = new File(dir, name);
        InputStream is = null;
        OutputStream os = null;
        boolean success = false;
        try {
            is = resolver.openInputStream(uri);
            if (is == null) {
                return null;
            }
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
            os = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.close();
            os = null;
            success = true;
            return target.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            // SecurityException and similar from providers that refuse the read.
            e.printStackTrace();
        } finally {
            FileUtils.closeCloseable(is);
            FileUtils.closeCloseable(os);
            if (!success) {
                target.delete();
                dir.delete();
            }
        }
        return null;
    }

    private static String getDisplayName(Context context, Uri uri) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    name = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (name != null) {
            name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
            // A leading dot would hide the copy from StorageUtil.ImageFilter.
            name = name.replaceAll("[:*?\"<>|\\x00-\\x1f]", "_").replaceAll("^[.\\s]+", "").trim();
        }
        if (TextUtils.isEmpty(name)) {
            name = "image";
        }
        return name;
    }
}
