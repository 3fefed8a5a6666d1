package com.jallato.iemaker2.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.jallato.iemaker2.record.Recorder;

/**
 * One page of the whiteboard: a page image (or a blank board) scaled to fit the view, a PaintView
 * with the strokes on top, pinch zoom, and the replayed laser dot.
 *
 * Units. "Page units" are pixels of the page's original image (decoded bitmap pixels divided by
 * the decode ratio) or, on a blank board, board units. The fit scale is the number of view pixels
 * per page unit when the page is shown whole and centred (zoom 1). Everything given to the
 * Recorder (pen and zoom points, pen width) and everything read back through
 * userTouchEvent is in "unzoomed view pixels": page units times the fit scale, measured from the
 * page's top-left corner, whatever the current zoom and pan. The fit scale itself reaches the
 * Recorder through parentSetOriginMatrixAndRect, so every page record carries it as "scale", and
 * the Player hands it back as WBPathInfo.scale; userTouchEvent divides by it to get page units.
 */
public class TouchView extends ViewGroup {
    private static final int MODE_NONE = 0;
    private static final int MODE_ARROW = 1;
    private static final int MODE_PEN = 2;
    private static final int MODE_ERASER = 4;
    private static final int MODE_LASER = 5;
    private static final int MODE_CLEAR = 8;

    private static final int ACTION_DOWN = 0;
    private static final int ACTION_UP = 1;
    private static final int ACTION_MOVE = 2;

    private static final float MIN_ZOOM = 1.0f;
    private static final float MAX_ZOOM = 4.0f;
    /**
     * The eraser is this many times wider than the pen. Recorded widths are written as a byte, so
     * they are capped at MAX_PEN_WIDTH.
     */
    private static final int ERASER_WIDTH_FACTOR = 4;
    private static final int MAX_PEN_WIDTH = 127;
    private static final int ERASER_COLOR = 0xffffffff;
    private static final int LASER_INNER_WIDTH = 10;
    private static final int LASER_OUTER_WIDTH = 26;
    private static final int LASER_INNER_COLOR = 0xffff0000;
    private static final int LASER_OUTER_COLOR = 0x55ff0000;

    /**
     * Size of the page area (the last laid-out TouchView). 0 before the first layout.
     */
    private static int sPageWidth = 0;
    private static int sPageHeight = 0;
    /**
     * Stroke indexes are unique in the process, so an index names one stroke in a recording.
     */
    private static int sPathIndex = 0;

    private final PaintView mPaintView;
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Paint mLaserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector mScaleDetector;
    private final int mTouchSlop;

    private Bitmap mBitmap = null;
    private float mDecodeRatio = 1.0f;
    /**
     * PaintView pixels per page unit: the decode ratio, so the stroke layer has the size of the
     * page bitmap, unless that is larger than a drawing cache may be; then it is scaled down so
     * the layer can still be read through its drawing cache.
     */
    private float mPaintScale = 1.0f;
    private float mContentWidth = 0;
    private float mContentHeight = 0;
    /**
     * A blank board sized 0,0 takes the view size the first time it is known.
     */
    private boolean mAutoSize = false;

    private float mZoom = 1.0f;
    private float mCenterX = 0;
    private float mCenterY = 0;
    private float mFitScale = 1.0f;
    private float mFitLeft = 0;
    private float mFitTop = 0;
    private float mScale = 1.0f;
    private float mOffsetX = 0;
    private float mOffsetY = 0;

    private int mDrawMode = MODE_NONE;
    private int mLineColor = 0xffff0000;
    private int mLineWidth = 6;
    private Recorder mRecorder = null;
    private int mPageIndex = 0;
    private boolean mFinishInflate = false;

    private boolean mMultiTouch = false;
    private boolean mZoomChanged = false;
    private float mLastFocusX;
    private float mLastFocusY;
    private boolean mTouchPending = false;
    private float mDownX;
    private float mDownY;
    private float mLastTouchX;
    private float mLastTouchY;
    private Stroke mLocalStroke = null;
    private boolean mReportStroke = false;

