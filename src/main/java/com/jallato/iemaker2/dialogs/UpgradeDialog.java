/*
 * A dialog that shows upgrade text, with an upgrade action the caller supplies and a cancel action
 * that closes the dialog. Each constructor calls init right after its super call, so the four text
 * views are found before the public setters can use them.
 */
package com.jallato.iemaker2.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jallato.iemaker2.R;

public class UpgradeDialog extends BaseDialog {

    private TextView mTvTitle;
    private TextView mTvContent;
    private TextView mTvUpgrade;
    private TextView mTvCancel;

    public UpgradeDialog(Context context) {
        super(context);
        init();
    }

    public UpgradeDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    public UpgradeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    /**
     * Inflates the layout with no parent, makes it the content view, then looks up the text views
     * inside that same view.
     */
    private void init() {
        View mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_upgrade, null);
        setContentView(mView);

        mTvTitle = ButterKnife.findById(mView, R.id.tvTitle);
        mTvContent = ButterKnife.findById(mView, R.id.tvContent);
        mTvUpgrade = ButterKnife.findById(mView, R.id.tvUpgrade);
        mTvCancel = ButterKnife.findById(mView, R.id.tvCancel);

        // Cancel only dismisses. The upgrade text has no action until setOnUpgradeClick supplies
        // one.
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpgradeDialog.this.dismiss();
            }
        });
    }

    /**
     * Replaces any earlier listener. A click runs only this listener, so one that should close the
     * dialog must call dismiss itself.
     */
    public void setOnUpgradeClick(View.OnClickListener listener) {
        mTvUpgrade.setOnClickListener(listener);
    }

    public void setUpgradeContent(String content) {
        mTvContent.setText(content);
    }
}
