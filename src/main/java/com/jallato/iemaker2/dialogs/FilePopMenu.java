/*
 * Shows a popup of upload and create image buttons in a wrap-content, focusable PopupWindow that
 * closes on an outside touch. It can open above an anchor, at a caller-given drop-down offset, or
 * to the anchor's left in screen coordinates. Callers learn when it closes through
 * setOnDismissListener.
 */
package com.jallato.iemaker2.dialogs;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.jallato.iemaker2.R;

public class FilePopMenu {
    private Context context;
    private View contentView;
    private PopupWindow popupWindow;
    private ImageView btn_upload, btn_create;

    public FilePopMenu(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        contentView = LayoutInflater.from(this.context).inflate(R.layout.layout_main_file_pop_menu, null);

        btn_upload = (ImageView) contentView.findViewById(R.id.main_file_pop_upload);
        btn_create = (ImageView) contentView.findViewById(R.id.main_file_pop_create);

        popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
    }

    /**
     * 显示在v上方
     * showAsDropDown(v,0,-v.getHeight()*3)
     *
     * @param v
     */
    public void showAbove(View v) {
        // showAsDropDown starts at v's bottom, so lifting by three of v's heights puts the popup's
        // top two heights above v's top. For example, a 60 px anchor gives y = -180.
        popupWindow.showAsDropDown(v, 0, -v.getHeight() * 3);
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
        // Screen coordinates keep the popup level with v's top edge; the popup's width is
        // wrap-content, so the content is measured to find it.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The left edge is v's x minus the measured width, so the popup ends at v's left edge. For
        // example, v at x 500 with a 120 px wide popup opens at x 380.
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