    private Stroke mReplayStroke = null;
    private boolean mLaserShown = false;
    private float mLaserX;
    private float mLaserY;

    public TouchView(Context context) {
        super(context);
        setWillNotDraw(false);
        mPaintView = new PaintView(context);
        mPaintView.mOwner = this;
        mPaintView.setPivotX(0);
        mPaintView.setPivotY(0);
        addView(mPaintView);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Double-tap-and-drag zoom would fight with one-finger drawing.
            mScaleDetector.setQuickScaleEnabled(false);
        }
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Built in code, so there is nothing to inflate; zoomTo works before the first layout.
        mFinishInflate = true;
    }

    public static int getPageWidth() {
        return sPageWidth;
    }

    public static int getPageHeight() {
        return sPageHeight;
    }

    public PaintView getPaintView() {
        return mPaintView;
    }

    public boolean isFinishInflate() {
        return mFinishInflate;
    }

    public void setRecorder(Recorder recorder) {
        mRecorder = recorder;
    }

    public void setPageIndex(int index) {
        mPageIndex = index;
    }

    public int getPageIndex() {
        return mPageIndex;
    }

    public void setDrawMode(int mode) {
        mDrawMode = mode;
    }

    public void setLineColor(int color) {
        mLineColor = color;
    }

    public void setLineWidth(int width) {
        mLineWidth = width;
    }

    public Bitmap getImageBitmap() {
        return mBitmap;
    }

    /**
     * Shows a page image; decodeRatio is the decoded width over the file width. A null bitmap
     * keeps the current page size (a cleared board stays the same board). The strokes and the
     * zoom are reset.
     */
    public void setImageBitmap(Bitmap bmp, float decodeRatio) {
        mBitmap = bmp;
        if (bmp != null) {
            mDecodeRatio = validScale(decodeRatio);
            mContentWidth = bmp.getWidth() / mDecodeRatio;
            mContentHeight = bmp.getHeight() / mDecodeRatio;
            mAutoSize = false;
        } else if (mContentWidth <= 0 || mContentHeight <= 0) {
            mDecodeRatio = 1.0f;
            mAutoSize = true;
        }
        resetPage();
    }

    /**
     * Shows a blank board of w x h page units; 0,0 means the size of the view.
     */
    public void setImageBitmapWidthAndHeight(int w, int h) {
        mBitmap = null;
        mDecodeRatio = 1.0f;
        if (w > 0 && h > 0) {
            mContentWidth = w;
            mContentHeight = h;
            mAutoSize = false;
        } else {
            mContentWidth = 0;
            mContentHeight = 0;
            mAutoSize = true;
        }
        resetPage();
    }

    /**
     * Sets the zoom (1 = whole page) and keeps the point at the middle of the view in place.
     */
    public void zoomTo(float scale) {
        mZoom = clampZoom(scale);
        updateGeometry();
        invalidate();
    }

    /**
     * Where the page is drawn now, in view pixels.
     */
    public RectF getCurrentBitmapRect() {
        return new RectF(mOffsetX, mOffsetY, mOffsetX + mContentWidth * mScale, mOffsetY + mContentHeight * mScale);
    }

    /**
     * View pixels per page unit at zoom 1.
     */
    public float getBitmapOriginScale() {
        return mFitScale;
    }

    /**
     * Reports the page geometry and, while recording, the current zoom to the Recorder.
     */
    public void sendZoom() {
        reportOrigin();
        if (isRecording()) {
            mRecorder.pageZoom(mZoom, mCenterX * mFitScale, mCenterY * mFitScale);
        }
    }

    /**
     * Replays one recorded event (coordinates in unzoomed view pixels of the recording, scale =
     * the page's fit scale then). Modes 1, 2 and 4 draw strokes (action 0 down, 2 move, 1 up; an
     * up ends the open stroke, its width and index are not used), 5 shows (action 0 or 2) or hides
     * the laser dot, 8 clears the page.
     */
    public void userTouchEvent(WBPathInfo path, int pathIndex) {
        if (path.mode == MODE_CLEAR) {
            mReplayStroke = null;
            mLaserShown = false;
            mPaintView.clearPaths();
            invalidate();
            return;
        }

        float scale = validScale(path.scale);
        float x = path.x / scale;
        float y = path.y / scale;

        if (path.mode == MODE_LASER) {
            if (path.action == ACTION_DOWN || path.action == ACTION_MOVE) {
                mLaserShown = true;
                mLaserX = x;
                mLaserY = y;
            } else {
                mLaserShown = false;
            }
            invalidate();
            return;
        }

        if (path.action == ACTION_DOWN) {
            if (mReplayStroke != null) {
                mReplayStroke.finish(mReplayStroke.lastX, mReplayStroke.lastY);
            }
            mReplayStroke = startReplayStroke(path, pathIndex, scale, x, y);
        } else if (path.action == ACTION_MOVE) {
            if (mReplayStroke == null) {
                mReplayStroke = startReplayStroke(path, pathIndex, scale, x, y);
            } else {
                mReplayStroke.add(x, y);
            }
        } else if (path.action == ACTION_UP) {
            if (mReplayStroke != null) {
                mReplayStroke.finish(x, y);
                mReplayStroke = null;
            }
        }
        mPaintView.invalidate();
    }

    /**
     * Shows or hides replayed strokes by index. All replayed strokes come from one source (ip "0"),
     * so the ip only names the replayed list.
     */
    public void setPathShow(String ip, int pathIndex, boolean show) {
        mPaintView.setPathShow(true, pathIndex, show);
    }

    private Stroke startReplayStroke(WBPathInfo info, int pathIndex, float scale, float x, float y) {
        WBPath path = new WBPath();
        int mode = info.mode;
        if (mode != MODE_ARROW && mode != MODE_ERASER) {
            mode = MODE_PEN;
        }
        path.mMode = mode;
        path.mColor = mode == MODE_ERASER ? ERASER_COLOR : info.color;
        path.mWidth = Math.max(info.width & 0xff, 1);
        path.mZoomRatio = scale;
        path.mIndex = pathIndex;
        mPaintView.addPath(true, path);
        return new Stroke(path, x, y);
    }

    /**
     * Called by PaintView.undo.
     */
    void onLocalPathHidden(WBPath path) {
        if (isRecording()) {
            mRecorder.pathShowOrNot(path.mIndex, false);
        }
    }

    /**
     * Called by PaintView.clearCanvas.
     */
    void onCanvasCleared() {
        mLocalStroke = null;
        mReplayStroke = null;
        if (isRecording()) {
            mRecorder.pathClean(MODE_CLEAR);
        }
    }

    private boolean isRecording() {
        return mRecorder != null && mRecorder.getRecorderStatus() == Recorder.RECORDER_RECORDING;
    }

    /**
     * New page content: strokes, zoom and touch state start over.
     */
    private void resetPage() {
        mPaintView.clearPaths();
        mLocalStroke = null;
        mReplayStroke = null;
        mTouchPending = false;
        mLaserShown = false;
        mZoom = 1.0f;
        mCenterX = mContentWidth / 2;
        mCenterY = mContentHeight / 2;
        updateGeometry();
        requestLayout();
        invalidate();
        reportOrigin();
    }

    /**
     * Gives the Recorder the page's zoom-1 geometry: the matrix from page units to view pixels and
     * the page rectangle in view pixels. It writes no record.
     */
    private void reportOrigin() {
        if (mRecorder == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(mFitScale, mFitScale);
        matrix.postTranslate(mFitLeft, mFitTop);
        RectF rect = new RectF(mFitLeft, mFitTop, mFitLeft + mContentWidth * mFitScale, mFitTop + mContentHeight * mFitScale);
        mRecorder.parentSetOriginMatrixAndRect(matrix, rect);
    }

    private static float validScale(float scale) {
        if (Float.isNaN(scale) || Float.isInfinite(scale) || scale <= 0) {
            return 1.0f;
        }
        return scale;
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /**
     * Recomputes fit, scale and offset from the view size, the page size, the zoom and the page
     * point kept at the middle of the view. Before the first layout the last known page area size
     * is used.
     */
    private void updateGeometry() {
        float vw = getWidth() > 0 ? getWidth() : sPageWidth;
        float vh = getHeight() > 0 ? getHeight() : sPageHeight;
        if (mAutoSize && (mContentWidth <= 0 || mContentHeight <= 0) && vw > 0 && vh > 0) {
            mContentWidth = vw;
            mContentHeight = vh;
            mCenterX = vw / 2;
            mCenterY = vh / 2;
        }
        float cw = mContentWidth;
        float ch = mContentHeight;
        if (vw <= 0 || vh <= 0 || cw <= 0 || ch <= 0) {
            mFitScale = 1.0f;
            mFitLeft = 0;
            mFitTop = 0;
            mScale = 1.0f;
            mOffsetX = 0;
            mOffsetY = 0;
        } else {
            mFitScale = Math.min(vw / cw, vh / ch);
            mFitLeft = (vw - cw * mFitScale) / 2;
            mFitTop = (vh - ch * mFitScale) / 2;
            mScale = mFitScale * mZoom;
            mOffsetX = clampOffset(vw / 2 - mCenterX * mScale, vw, cw * mScale);
            mOffsetY = clampOffset(vh / 2 - mCenterY * mScale, vh, ch * mScale);
            mCenterX = (vw / 2 - mOffsetX) / mScale;
            mCenterY = (vh / 2 - mOffsetY) / mScale;
        }
        mPaintScale = mDecodeRatio;
        double bytes = 4.0 * Math.ceil(mContentWidth * mDecodeRatio) * Math.ceil(mContentHeight * mDecodeRatio);
        int maxBytes = ViewConfiguration.get(getContext()).getScaledMaximumDrawingCacheSize();
        if (bytes > maxBytes && maxBytes > 0) {
            mPaintScale = (float) (mDecodeRatio * Math.sqrt(maxBytes / bytes) * 0.99);
        }
        float k = mScale / mPaintScale;
        mPaintView.setContentScale(mPaintScale);
        mPaintView.setScaleX(k);
        mPaintView.setScaleY(k);
        mPaintView.setTranslationX(mOffsetX);
        mPaintView.setTranslationY(mOffsetY);
    }

    /**
     * A page smaller than the view is centred; a larger one must cover the view.
     */
    private static float clampOffset(float offset, float viewSize, float pageSize) {
        if (pageSize <= viewSize) {
            return (viewSize - pageSize) / 2;
        }
        return Math.max(viewSize - pageSize, Math.min(0, offset));
    }

    private int paintViewWidth() {
        return (int) Math.ceil(mContentWidth * mPaintScale);
    }

    private int paintViewHeight() {
        return (int) Math.ceil(mContentHeight * mPaintScale);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        mPaintView.measure(MeasureSpec.makeMeasureSpec(paintViewWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(paintViewHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            sPageWidth = w;
            sPageHeight = h;
        }
        updateGeometry();
        reportOrigin();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        updateGeometry();
        int pw = paintViewWidth();
        int ph = paintViewHeight();
        if (mPaintView.getMeasuredWidth() != pw || mPaintView.getMeasuredHeight() != ph) {
            mPaintView.measure(MeasureSpec.makeMeasureSpec(pw, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(ph, MeasureSpec.EXACTLY));
        }
        mPaintView.layout(0, 0, pw, ph);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null && !mBitmap.isRecycled()) {
            float k = mScale / mDecodeRatio;
            canvas.save();
            canvas.translate(mOffsetX, mOffsetY);
            canvas.scale(k, k);
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            canvas.restore();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mLaserShown) {
            float x = mOffsetX + mLaserX * mScale;
            float y = mOffsetY + mLaserY * mScale;
            mLaserPaint.setColor(LASER_OUTER_COLOR);
            canvas.drawCircle(x, y, LASER_OUTER_WIDTH / 2f, mLaserPaint);
            mLaserPaint.setColor(LASER_INNER_COLOR);
            canvas.drawCircle(x, y, LASER_INNER_WIDTH / 2f, mLaserPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mMultiTouch = false;
                mZoomChanged = false;
                touchDown(x, y);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger turns the gesture into a pinch: a pending tap is dropped and a
                // stroke in progress ends where it is.
                if (!mMultiTouch) {
                    mMultiTouch = true;
                    endTouch(mLastTouchX, mLastTouchY, false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mMultiTouch) {
                    touchMove(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mMultiTouch) {
                    endTouch(x, y, event.getActionMasked() == MotionEvent.ACTION_UP);
                } else if (mZoomChanged) {
                    sendZoom();
                }
                mMultiTouch = false;
                mZoomChanged = false;
                break;
            default:
                break;
        }
        return true;
    }

    private void touchDown(float x, float y) {
        mDownX = x;
        mDownY = y;
        mLastTouchX = x;
        mLastTouchY = y;
        if (mDrawMode == MODE_PEN || mDrawMode == MODE_ARROW || mDrawMode == MODE_ERASER) {
            // The stroke starts once the finger has moved, so a pinch does not leave a dot.
            mTouchPending = true;
        }
    }

    private void touchMove(float x, float y) {
        mLastTouchX = x;
        mLastTouchY = y;
        if (mTouchPending) {
            if (Math.abs(x - mDownX) < mTouchSlop && Math.abs(y - mDownY) < mTouchSlop) {
                return;
            }
            mTouchPending = false;
            startLocalStroke(mDownX, mDownY);
        }
        if (mLocalStroke != null) {
            float[] p = toPage(x, y);
            mLocalStroke.add(p[0], p[1]);
            mPaintView.invalidate();
            if (mReportStroke) {
                mRecorder.freePen(p[0] * mFitScale, p[1] * mFitScale, mLocalStroke.path.mMode);
            }
        }
    }

    /**
     * Ends the touch at (x, y). A pending touch becomes a dot only when the finger was lifted
     * (tap), not when a pinch or a cancel ends it.
     */
    private void endTouch(float x, float y, boolean tap) {
        if (mTouchPending) {
            mTouchPending = false;
            if (!tap || mDrawMode == MODE_ARROW) {
                return;
            }
            startLocalStroke(mDownX, mDownY);
            x = mDownX;
            y = mDownY;
        }
        if (mLocalStroke != null) {
            Stroke stroke = mLocalStroke;
            mLocalStroke = null;
            float[] p = toPage(x, y);
            boolean moved = p[0] != stroke.lastX || p[1] != stroke.lastY;
            stroke.finish(p[0], p[1]);
            mPaintView.invalidate();
            if (mReportStroke) {
                int mode = stroke.path.mMode;
                // The Player draws the end of a stroke at the last freepen point, so the up point
                // is sent as one first.
                if (moved) {
                    mRecorder.freePen(p[0] * mFitScale, p[1] * mFitScale, mode);
                }
                mRecorder.endPen(p[0] * mFitScale, p[1] * mFitScale, mode);
                mReportStroke = false;
            }
        }
    }

    private void startLocalStroke(float x, float y) {
        float[] p = toPage(x, y);
        int mode = mDrawMode;
        int width = mode == MODE_ERASER ? mLineWidth * ERASER_WIDTH_FACTOR : mLineWidth;
        WBPath path = new WBPath();
        path.mMode = mode;
        path.mColor = mode == MODE_ERASER ? ERASER_COLOR : mLineColor;
        // Width in unzoomed view pixels, the unit of the recording.
        path.mWidth = Math.max(1, Math.min(MAX_PEN_WIDTH, Math.round(width / mZoom)));
        path.mZoomRatio = mFitScale;
        path.mIndex = ++sPathIndex;
        mLocalStroke = new Stroke(path, p[0], p[1]);
        mPaintView.addPath(false, path);
        mReportStroke = isRecording();
        if (mReportStroke) {
            mRecorder.startPen(path.mWidth, path.mColor, path.mIndex, mScale, mode);
            mRecorder.freePen(p[0] * mFitScale, p[1] * mFitScale, mode);
        }
    }

    private float[] toPage(float x, float y) {
        return new float[]{(x - mOffsetX) / mScale, (y - mOffsetY) / mScale};
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mLastFocusX = detector.getFocusX();
            mLastFocusY = detector.getFocusY();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float vw = getWidth();
            float vh = getHeight();
            if (vw <= 0 || vh <= 0 || mContentWidth <= 0 || mContentHeight <= 0) {
                return true;
            }
            // The page point under the previous focus moves to the new focus, so the pinch both
            // zooms and pans.
            float px = (mLastFocusX - mOffsetX) / mScale;
            float py = (mLastFocusY - mOffsetY) / mScale;
            float fx = detector.getFocusX();
            float fy = detector.getFocusY();
            mZoom = clampZoom(mZoom * detector.getScaleFactor());
            float scale = mFitScale * mZoom;
            mCenterX = (vw / 2 - (fx - px * scale)) / scale;
            mCenterY = (vh / 2 - (fy - py * scale)) / scale;
            mLastFocusX = fx;
            mLastFocusY = fy;
            mZoomChanged = true;
            updateGeometry();
            invalidate();
            return true;
        }
    }

    /**
     * Builds one stroke in page units: a smoothed line for pen and eraser, a straight arrow for
     * mode 1.
     */
    private static class Stroke {
        final WBPath path;
        final float startX;
        final float startY;
        float lastX;
        float lastY;
        int points = 1;

        Stroke(WBPath path, float x, float y) {
            this.path = path;
            startX = x;
            startY = y;
            lastX = x;
            lastY = y;
            if (path.mMode == MODE_ARROW) {
                buildArrow(x, y);
            } else {
                path.moveTo(x, y);
            }
        }

        void add(float x, float y) {
            if (path.mMode == MODE_ARROW) {
                buildArrow(x, y);
            } else {
                path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
            }
            lastX = x;
            lastY = y;
            points++;
        }

        void finish(float x, float y) {
            if (x != lastX || y != lastY) {
                add(x, y);
            }
            if (path.mMode != MODE_ARROW) {
                if (points == 1) {
                    // A tap: a very short segment so the round cap shows a dot.
                    path.lineTo(x + 0.01f, y);
                } else {
                    path.lineTo(lastX, lastY);
                }
            }
        }

        private void buildArrow(float x, float y) {
            path.rewind();
            path.moveTo(startX, startY);
            path.lineTo(x, y);
            float dx = x - startX;
            float dy = y - startY;
            if (dx * dx + dy * dy < 1e-4f) {
                return;
            }
            float ratio = path.mZoomRatio > 0 ? path.mZoomRatio : 1.0f;
            float width = Math.max(path.mWidth, 1) / ratio;
            float head = width * 3 + 12 / ratio;
            double angle = Math.atan2(dy, dx);
            path.moveTo((float) (x - head * Math.cos(angle - Math.PI / 6)), (float) (y - head * Math.sin(angle - Math.PI / 6)));
            path.lineTo(x, y);
            path.lineTo((float) (x - head * Math.cos(angle + Math.PI / 6)), (float) (y - head * Math.sin(angle + Math.PI / 6)));
        }
    }
}
