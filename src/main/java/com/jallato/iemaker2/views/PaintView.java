package com.jallato.iemaker2.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stroke layer of a TouchView. It keeps two lists of WBPath: the local list (strokes drawn on
 * this device, getPathList(false)) and the replayed list (strokes fed in by the Player,
 * getPathList(true)). Path coordinates are page units (see TouchView); the view itself is laid
 * out at the size of the page bitmap (smaller only when that exceeds the drawing cache limit), so
 * its drawing cache lines up with that bitmap.
 */
public class PaintView extends View {
    private final List<WBPath> mLocalPaths = new ArrayList<WBPath>();
    private final List<WBPath> mReplayPaths = new ArrayList<WBPath>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * Pixels of this view per page unit (set by TouchView).
     */
    private float mContentScale = 1.0f;
    /**
     * The TouchView that owns this layer. It is told about undo and clear so it can report them
     * to the Recorder.
     */
    TouchView mOwner = null;

    public PaintView(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * 撤销: hides the last local stroke that is still shown.
     */
    public void undo() {
        for (int i = mLocalPaths.size() - 1; i >= 0; i--) {
            WBPath path = mLocalPaths.get(i);
            if (path.bShow && !path.bRemove) {
                path.bShow = false;
                invalidate();
                mOwner.onLocalPathHidden(path);
                return;
            }
        }
    }

    /**
     * 清屏: removes every stroke, local and replayed.
     */
    public void clearCanvas() {
        clearPaths();
        mOwner.onCanvasCleared();
    }

    /**
     * True while at least one stroke is shown.
     */
    public boolean isEdited() {
        return hasShownPath(mLocalPaths) || hasShownPath(mReplayPaths);
    }

    /**
     * A copy of the replayed list (true) or of the local list (false).
     */
    public List<WBPath> getPathList(boolean replayed) {
        return new ArrayList<WBPath>(replayed ? mReplayPaths : mLocalPaths);
    }

    /**
     * Appends the given strokes to the replayed list (true) or to the local list (false).
     */
    public void addPaths(boolean replayed, List<WBPath> paths) {
        if (paths == null || paths.size() == 0) {
            return;
        }
        (replayed ? mReplayPaths : mLocalPaths).addAll(paths);
        invalidate();
    }

    void addPath(boolean replayed, WBPath path) {
        (replayed ? mReplayPaths : mLocalPaths).add(path);
        invalidate();
    }

    /**
     * Shows or hides the strokes with the given index in one list.
     */
    void setPathShow(boolean replayed, int index, boolean show) {
        List<WBPath> list = replayed ? mReplayPaths : mLocalPaths;
        for (int i = 0; i < list.size(); i++) {
            WBPath path = list.get(i);
            if (path.mIndex == index) {
                path.bShow = show;
            }
        }
        invalidate();
    }

    /**
     * Drops both lists without telling the owner.
     */
    void clearPaths() {
        mLocalPaths.clear();
        mReplayPaths.clear();
        invalidate();
    }

    void setContentScale(float scale) {
        if (mContentScale != scale) {
            mContentScale = scale;
            invalidate();
        }
    }

    private static boolean hasShownPath(List<WBPath> list) {
        for (int i = 0; i < list.size(); i++) {
            WBPath path = list.get(i);
            if (path.bShow && !path.bRemove) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.scale(mContentScale, mContentScale);
        drawPaths(canvas, mReplayPaths);
        drawPaths(canvas, mLocalPaths);
        canvas.restore();
    }

    /**
     * mWidth is in view pixels at the scale mZoomRatio (view pixels per page unit), so the width
     * in page units is mWidth / mZoomRatio.
     */
    private void drawPaths(Canvas canvas, List<WBPath> list) {
        for (int i = 0; i < list.size(); i++) {
            WBPath path = list.get(i);
            if (!path.bShow || path.bRemove) {
                continue;
            }
            float ratio = path.mZoomRatio > 0 ? path.mZoomRatio : 1.0f;
            mPaint.setColor(path.mColor);
            mPaint.setStrokeWidth(Math.max(path.mWidth, 1) / ratio);
            canvas.drawPath(path, mPaint);
        }
    }
}
