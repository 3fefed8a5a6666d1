/*
 * A drop-down menu of three text items (material, whiteboard, image) shown centered below an
 * anchor view. Unlike the pen menus it holds no listener of its own. setOnImportClickListener
 * passes one caller listener to all three items, and that listener tells them apart by view id.
 */
package com.jallato.iemaker2.dialogs;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jallato.iemaker2.R;
import com.jallato.iemaker2.utils.DeviceUtil;

/**
 * Import menu with three text items. It never closes itself on a tap; the caller's click listener
 * must call dismiss.
 */
public class RecorderImportPopMenu {
    private View contentView;
    private TextView tvMaterial;
    private TextView tvWhiteboard;
    private TextView tvImage;
    private PopupWindow popupWindow;
    private Context context;

    public RecorderImportPopMenu(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_recorder_import_pop_menu, null);
        tvMaterial = (TextView) contentView.findViewById(R.id.tvMaterial);
        tvWhiteboard = (TextView) contentView.findViewById(R.id.tvWhiteboard);
        tvImage = (TextView) contentView.findViewById(R.id.tvImage);

        // 80dp wide and 162dp tall; the 40dp in showBottom is half the width.
        popupWindow = new PopupWindow(contentView,
                DeviceUtil.dpToPx(context.getResources(), 80),
                DeviceUtil.dpToPx(context.getResources(), 162));
        // A background plus outside touch lets a tap outside close the menu, which is the only
        // self-dismissal it has.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
    }

    public void showBottom(View v) {
        // x = anchor half width minus 40dp centers the menu under the anchor; y adds only a 2dp
        // gap.
        popupWindow.showAsDropDown(v, -(DeviceUtil.dpToPx(context.getResources(), 40) - v.getWidth() / 2), DeviceUtil.dpToPx(context.getResources(), 2));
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

    /**
     * Replaces any earlier listener on all three items; until this is called, taps on them do
     * nothing.
     */
    public void setOnImportClickListener(View.OnClickListener onClickListener) {
        tvMaterial.setOnClickListener(onClickListener);
        tvWhiteboard.setOnClickListener(onClickListener);
        tvImage.setOnClickListener(onClickListener);
    }

}
