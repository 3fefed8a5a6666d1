/*
 * Holds the metadata of one recorded courseware and converts it to and from a single JSON object.
 * encode writes every field, including the video size, as one MircoVideo item through
 * Utils.setItems. decode reads such a string back into the fields. Width and height are static, so
 * all instances share them and decoding one instance sets them for every other. Most string
 * getters turn null into "". quesid, bankid, status and cate have no setters here; encode writes
 * them but decode does not read them.
 */
package com.jallato.iemaker2.record.xml;

import com.jallato.iemaker2.IEMakerApp;
import com.jallato.iemaker2.utils.Utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Courseware implements Serializable {
    /**
     * Shared by all instances. 0 means unset, in which case the getters fall back to the screen
     * size from IEMakerApp.
     */
    private static float mWidth = 0;
    private static float mHeight = 0;

    private String mId = "";
    private String mCategoryClass = "";
    private String mCategoryGrade = "";
    private String mKnownlegde = "";
    private String mRawName = "";
    private String mTitle = "";
    private long mRecordTime = 0;
    private long mTotalTime = 0;
    private boolean mIsbUpload = false;
    private String mLoginName = "";
    private String mAuth = "";
    private String mQuesid = "";
    private String mBankid = "";
    private String mStatus = "";
    private String mCate = "";
    private String mToken = "";

    public String getId() {
        return mId;
    }

    public void setId(String value) {
        mId = value;
    }

    /**
     * Instance getter over the static value: it returns the stored width, or the screen width in
     * pixels while the width is 0.
     */
    public float getVWidth() {
        return mWidth != 0 ? mWidth : IEMakerApp.getWPixels();
    }

    public static void setVWidth(float value) {
        mWidth = value;
    }

    public float getVHeight() {
        return mHeight != 0 ? mHeight : IEMakerApp.getHPixels();
    }

    public static void setVHeight(float value) {
        mHeight = value;
    }

    public String getCategoryClass() {
        return mCategoryClass == null ? "" : mCategoryClass;
    }

    public void setCategoryClass(String value) {
        mCategoryClass = value;
    }

    public String getCategoryGrade() {
        return mCategoryGrade == null ? "" : mCategoryGrade;
    }

    public void setCategoryGrade(String value) {
        mCategoryGrade = value;
    }

    public String getKnownlegde() {
        return mKnownlegde == null ? "" : mKnownlegde;
    }

    public void setKnownlegde(String value) {
        mKnownlegde = value;
    }

    public String getRawName() {
        return mRawName == null ? "" : mRawName;
    }

    public void setRawName(String value) {
        mRawName = value;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle == null ? "" : mTitle;
    }

    /**
     * Returns the value boxed as Long. BinaryWriter sets it to the recording's start timestamp.
     */
    public Long getStartRecordTime() {
        return mRecordTime;
    }

    public void setStartRecordTime(long value) {
        mRecordTime = value;
    }

    /**
     * BinaryWriter stores the stop timestamp here as given, so record_time holds that value rather
     * than a duration.
     */
    public Long getTotalTime() {
        return mTotalTime;
    }

    public void setTotalTime(long value) {
        mTotalTime = value;
    }

    public Boolean isbUpload() {
        return mIsbUpload;
    }

    public void setbUpload(boolean value) {
        mIsbUpload = value;
    }

    public String getLoginName() {
        return mLoginName == null ? "" : mLoginName;
    }

    public void setLoginName(String value) {
        mLoginName = value;
    }

    public String getAuth() {
        return mAuth == null ? "" : mAuth;
    }

    public void setAuth(String value) {
        mAuth = value;
    }

    /**
     * Unlike the guarded getters above, this returns the field as is. It has no setter in this
     * class, so it keeps its initial "".
     */
    public String getQuesid() {
        return mQuesid;
    }

    public String getBankid() {
        return mBankid;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getCate() {
        return mCate;
    }

    public String getToken() {
        return mToken == null ? "" : mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    /**
     * Puts every field into one JSON object. A JSONException from put is printed, and whatever was
     * built so far is still written.
     */
    public void encode(StringBuilder builder) {
        JSONObject json = new JSONObject();
        try {
            json.put("Id", getId());
            json.put("width", getVWidth());
            json.put("height", getVHeight());
            json.put("class", getCategoryClass());
            json.put("grade", getCategoryGrade());
            json.put("knownlegde", getKnownlegde());
            json.put("raw", getRawName());
            json.put("title", getTitle());
            json.put("start_timestamp", getStartRecordTime());
            json.put("record_time", getTotalTime());
            json.put("login_name", getLoginName());
            json.put("auth", getAuth());
            json.put("quesid", getQuesid());
            json.put("bankid", getBankid());
            json.put("status", getStatus());
            json.put("cate", getCate());
            json.put("token", getToken());
            json.put("uploaded", isbUpload());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The item key is spelled "MircoVideo"; decode's input is expected to be the JSON value
        // stored under it.
        Utils.setItems(builder, "MircoVideo", json.toString());
    }

    /**
     * This fills fields from JSON written by encode; keys that are missing become "", 0 or false.
     * Returns true when the string parsed.
     */
    public boolean decode(String json_string) {
        try {
            // A string that is not a JSON object throws here, before any setter runs, so the
            // fields stay unchanged and decode returns false.
            JSONObject json = new JSONObject(json_string);
            setId(json.optString("Id"));
            // A missing width or height reads as 0, so getVWidth and getVHeight fall back to the
            // screen size.
            setVWidth((float)json.optDouble("width", 0));
            setVHeight((float)json.optDouble("height", 0));
            setCategoryClass(json.optString("class"));
            setCategoryGrade(json.optString("grade"));
            setKnownlegde(json.optString("knownlegde"));
            setRawName(json.optString("raw"));
            setTitle(json.optString("title"));
            setStartRecordTime(json.optLong("start_timestamp"));
            setTotalTime(json.optLong("record_time"));
            setLoginName(json.optString("login_name"));
            setAuth(json.optString("auth"));
            setToken(json.optString("token"));
            setbUpload(json.optBoolean("uploaded"));
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
