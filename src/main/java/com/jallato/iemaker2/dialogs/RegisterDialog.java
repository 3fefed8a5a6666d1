/*
 * A registration dialog that inflates dialog_register as its content and exposes the email,
 * password and repeated password fields as strings. It does no checking itself. The caller
 * attaches a submit listener with setOnSubmitClick and reads the three getters inside it to
 * validate and send.
 */
package com.jallato.iemaker2.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jallato.iemaker2.R;

public class RegisterDialog extends BaseDialog {

    private TextView mTvSubmit;
    private EditText mEtEmail;
    private EditText mEtPwd;
    private EditText mEtPwdAgain;
    /**
     * Assigned only in the one-argument constructor; init does not read it and inflates through
     * mContext.
     */
    private Context context;

    public RegisterDialog(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public RegisterDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    public RegisterDialog(Context context, boolean flag,
                       DialogInterface.OnCancelListener listener) {
        super(context, flag, listener);
        init();
    }

    /**
     * Runs from every constructor after super, so the views are bound before any setter or getter
     * can be used.
     */
    private void init() {
        View mView = LayoutInflater.from(mContext).inflate(
                R.layout.dialog_register, null);
        setContentView(mView);

        mEtEmail = ButterKnife.findById(mView, R.id.etEmail);
        mTvSubmit = ButterKnife.findById(mView, R.id.tvSubmit);

        mEtPwd = ButterKnife.findById(mView, R.id.etPwd);
        mEtPwdAgain = ButterKnife.findById(mView, R.id.etPwdAgain);

    }

    /**
     * Without this call the submit view has no handler, so tapping it does nothing.
     */
    public void setOnSubmitClick(View.OnClickListener onClickListener) {
        mTvSubmit.setOnClickListener(onClickListener);
    }

    /**
     * Returns the current raw text with no trimming; null comes back only if etEmail was not found
     * in the layout.
     */
    public String getEmail() {
        if (mEtEmail != null) {
            return mEtEmail.getText().toString();
        }
        return null;
    }

    /**
     * Returns both password texts as typed; checking that they match is left to the caller.
     */
    public String getPwd() {
        if (mEtPwd != null) {
            return mEtPwd.getText().toString();
        }
        return null;
    }

    public String getPwdAgain() {
        if (mEtPwdAgain != null) {
            return mEtPwdAgain.getText().toString();
        }
        return null;
    }
}
