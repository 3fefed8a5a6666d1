/*
 * Typed getters and setters over Remember's key-value store for the login session, user profile,
 * first-run state, notification settings and whether the example files were copied. Each pair
 * reads and writes one key constant through Remember's inherited getString, getInt, getBoolean and
 * put methods. The fallbacks passed to the getters define values before anything is written.
 * Strings fall back to null, user type to 0, first run, sound and vibration to true, and the
 * example-file flag to false.
 */
package com.jallato.iemaker2.utils;

import android.text.TextUtils;

/**
 * App启动数据记忆，基于shared preferences
 */
public class FastData extends Remember {

    public static final String USER_ID = "user_uid";
    public static final String USER_ACCOUNT = "user_account";
    public static final String USER_TOKEN = "user_token";
    public static final String USER_NAME = "username";
    public static final String AVATAR = "avatar";
    public static final String USER_TYPE = "userType";
    /** 启动标识 */
    public static final String FIRST_RUN = "first_run";
    /**
     * 通知提示音
     */
    public static final String NOTIFICATION_SOUND = "notification_sound";
    /**
     * 通知震动
     */
    public static final String NOTIFICATION_VIBRATION = "notification_vibration";
    /** 用户信息缓存key */
    public static final String USER_INFO = "user_info";
    /** 示例讲义是否已复制成功 */
    public static final String EXAMPLE_FILE = "example_file";

    public static String getDefaultSharedPreferencesName() {
        // Returns a fixed preferences name that does not follow this app's package; nothing in
        // this class reads it.
        return "cn.org.chinatennis.tennisplay_preferences";
    }

    public static String getUserId() {
        return getString(USER_ID, null);
    }

    public static void setUserId(String uid) {
        putString(USER_ID, uid);
    }

    public static String getUserAccount() {
        return getString(USER_ACCOUNT, null);
    }

    public static void setUserAccount(String account) {
        putString(USER_ACCOUNT, account);
    }

    public static String getUserToken() {
        return getString(USER_TOKEN, null);
    }

    public static void setUserToken(String uToken) {
        // A null or empty token is written as "" rather than null.
        putString(USER_TOKEN, TextUtils.isEmpty(uToken) ? "" : uToken);
    }

    public static String getUserName() {
        return getString(USER_NAME, null);
    }

    public static void setUserName(String userName) {
        putString(USER_NAME, userName);
    }

    public static String getAvatar() {
        // An empty stored avatar is reported as null, so callers need only a null check. The key
        // is read twice.
        if (!TextUtils.isEmpty(getString(AVATAR, null))) {
            return getString(AVATAR, null);
        } else {
            return null;
        }
    }

    public static void setAvatar(String url) {
        putString(AVATAR, url);
    }

    public static int getUserType() {
        // 0 is the user type reported before any value is stored.
        return getInt(USER_TYPE, 0);
    }

    public static void setUserType(int userType) {
        putInt(USER_TYPE, userType);
    }

    public static boolean isFirstRun() {
        // Reports true until setFirstRun(false) is stored.
        return getBoolean(FIRST_RUN, true);
    }

    public static void setFirstRun(boolean firstRun) {
        putBoolean(FIRST_RUN, firstRun);
    }

    public static boolean isNoticeSound() {
        return getBoolean(NOTIFICATION_SOUND, true);
    }

    public static void setNoticeSound(boolean isNoticeSound) {
        putBoolean(NOTIFICATION_SOUND, isNoticeSound);
    }

    public static boolean isNoticeVibration() {
        return getBoolean(NOTIFICATION_VIBRATION, true);
    }

    public static void setNoticeVibration(boolean isNoticeVibration) {
        putBoolean(NOTIFICATION_VIBRATION, isNoticeVibration);
    }

    public static String getUserInfo() {
        return getString(USER_INFO, null);
    }

    public static void setUserInfo(String userStr) {
        putString(USER_INFO, userStr);
    }

    public static boolean isExampleFileCopied() {
        // Reports false until setExampleFileCopied(true) is stored.
        return getBoolean(EXAMPLE_FILE, false);
    }

    public static void setExampleFileCopied(boolean copied) {
        putBoolean(EXAMPLE_FILE, copied);
    }

}
