/*
 * Serializable bundle of stroke fields: width, color, an ip string, x and y, action, scale, mode
 * and a screen width and height.
 */
package com.jallato.iemaker2.views;

import java.io.Serializable;

public class WBPathInfo implements Serializable {
    public byte width;
    public int color;
    public String ip;
    public short x;
    public short y;
    public byte action;
    public float scale = 1.0f;
    public byte mode;
    public short mScreenWidth;
    public short mScreenHeight;
}
