/*
 * An Android Path that also carries drawing attributes: mode, width, color, zoom ratio,
 * visibility, removal flag and index.
 */
package com.jallato.iemaker2.views;

import android.graphics.Path;

public class WBPath extends Path{
	public int mMode = 0;
	public int mWidth;
	public int mColor;
	public float mZoomRatio = 1.0f;
	public boolean bShow = true;
	public boolean bRemove = false;
	public int mIndex = -1;
}
