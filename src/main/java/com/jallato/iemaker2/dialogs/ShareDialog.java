/*
 * A share-sheet dialog that sends one link to a chosen target. init inflates dialog_share and
 * points all six share items at the single shareOnClickListener, while cancel only closes the
 * dialog. A tap closes the dialog first and then calls the ShareSDKUtil method that matches the
 * view id. That call reads shareUrl and shareTitle as they are at the moment of the tap. Call
 * setShareUrl and setShareTitle before the user taps.
 */
package com.jallato.iemaker2.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jallato.iemaker2.R;
import com.jallato.iemaker2.utils.ShareSDKUtil;

public class ShareDialog extends BaseDialog {

    private TextView mTvTitle;
    private TextView mTvShareSina;
    private TextView mTvShareWechat;
    private TextView mTvShareQQ;
    private TextView mTvShareMoment;
    private TextView mTvShareBaidu;
    private TextView mTvShareCopy;
    private TextView mTvCancel;

    /**
     * Set by every constructor before init, and passed to each ShareSDKUtil call.
     */
    private Context context;
    /**
     * Defaults used when the caller sets nothing. Each tap reads the current values, so a setter
     * takes effect on the next share.
     */
    private String shareUrl = "http://www.share-home.example";
    private String shareTitle = "IEMaker";
    private String shareContent= "IEMaker";

    public ShareDialog(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ShareDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        init();
    }

    public ShareDialog(Context context, boolean flag,
                       DialogInterface.OnCancelListener listener) {
        super(context, flag, listener);
        this.context = context;
        init();
    }

    /**
     * Every constructor calls this after super returns. By then the field initializers, including
     * shareOnClickListener, have run, so the listener attached below is not null.
     */
    private void init() {
        View mView = LayoutInflater.from(mContext).inflate(
                R.layout.dialog_share, null);
        setContentView(mView);

        mTvTitle = ButterKnife.findById(mView, R.id.tvTitle);

        mTvShareSina = ButterKnife.findById(mView, R.id.tvShareSina);
        mTvShareSina.setOnClickListener(shareOnClickListener);

        mTvShareWechat = ButterKnife.findById(mView, R.id.tvShareWechat);
        mTvShareWechat.setOnClickListener(shareOnClickListener);

        mTvShareQQ = ButterKnife.findById(mView, R.id.tvShareQQ);
        mTvShareQQ.setOnClickListener(shareOnClickListener);

        mTvShareMoment = ButterKnife.findById(mView, R.id.tvShareMoment);
        mTvShareMoment.setOnClickListener(shareOnClickListener);

        mTvShareBaidu = ButterKnife.findById(mView, R.id.tvShareBaidu);
        mTvShareBaidu.setOnClickListener(shareOnClickListener);

        mTvShareCopy = ButterKnife.findById(mView, R.id.tvShareCopy);
        mTvShareCopy.setOnClickListener(shareOnClickListener);

        mTvCancel = ButterKnife.findById(mView, R.id.tvCancel);
        // Cancel only closes the dialog and starts no share.
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * One handler for all six share items, told apart by view id.
     */
    private View.OnClickListener shareOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes the dialog before the share call, so whatever that call opens comes up with
            // the sheet already gone; unknown ids only close it.
            dismiss();
            switch (v.getId()) {
                case R.id.tvShareSina:
                    // The title and url are read from the fields now, not when init ran.
                    ShareSDKUtil.shareToSinaWeibo(context, shareTitle,
                            shareUrl, shareUrl);
                    break;
                case R.id.tvShareWechat:
                    ShareSDKUtil.shareToWechat(context, shareUrl, shareUrl,
                            shareUrl);
                    break;
                case R.id.tvShareQQ:
                    ShareSDKUtil.shareToQQ(context, shareTitle,
                            shareUrl, shareUrl);
                    break;
                case R.id.tvShareMoment:
                    ShareSDKUtil.shareToWechatMoments(context, shareTitle,
                            shareUrl, shareUrl, shareUrl);

                    break;
                case R.id.tvShareBaidu:
                    // This item opens shareUrl through openBrowser instead of sharing to a
                    // service.
                    ShareSDKUtil.openBrowser(context, shareUrl);
                    break;
                case R.id.tvShareCopy:
                    // Copies only the link, not the title.
                    ShareSDKUtil.copyToClipboard(context, shareUrl);
                    break;
                default:
                    break;
            }
        }
    };

    public String getShareUrl() {
        return shareUrl;
    }

    /**
     * Changes only what the next tap sends; no view is updated.
     */
    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    /**
     * Read by the share calls that take a title; the wechat case passes shareUrl in every text
     * slot instead.
     */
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
