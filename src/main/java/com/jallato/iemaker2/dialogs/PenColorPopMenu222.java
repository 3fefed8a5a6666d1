/*
 * A popup of four color swatches that opens above an anchor view and reports the tapped color
 * through its own PenColorChangeListener. That interface is a separate type from the one in
 * PenColorPopMenu. init builds one wrap-content PopupWindow that every public method then works
 * on. Each tap sends the color at the swatch's index to the listener, when one is set, and then
 * closes the window.
 */
package com.jallato.iemaker2.dialogs;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.jallato.iemaker2.R;
import com.jallato.iemaker2.utils.DeviceUtil;

public class PenColorPopMenu222 implements View.OnClickListener {
    private Context context;
    private View contentView;
    private ImageView pen_color_1;
    private ImageView pen_color_2;
    private ImageView pen_color_3;
    private ImageView pen_color_4;
    private PopupWindow popupWindow;
    private PenColorChangeListener mColorListener = null;

    /**
     * colors[0] to colors[3] map to pen_color_1 to pen_color_4 in onClick; keep the order in step
     * with the layout.
     */
    static final int[] colors = { 0xFF000000, 0xFFFF0000, 0xFF7DD554, 0xFF0070BC};

    public PenColorPopMenu222(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_recorder_pop_menu_color, null);
        pen_color_1 = (ImageView) contentView.findViewById(R.id.pen_color_1);
        pen_color_1.setOnClickListener(this);
        pen_color_2 = (ImageView) contentView.findViewById(R.id.pen_color_2);
        pen_color_2.setOnClickListener(this);
        pen_color_3 = (ImageView) contentView.findViewById(R.id.pen_color_3);
        pen_color_3.setOnClickListener(this);
        pen_color_4 = (ImageView) contentView.findViewById(R.id.pen_color_4);
        pen_color_4.setOnClickListener(this);
        // Wrap-content size lets the inflated layout decide how big the window is, unlike the
        // fixed dp sizes of the other pen menus.
        popupWindow = new PopupWindow(contentView,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // A background plus outside touch lets a tap outside close the window; focusable lets the
        // back key reach it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
    }

    public void showAbove(View v) {
        // showAsDropDown measures y from the anchor's bottom, so subtracting the anchor height and
        // 125dp puts the popup's top 125dp above the anchor's top. Example: a 40px anchor where
        // 125dp is 250px gives y = -290px. An x of 0 lines up the left edges.
        popupWindow.showAsDropDown(v, 0, -DeviceUtil.dpToPx(context.getResources(), 125) - v.getHeight());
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
        // Each case notifies, then dismisses, even when no listener is set; other ids are ignored.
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
