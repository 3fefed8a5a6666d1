/*
 * Shows a course edit menu with upload, rename, share and delete items in a fixed 90 dp wide
 * PopupWindow below an anchor view. The window is 203 dp tall with the upload item and 152 dp
 * without it, and setUploadItemVisible keeps the height in step with the item. calculateYOffset
 * reads the same upload visibility to judge whether the menu would run past the bottom of the
 * screen. The context must be an Activity, because the offset code casts it.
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

public class EditCoursePopMenu {
    private Context context;
    private View contentView;
    private PopupWindow popupWindow;
    private TextView tvUpload, tvRename, tvShare, tvDelete;
    private View tvUploadDivider;

    public EditCoursePopMenu(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        contentView = LayoutInflater.from(this.context).inflate(R.layout.layout_edit_course_pop_menu, null);

        tvUploadDivider = contentView.findViewById(R.id.tvUploadDivider);
        tvUpload = (TextView) contentView.findViewById(R.id.tvUpload);
        tvRename = (TextView) contentView.findViewById(R.id.tvRename);
        tvShare = (TextView) contentView.findViewById(R.id.tvShare);
        tvDelete = (TextView) contentView.findViewById(R.id.tvDelete);

        // The window has a fixed size, not wrap-content, and starts in the with-upload state,
        // matching the 203 dp used in setUploadItemVisible.
        popupWindow = new PopupWindow(contentView, DeviceUtil.dpToPx(context.getResources(), 90), DeviceUtil.dpToPx(context.getResources(), 203));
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
        // The popup is 90 dp wide, so an x offset of v's width minus 80 dp puts its left edge 80
        // dp inside v's right edge, and it overhangs that edge by 10 dp.
        popupWindow.showAsDropDown(v, v.getWidth() - DeviceUtil.dpToPx(context.getResources(), 80), calculateYOffset(v));
    }

    public int calculateYOffset(View v) {
        int screenHeight = DeviceUtil.getScreenHeight((Activity) context);
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int menuHeight;
        // This is an estimated menu height in dp: 83 when the upload item is visible and 32 when
        // it is not.
        if (this.tvUpload.getVisibility() == View.VISIBLE)
            menuHeight = 83;
        else
            menuHeight = 32;
        // The offset is v's bottom edge on screen plus the estimated menu height. If that passes
        // the screen bottom, the overflow is returned as a negative shift; otherwise the menu is
        // lifted by a fixed 120 dp. For example, with a 1920 px screen, v's top at 1800, v 100 px
        // tall and a 166 px menu, the offset is 2066 and the result is -146.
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

    public void setUploadItemVisible(boolean show) {
        if (show) {
            tvUpload.setVisibility(View.VISIBLE);
            tvUploadDivider.setVisibility(View.VISIBLE);
            // The height has to change along with the item, because the fixed-size window does not
            // follow its content.
            popupWindow.setHeight(DeviceUtil.dpToPx(context.getResources(), 203));
        } else {
            tvUpload.setVisibility(View.GONE);
            tvUploadDivider.setVisibility(View.GONE);
            popupWindow.setHeight(DeviceUtil.dpToPx(context.getResources(), 152));
        }
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public void setOnUploadClickListener(View.OnClickListener l) {
        tvUpload.setOnClickListener(l);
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
