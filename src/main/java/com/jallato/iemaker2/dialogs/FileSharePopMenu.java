/*
 * Shows a share popup with a QR code of the current share URL next to six share items, all handled
 * by one click listener. The URL, title and content are plain fields with defaults that callers
 * can replace before showing. showAtLeft rebuilds the QR code from the URL, places the popup to
 * the left of the anchor, and moves it up when 250 dp below the anchor's top would pass the screen
 * bottom. The context must be an Activity, because the offset code casts it.
 */
package com.jallato.iemaker2.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jallato.iemaker2.R;
import com.jallato.iemaker2.utils.DeviceUtil;
import com.jallato.iemaker2.utils.QRCodeUtils;
import com.jallato.iemaker2.utils.ShareSDKUtil;

public class FileSharePopMenu {
    private Context context;
    private View contentView;
    private ImageView iv_qr_code;
    private TextView tv_share_sina, tv_share_wx, tv_share_qq, tv_share_friend, tv_share_baidu, tv_share_copy;

    private PopupWindow popupWindow;

    /**
     * This field is read when an item is clicked and when the popup is shown, so setShareUrl
     * changes both the QR code and every share action from then on.
     */
    private String shareUrl = "http://www.share-site.example";
    private String shareTitle = "IEMaker";
    private String shareContent = "IEMaker";

    /**
     * A single listener serves all six items and picks the action by view id; an id not listed in
     * the switch only closes the popup.
     */
    private View.OnClickListener shareOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The popup is closed first, before the chosen ShareSDKUtil call runs.
            dismiss();
            switch (v.getId()) {
                case R.id.main_file_share_pop_sina:
                    ShareSDKUtil.shareToSinaWeibo(context, shareTitle, shareUrl, shareUrl);
                    break;
                case R.id.main_file_share_pop_wx:
                    ShareSDKUtil.shareToWechat(context, shareUrl, shareUrl, shareUrl);
                    break;
                case R.id.main_file_share_pop_qq:
                    ShareSDKUtil.shareToQQ(context, shareTitle, shareUrl, shareUrl);
                    break;
                case R.id.main_file_share_pop_friend:
                    ShareSDKUtil.shareToWechatMoments(context, shareTitle, shareUrl, shareUrl, shareUrl);
                    break;
                case R.id.main_file_share_pop_baidu:
                    ShareSDKUtil.openBrowser(context, shareUrl);
                    break;
                // The last two cases do not post anything: they pass the URL to
                // ShareSDKUtil.openBrowser or ShareSDKUtil.copyToClipboard.
                case R.id.main_file_share_pop_copy:
                    ShareSDKUtil.copyToClipboard(context, shareUrl);
                    break;
            }
        }
    };

    public FileSharePopMenu(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        contentView = LayoutInflater.from(this.context).inflate(R.layout.layout_main_file_share_pop_menu, null);

        iv_qr_code = (ImageView) contentView.findViewById(R.id.main_file_share_pop_iv_qr_code);

        tv_share_sina = (TextView) contentView.findViewById(R.id.main_file_share_pop_sina);
        // Every item gets this same listener, so a new item also needs its id added to the
        // listener's switch.
        tv_share_sina.setOnClickListener(shareOnClickListener);
        tv_share_wx = (TextView) contentView.findViewById(R.id.main_file_share_pop_wx);
        tv_share_wx.setOnClickListener(shareOnClickListener);
        tv_share_qq = (TextView) contentView.findViewById(R.id.main_file_share_pop_qq);
        tv_share_qq.setOnClickListener(shareOnClickListener);
        tv_share_friend = (TextView) contentView.findViewById(R.id.main_file_share_pop_friend);
        tv_share_friend.setOnClickListener(shareOnClickListener);
        tv_share_baidu = (TextView) contentView.findViewById(R.id.main_file_share_pop_baidu);
        tv_share_baidu.setOnClickListener(shareOnClickListener);
        tv_share_copy = (TextView) contentView.findViewById(R.id.main_file_share_pop_copy);
        tv_share_copy.setOnClickListener(shareOnClickListener);

        popupWindow = new PopupWindow(contentView,
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
    }

    /**
     * 显示在v左下方
     *
     * @param v
     */
    public void showAtLeft(View v) {
        // This replaces any bitmap given through setQRCodeImageBitmap with one built from
        // shareUrl.
        showQRCodeImage();
        // The x offset moves the popup 185 dp plus 1 px to the left of v's left edge.
        popupWindow.showAsDropDown(v, -DeviceUtil.dpToPx(context.getResources(), 185) - 1, calculateYOffset(v));
    }

    public int calculateYOffset(View v) {
        int screenHeight = DeviceUtil.getScreenHeight((Activity) context);
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // The popup is assumed to reach 250 dp below v's top. If that passes the screen bottom,
        // the popup is lifted by the overflow plus v's height; otherwise only by v's height, which
        // lines its top up with v's top. For example, with a 1920 px screen, v's top at 1500, v
        // 100 px tall and 250 dp at 500 px, the offset is 2000 and the result is -180.
        int offset = location[1] + DeviceUtil.dpToPx(context.getResources(), 250);
        if (offset > screenHeight) {
            return -(offset - screenHeight + v.getHeight());
        } else {
            return -v.getHeight();
        }
    }

    public void setQRCodeImageBitmap(Bitmap bm) {
        iv_qr_code.setImageBitmap(bm);
    }

    /**
     * Encodes the given string at the size of the QR image view dimensions; showAtLeft later
     * replaces it with the shareUrl code.
     */
    public void setQRCodeImageBitmap(String urlStr) {
        int width = context.getResources().getDimensionPixelOffset(R.dimen.qr_code_image_view_width);
        int height = context.getResources().getDimensionPixelOffset(R.dimen.qr_code_image_view_height);
        iv_qr_code.setImageBitmap(QRCodeUtils.createQRCodeBitmap(urlStr, width, height));
    }

    /**
     * Uses the same sizing as setQRCodeImageBitmap(String) but always encodes the shareUrl field.
     */
    public void showQRCodeImage() {
        int width = context.getResources().getDimensionPixelOffset(R.dimen.qr_code_image_view_width);
        int height = context.getResources().getDimensionPixelOffset(R.dimen.qr_code_image_view_height);
        iv_qr_code.setImageBitmap(QRCodeUtils.createQRCodeBitmap(shareUrl, width, height));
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

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    public String getShareContent() {
        return shareContent;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }
}
