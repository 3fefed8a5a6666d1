package com.jallato.iemaker2.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Sharing through Android's own share intents: the text goes to the platform's app when it is
 * installed, otherwise to the system chooser.
 */
public class ShareSDKUtil {

    private static final String PACKAGE_SINA_WEIBO = "com.sina.weibo";
    private static final String PACKAGE_WECHAT = "com.tencent.mm";
    private static final String PACKAGE_QQ = "com.tencent.mobileqq";

    public static void shareToSinaWeibo(Context context, String title, String text, String url) {
        share(context, PACKAGE_SINA_WEIBO, title, text, url);
    }

    public static void shareToWechat(Context context, String title, String text, String url) {
        share(context, PACKAGE_WECHAT, title, text, url);
    }

    public static void shareToQQ(Context context, String title, String text, String url) {
        share(context, PACKAGE_QQ, title, text, url);
    }

    /**
     * WeChat takes plain text through its share screen, where Moments is one of the targets. A
     * text share cannot carry a remote image, so imageUrl is not sent.
     */
    public static void shareToWechatMoments(Context context, String title, String text, String url, String imageUrl) {
        share(context, PACKAGE_WECHAT, title, text, url);
    }

    public static void openBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("IEMaker", text));
        Toast.makeText(context, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
    }

    /**
     * ACTION_SEND of "title text url" as text/plain (each part once), aimed at packageName when
     * an activity of that app takes it, else through the chooser.
     */
    private static void share(Context context, String packageName, String title, String text, String url) {
        String content = buildContent(title, text, url);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);

        Intent target = new Intent(intent);
        target.setPackage(packageName);
        Intent launch;
        if (target.resolveActivity(context.getPackageManager()) != null) {
            launch = target;
        } else {
            launch = Intent.createChooser(intent, "分享到");
        }
        context.startActivity(launch);
    }

    private static String buildContent(String title, String text, String url) {
        StringBuilder sb = new StringBuilder();
        appendPart(sb, title);
        appendPart(sb, text);
        appendPart(sb, url);
        return sb.toString();
    }

    private static void appendPart(StringBuilder sb, String part) {
        if (TextUtils.isEmpty(part) || sb.indexOf(part) >= 0) {
            return;
        }
        if (sb.length() > 0) {
            sb.append(' ');
        }
        sb.append(part);
    }
}
