package com.jallato.iemaker2.record.xml;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One stroke-file record. Every record has the same fixed size of 37 bytes, big-endian as written
 * by DataOutputStream:
 * short paintType, byte action, byte penWidth, byte show, int mode, int index, int penColor,
 * float x, float y, float scale, long time.
 * Paint type 7 pdf page, 6 whiteboard, 5 hand scale, 4 laser, 3 pen show, 2 clear, 0 pen (action 0
 * start, 1 end, 2 move). Fields a type does not use keep their defaults: index -1, scale 1, rest 0.
 */
public class ActionInfo {

    public static final int SIZE = 37;

    private short mPaintType = 0;
    private byte mAction = 0;
    private byte mPenWidth = 0;
    private byte mShow = 0;
    private int mMode = 0;
    private int mIndex = -1;
    private int mPenColor = 0;
    private float mX = 0;
    private float mY = 0;
    private float mScale = 1.0f;
    private long mTime = 0;

    public short getPaintType() {
        return mPaintType;
    }

    public void setPaintType(short paintType) {
        mPaintType = paintType;
    }

    public byte getAction() {
        return mAction;
    }

    public void setAction(byte action) {
        mAction = action;
    }

    public byte getPenWidth() {
        return mPenWidth;
    }

    public void setPenWidth(byte penWidth) {
        mPenWidth = penWidth;
    }

    public byte getShow() {
        return mShow;
    }

    public void setShow(byte show) {
        mShow = show;
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public int getPenColor() {
        return mPenColor;
    }

    public void setPenColor(int penColor) {
        mPenColor = penColor;
    }

    public float getX() {
        return mX;
    }

    public void setX(float x) {
        mX = x;
    }

    public float getY() {
        return mY;
    }

    public void setY(float y) {
        mY = y;
    }

    public float getScale() {
        return mScale;
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    /**
     * Writes the 37-byte record. A null stream (no stroke file open yet) writes nothing, and a
     * write error is only logged.
     */
    public void write(DataOutputStream dos) {
        if (dos == null) {
            return;
        }
        try {
            dos.writeShort(mPaintType);
            dos.writeByte(mAction);
            dos.writeByte(mPenWidth);
            dos.writeByte(mShow);
            dos.writeInt(mMode);
            dos.writeInt(mIndex);
            dos.writeInt(mPenColor);
            dos.writeFloat(mX);
            dos.writeFloat(mY);
            dos.writeFloat(mScale);
            dos.writeLong(mTime);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the next record in the layout write uses. Returns null at the end of the stream; a
     * cut-off last record is dropped the same way.
     */
    public static ActionInfo read(DataInputStream dis) throws IOException {
        byte[] data = new byte[SIZE];
        int count = 0;
        while (count < SIZE) {
            int n = dis.read(data, count, SIZE - count);
            if (n < 0) {
                return null;
            }
            count += n;
        }

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        ActionInfo action = new ActionInfo();
        action.mPaintType = in.readShort();
        action.mAction = in.readByte();
        action.mPenWidth = in.readByte();
        action.mShow = in.readByte();
        action.mMode = in.readInt();
        action.mIndex = in.readInt();
        action.mPenColor = in.readInt();
        action.mX = in.readFloat();
        action.mY = in.readFloat();
        action.mScale = in.readFloat();
        action.mTime = in.readLong();
        return action;
    }
}
