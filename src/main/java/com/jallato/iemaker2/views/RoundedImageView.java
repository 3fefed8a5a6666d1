package com.jallato.iemaker2.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is cut to the largest circle that fits inside its padding (avatars,
 * file icons).
 */
public class RoundedImageView extends ImageView {
    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mMaskPath = new Path();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mMaskPath.setFillType(Path.FillType.INVERSE_WINDING);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = w - getPaddingRight();
        float bottom = h - getPaddingBottom();
        if (right <= left || bottom <= top) {
            return;
        }
        // The picture is drawn into a layer, then everything outside the circle is erased from it.
        int save = canvas.saveLayer(0, 0, w, h, null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        mMaskPath.reset();
        mMaskPath.addCircle((left + right) / 2, (top + bottom) / 2, Math.min(right - left, bottom - top) / 2, Path.Direction.CW);
        canvas.drawPath(mMaskPath, mMaskPaint);
        canvas.restoreToCount(save);
    }
}
