/*
 * Shows a modal progress dialog for a material download. Each constructor inflates the same
 * layout, and callers drive the bar, the text and the cancel action through the public methods.
 * Back presses and outside touches do not cancel it, so it closes only through code, such as the
 * listener passed to setOnCancelClick.
 */
package com.jallato.iemaker2.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jallato.iemaker2.R;

public class DownloadMaterialDialog extends BaseDialog {
    private ProgressBar progressBar;
    private TextView tvProgress;
    private TextView tvCancel;

    public DownloadMaterialDialog(Context context) {
        super(context);
        init();
    }

    public DownloadMaterialDialog(Context context, int themeResId) {
        super(context, themeResId);
        init();
    }

    public DownloadMaterialDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    private void init() {
        // mContext comes from BaseDialog, so init can only run after the super constructor.
        View mView = LayoutInflater.from(this.mContext).inflate(R.layout.dialog_download_material, null);
        setContentView(mView);

        progressBar = ButterKnife.findById(mView, R.id.progressBar);
        tvProgress = ButterKnife.findById(mView, R.id.tvProgress);
        tvCancel = ButterKnife.findById(mView, R.id.tvCancel);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public void setOnCancelClick(View.OnClickListener l) {
        tvCancel.setOnClickListener(l);
    }

    public void setProgressText(String message) {
        tvProgress.setText(message);
    }

    /**
     * Returned so that callers can set the progress and maximum directly; the dialog itself never
     * updates it.
     */
    public ProgressBar getProgressBar() {
        return this.progressBar;
    }
}
