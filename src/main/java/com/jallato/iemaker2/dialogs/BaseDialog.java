package com.jallato.iemaker2.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jallato.iemaker2.R;

/**
 * Dialog base keeping the context for subclasses to inflate with. The one-argument form uses the
 * app's untitled dialog style.
 */
public class BaseDialog extends Dialog {
    protected Context mContext;

    public BaseDialog(Context context) {
        super(context, R.style.MyDialogStyle);
        mContext = context;
    }

    public BaseDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
    }

    public BaseDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }
}
