/*
 * Builds a popup palette of six color swatches that opens centered below an anchor view and
 * reports the tapped color through PenColorChangeListener. The constructor inflates the layout and
 * creates the PopupWindow once, so showBottom, isShowing, dismiss and setOnDismissListener all act
 * on that same window. Each swatch uses this object as its click handler. A tap sends the color at
 * that swatch's index to the listener, if one is set, and then closes the window. Register the
 * listener before showing the menu; a tap with none set still closes it.
 */
package com.jallato.iemaker2.dialogs;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.jallato.iemaker2.R;
import com.jallato.iemaker2.utils.DeviceUtil;

public class PenColorPopMenu implements View.OnClickListener {
    private Context context;
    private View contentView;
    private ImageView pen_color_1;
    private ImageView pen_color_2;
    private ImageView pen_color_3;
    private ImageView pen_color_4;
    private ImageView pen_color_5;
    private ImageView pen_color_6;
    private PopupWindow popupWindow;
    /**
     * Optional and null until setPenColorChangeListener is called; onClick checks it before each
     * call.
     */
    private PenColorChangeListener mColorListener = null;

    /**
     * Indexed by swatch: pen_color_1 sends colors[0] up to pen_color_6 sending colors[5], so this
     * array and the layout ids must stay in step.
     */
    static final int[] colors = {0xFF0005FD, 0xFFFF0000, 0xFF000000, 0xFF009926, 0xFFA66230, 0xFFFF00F9};

    public PenColorPopMenu(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_recorder_color_pop_menu, null);
        pen_color_1 = (ImageView) contentView.findViewById(R.id.pen_color_1);
        pen_color_1.setOnClickListener(this);
        pen_color_2 = (ImageView) contentView.findViewById(R.id.pen_color_2);
        pen_color_2.setOnClickListener(this);
        pen_color_3 = (ImageView) contentView.findViewById(R.id.pen_color_3);
        pen_color_3.setOnClickListener(this);
        pen_color_4 = (ImageView) contentView.findViewById(R.id.pen_color_4);
        pen_color_4.setOnClickListener(this);
        pen_color_5 = (ImageView) contentView.findViewById(R.id.pen_color_5);
        pen_color_5.setOnClickListener(this);
        pen_color_6 = (ImageView) contentView.findViewById(R.id.pen_color_6);
        pen_color_6.setOnClickListener(this);
        // Fixed size of 124dp by 188dp; the 62dp in showBottom is half this width, so change both
        // together.
        popupWindow = new PopupWindow(contentView,
                DeviceUtil.dpToPx(context.getResources(), 124),
                DeviceUtil.dpToPx(context.getResources(), 188));
        // With a background set and outside touch enabled, a tap outside the window dismisses it;
        // being focusable lets it receive the back key.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
    }

    public void showBottom(View v) {
        // x = anchor half width minus 62dp, which puts the popup's center over the anchor's
        // center. Example: a 48px anchor where 62dp is 62px gives -(62 - 24) = -38px, so the
        // center lands at -38 + 62 = 24px, the anchor's middle; y adds a 10dp gap below.
        popupWindow.showAsDropDown(v, -(DeviceUtil.dpToPx(context.getResources(), 62) - v.getWidth() / 2), DeviceUtil.dpToPx(context.getResources(), 10));
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        popupWindow.setOnDismissListener(onDismissListener);
    }

    @Override
    public void onClick(View v) {
        // The listener is called before dismiss, so it gets the color before any dismiss listener
        // runs; ids other than the six swatches fall through and change nothing.
        switch (v.getId()) {
            case R.id.pen_color_1:
                if (mColorListener != null) {
                    mColorListener.onColorChange(colors[0]);
                }
                dismiss();
                break;
            case R.id.pen_color_2:
                if (mColorListener != null) {
                    mColorListener.onColorChange(colors[1]);
                }
                dismiss();
                break;
            case R.id.pen_color_3:
                if (mColorListener != null) {
                    mColorListener.onColorChange(colors[2]);
                }
                dismiss();
                break;
            case R.id.pen_color_4:
                if (mColorListener != null) {
                    mColorListener.onColorChange(colors[3]);
                }
                dismiss();
                break;
            case R.id.pen_color_5:
                if (mColorListener != null) {
                    mColorListener.onColorChange(colors[4]);
                }
                dismiss();
                break;
            case R.id.pen_color_6:
                if (mColorListener != null) {
                    mColorListener.onColorChange(colors[5]);
                }
                dismiss();
                break;

            default:
                break;
        }
    }

    public void setPenColorChangeListener(PenColorChangeListener listener) {
        mColorListener = listener;
    }

    public interface PenColorChangeListener {
        void onColorChange(int color);
    }
}
