/*
 * Wraps a focusable PopupWindow around an inflated course menu whose upload and delete items share
 * one divider. The constructor inflates and configures everything, so the show methods can be
 * called right away. The visibility setters resize an open window through update(). The popup is
 * placed either relative to an anchor with showAsDropDown or in absolute screen coordinates with
 * showAtLocation.
 */
package com.jallato.iemaker2.dialogs;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jallato.iemaker2.R;
import com.jallato.iemaker2.utils.DeviceUtil;

public class CoursePopMenu {
    private Context context;
    private View contentView;
    private PopupWindow popupWindow;
    private TextView btn_upload, btn_delete;
    private View pop_divider;

    public CoursePopMenu(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        contentView = LayoutInflater.from(this.context).inflate(R.layout.layout_main_course_pop_menu, null);

        btn_upload = (TextView) contentView.findViewById(R.id.main_course_pop_tv_upload);
        btn_delete = (TextView) contentView.findViewById(R.id.main_course_pop_tv_delete);
        pop_divider = contentView.findViewById(R.id.main_course_pop_divider);

        popupWindow = new PopupWindow(contentView,
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // A non-null background is set together with setOutsideTouchable so that a touch outside
        // the popup dismisses it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
    }

    /**
     * 显示上传按钮
     */
    public void setUploadButtonVisible(boolean show) {
        // The divider is shared with setDeleteButtonVisible, so its visibility follows whichever
        // of the two setters ran last. update() lets a window that is already showing re-lay out
        // to its new wrap-content size.
        btn_upload.setVisibility(show ? View.VISIBLE : View.GONE);
        pop_divider.setVisibility(show ? View.VISIBLE : View.GONE);
        popupWindow.update();
    }

    /**
     * 显示删除按钮
     */
    public void setDeleteButtonVisible(boolean show) {
        btn_delete.setVisibility(show ? View.VISIBLE : View.GONE);
        pop_divider.setVisibility(show ? View.VISIBLE : View.GONE);
        popupWindow.update();
    }

    /**
     * 显示在v左下方
     *
     * @param v
     */
    public void showAtLeft(View v) {
        // showAsDropDown starts below v's bottom edge, so a y offset of -(height - 8 dp) lifts the
        // popup to 8 dp under v's top. For example, with v 120 px tall and 8 dp at 16 px, y is
        // -104. The x offset moves the popup 50 dp left of v's left edge.
        popupWindow.showAsDropDown(v, -DeviceUtil.dpToPx(context.getResources(), 50), -(v.getHeight() - DeviceUtil.dpToPx(context.getResources(), 8)));
    }

    public void showAsDropDown(View v, int x, int y) {
        popupWindow.showAsDropDown(v, x, y);
    }

    /**
     * 显示在v左侧
     *
     * @param v
     */
    public void showAtLocation(View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // Screen coordinates place the popup level with v's top edge; the popup's width is
        // wrap-content, so the content is measured to find it.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The left edge is v's x minus the popup width, so the popup's right edge meets v's left
        // edge. For example, v at x 400 with a 150 px wide popup opens at x 250.
        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0] - contentView.getMeasuredWidth(), location[1]);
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
}
