/*
 * A pen-width popup with thin, mid and thick choices that opens above an anchor view and sends the
 * picked width to its own PenWidthChangeListener. init inflates a wrap-content layout into one
 * PopupWindow that all public methods share. A tap maps the view id to widths, notifies the
 * listener when one is set, and dismisses.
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

public class PenThicknessPopMenu222 implements View.OnClickListener {
    private Context context;
    private View contentView;
    private ImageView pen_thin;
    private ImageView pen_mid;
    private ImageView pen_thick;
    private PopupWindow popupWindow;
    private PenWidthChangeListener mWidthListener = null;

    /**
     * Same values as in PenThicknessPopMenu, kept as a separate array: index 0 is thin, 1 is mid,
     * 2 is thick.
     */
    static final int[] widths = {2, 6, 9};

    public PenThicknessPopMenu222(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_recorder_pop_menu_thickness, null);
        pen_thin = (ImageView) contentView.findViewById(R.id.pen_width_thin);
        pen_thin.setOnClickListener(this);
        pen_mid = (ImageView) contentView.findViewById(R.id.pen_width_mid);
        pen_mid.setOnClickListener(this);
        pen_thick = (ImageView) contentView.findViewById(R.id.pen_width_thick);
        pen_thick.setOnClickListener(this);
        // Wrap-content size, so the window is as big as the inflated layout.
        popupWindow = new PopupWindow(contentView,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
    }

    public void showAbove(View v) {
        // Same math as the four-color popup but with 112dp: y = -(112dp + anchor height) from the
        // anchor's bottom leaves the popup's top 112dp above the anchor's top. Example: a 30px
        // anchor where 112dp is 224px gives y = -254px. An x of 0 lines up the left edges.
        popupWindow.showAsDropDown(v, 0, -DeviceUtil.dpToPx(context.getResources(), 112) - v.getHeight());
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
        // Thick, mid and thin map to widths[2], widths[1] and widths[0]; the window closes even
        // with no listener set.
        switch (v.getId()) {
            case R.id.pen_width_thick:
                if (mWidthListener != null) {
                    mWidthListener.onWidthChange(widths[2]);
                }
                dismiss();
                break;
            case R.id.pen_width_mid:
                if (mWidthListener != null) {
                    mWidthListener.onWidthChange(widths[1]);
                }
                dismiss();
                break;
            case R.id.pen_width_thin:
                if (mWidthListener != null) {
                    mWidthListener.onWidthChange(widths[0]);
                }
                dismiss();
                break;

            default:
                break;
        }
    }

    public void setPenWidthChangeListener(PenWidthChangeListener listener) {
        mWidthListener = listener;
    }

    public interface PenWidthChangeListener {
        void onWidthChange(int width);
    }
}
