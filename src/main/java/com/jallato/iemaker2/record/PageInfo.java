/*
 * Holds one page of a recording: its type, source path, size and pan/zoom state. Each new instance
 * takes its id from the static counter mAuto, and equals compares only those ids. setSize also
 * copies the size into Courseware's static width and height.
 */
package com.jallato.iemaker2.record;

import com.jallato.iemaker2.record.xml.Courseware;

public class PageInfo {
    public enum PAGE_TYPE {PDF_IMAGE, IMAGE, WHITEBOARD, VIDEO}

    PAGE_TYPE mPageType;
    private String mPath;
    private long mId;

    /**
     * Counter shared by all pages. It is incremented before use, so the first page created gets id
     * 1.
     */
    public static long mAuto=0;
    private float mPageWidth = 0;
    private float mPageHeight = 0;

    private float mX = 0f;
    private float mY = 0f;
    private float mScale = 1f;

	public static int mCurrentPage = 0;

    /**
     * The integer width and height are stored as floats; setSize can change them later.
     */
    public PageInfo(PAGE_TYPE type, String path, int w, int h) {
        mPageType = type;
        mPath = path;
        mId = ++mAuto;

        mPageWidth = w;
        mPageHeight = h;
    }

    public PAGE_TYPE getPageType() {
        return mPageType;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    public long getId() {
        return mId;
    }

    public float getPageWidth() {
        return mPageWidth;
    }

    public float getPageHeight() {
        return mPageHeight;
    }

    public float getScale() {
        return mScale;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    /**
     * Sets the pan offsets and the scale in one call, so they always change together.
     */
    public void setScale(float x, float y, float scale) {
        mScale = scale;
        mX = x;
        mY = y;
    }

    /**
     * Calling this also changes the size held by Courseware, not only this page's own size.
     */
    public void setSize(float w, float h) {
        mPageWidth = w;
        mPageHeight = h;
        // 同时设置课件的大小
        Courseware.setVWidth(mPageWidth);
        Courseware.setVHeight(mPageHeight);
    }

    @Override
    public boolean equals(Object o) {
        // Two pages are equal only if their ids match; path, type and size are not compared.
        if (o != null && o instanceof PageInfo) {
            if (((PageInfo) o).mId == mId) {
                return true;
            }
        }

        return false;
    }
}
