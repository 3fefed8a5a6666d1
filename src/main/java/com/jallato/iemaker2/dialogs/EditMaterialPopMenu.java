/*
 * Shows a material edit menu with rename, share and delete items in a fixed 90 by 152 dp
 * PopupWindow below an anchor view. It is positioned the same way as the course edit menu but has
 * no optional items, so its height estimate is constant. The context must be an Activity, because
 * calculateYOffset casts it.
 */
package com.jallato.iemaker2.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jallato.iemaker2.R;
import com.jallato.iemaker2.utils.DeviceUtil;

public class EditMaterialPopMenu {
    private Context context;
    private View contentView;
    private PopupWindow popupWindow;
    private TextView tvRename, tvShare, tvDelete;

    public EditMaterialPopMenu(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        contentView = LayoutInflater.from(this.context).inflate(R.layout.layout_edit_material_pop_menu, null);

        tvRename = (TextView) contentView.findViewById(R.id.tvRename);
        tvShare = (TextView) contentView.findViewById(R.id.tvShare);
        tvDelete = (TextView) contentView.findViewById(R.id.tvDelete);

        popupWindow = new PopupWindow(contentView, DeviceUtil.dpToPx(context.getResources(), 90), DeviceUtil.dpToPx(context.getResources(), 152));
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
    }

    /**
     * 显示在v下面
     *
     * @param v
     */
    public void showBottom(View v) {
        popupWindow.showAsDropDown(v, v.getWidth() - DeviceUtil.dpToPx(context.getResources(), 80), calculateYOffset(v));
    }

    public int calculateYOffset(View v) {
        int screenHeight = DeviceUtil.getScreenHeight((Activity) context);
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // Unlike in the course menu, nothing changes this 32 dp estimate.
        int menuHeight = 32;
        // The sum is v's bottom edge on screen plus 32 dp. If it passes the screen height, the
        // overflow is returned negated; otherwise the menu is lifted by 120 dp. For example, with
        // a 1280 px screen, v's top at 1200, v 80 px tall and 32 dp at 64 px, the offset is 1344
        // and the result is -64.
        int offset = location[1]
                + DeviceUtil.dpToPx(context.getResources(), menuHeight) + v.getHeight();
        if (offset > screenHeight) {
            return -(offset - screenHeight);
        } else {
            return -DeviceUtil.dpToPx(context.getResources(), 120);
        }
    }

    public boolean isShowing() {
        return this.popupWindow.isShowing();
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public void setOnRenameClickListener(View.OnClickListener l) {
        tvRename.setOnClickListener(l);
    }

    public void setOnShareClickListener(View.OnClickListener l) {
        tvShare.setOnClickListener(l);
    }

    public void setOnDeleteClickListener(View.OnClickListener l) {
        tvDelete.setOnClickListener(l);
    }
}
