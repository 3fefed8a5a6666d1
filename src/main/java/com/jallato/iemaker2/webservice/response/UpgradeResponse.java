package com.jallato.iemaker2.webservice.response;

/**
 * Reply to pad.upgrade: newest Android version name, its release note and the APK URL.
 */
public class UpgradeResponse extends BaseResponse {
    private String android;
    private String android_note;
    private String android_apk;

    public String getAndroid() {
        return android;
    }

    public String getAndroid_note() {
        return android_note;
    }

    public String getAndroid_apk() {
        return android_apk;
    }
}
