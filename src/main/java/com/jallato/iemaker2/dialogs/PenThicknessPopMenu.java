/*
 * Builds a popup with three pen-width choices (thin, mid, thick) that opens centered below an
 * anchor view and reports the picked width through PenWidthChangeListener. The constructor builds
 * the PopupWindow once, and the show, query, dismiss and dismiss-listener methods all use it. Each
 * choice uses this object as its click handler. It maps the tapped view to a value in widths,
 * notifies the listener if one is set, and closes the window.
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

public class PenThicknessPopMenu implements View.OnClickListener {
    private Context context;
    private View contentView;
    private ImageView pen_thin;
    private ImageView pen_mid;
    private ImageView pen_thick;
    private PopupWindow popupWindow;
    private PenWidthChangeListener mWidthListener = null;

    /**
     * Sent to onWidthChange unchanged: thin 2, mid 6, thick 9. What unit they are in is up to the
     * listener.
     */
    static final int[] widths = {2, 6, 9};

    public PenThicknessPopMenu(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_recorder_thickness_pop_menu, null);
        pen_thin = (ImageView) contentView.findViewById(R.id.pen_width_thin);
        pen_thin.setOnClickListener(this);
        pen_mid = (ImageView) contentView.findViewById(R.id.pen_width_mid);
        pen_mid.setOnClickListener(this);
        pen_thick = (ImageView) contentView.findViewById(R.id.pen_width_thick);
        pen_thick.setOnClickListener(this);
        // 80dp wide and 160dp tall; the 40dp in showBottom is half this width.
        popupWindow = new PopupWindow(contentView,
                DeviceUtil.dpToPx(context.getResources(), 80),
                DeviceUtil.dpToPx(context.getResources(), 160));
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
    }

    public void showBottom(View v) {
        // Centers the popup under the anchor: x = anchor half width minus 40dp. Example: a 100px
        // anchor where 40dp is 80px gives -(80 - 50) = -30px. y leaves a 10dp gap below.
        popupWindow.showAsDropDown(v, -(DeviceUtil.dpToPx(context.getResources(), 40) - v.getWidth() / 2), DeviceUtil.dpToPx(context.getResources(), 10));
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
        // Cases are listed thick, mid, thin but map to widths[2], widths[1] and widths[0]; each
        // one notifies if a listener is set and then dismisses.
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
