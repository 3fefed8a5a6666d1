/*
 * Resolves an image Uri to a file path in one of three ways: a file Uri gives its path directly, a
 * document Uri on KitKat or later is mapped according to its provider authority, and any other
 * content Uri is queried for the MediaStore DATA column. getDataColumn is the shared last step,
 * and it returns null when the query gives no cursor or no row.
 */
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

/**
 * 把相册/文件选择器返回的 Uri 转成图片文件路径。
 */
public class SelectPicUtil {

    /**
     * 图片文件路径：file:// 取路径；content:// 查 MediaStore 的 DATA 列（文档 Uri 经 DocumentsContract
     * 换算）；查不到时返回 null。
     */
    public static String getImagePath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // DocumentsContract exists only from KitKat on, so the version check has to come before
        // isDocumentUri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            return getDocumentPath(context, uri);
        }
        return getDataColumn(context, uri, null, null);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getDocumentPath(Context context, Uri uri) {
        String authority = uri.getAuthority();
        String docId = DocumentsContract.getDocumentId(uri);
        if ("com.android.externalstorage.documents".equals(authority)) {
            // "primary:DCIM/a.jpg" -> <external storage>/DCIM/a.jpg
            return Environment.getExternalStorageDirectory() + "/" + docId.substring(docId.indexOf(':') + 1);
        } else if ("com.android.providers.downloads.documents".equals(authority)) {
            // The downloads provider's document id is parsed as a numeric row id and appended to
            // the public downloads Uri; a non-numeric id makes parseLong throw
            // NumberFormatException.
            Uri contentUri = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
            return getDataColumn(context, contentUri, null, null);
        } else if ("com.android.providers.media.documents".equals(authority)) {
            // "image:123" -> row 123 of the images table
            return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns._ID + "=?", new String[]{docId.substring(docId.indexOf(':') + 1)});
        }
        // A document Uri from any other provider falls back to querying that Uri itself.
        return getDataColumn(context, uri, null, null);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row is read, and the finally block closes the cursor on every return
            // path.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
