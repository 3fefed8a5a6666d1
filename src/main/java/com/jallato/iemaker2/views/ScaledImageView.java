package com.jallato.iemaker2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that keeps a 4:3 frame: its height follows its width (or, when only the height is
 * given, its width follows the height). Grid thumbnails use it.
 */
public class ScaledImageView extends ImageView {
    private static final float HEIGHT_TO_WIDTH = 3f / 4f;

    public ScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width;
        int height;
        if (widthMode != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = Math.round(width * HEIGHT_TO_WIDTH);
        } else if (heightMode != MeasureSpec.UNSPECIFIED) {
            height = MeasureSpec.getSize(heightMeasureSpec);
            width = Math.round(height / HEIGHT_TO_WIDTH);
        } else {
            width = getMeasuredWidth();
            height = Math.round(width * HEIGHT_TO_WIDTH);
        }
        setMeasuredDimension(width, height);
    }
}
