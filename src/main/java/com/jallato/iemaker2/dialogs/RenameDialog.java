/*
 * A rename dialog: setRename puts the current name in a text field with the base name preselected,
 * and getRename reads back whatever the user typed. The caller wires setOnSubmitClick and reads
 * getRename inside that handler.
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

public class RenameDialog extends BaseDialog {

    private TextView mTvSubmit;
    private EditText mEtName;

    public RenameDialog(Context context) {
        super(context);
        init();
    }

    public RenameDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    public RenameDialog(Context context, boolean flag,
                        DialogInterface.OnCancelListener listener) {
        super(context, flag, listener);
        init();
    }

    /**
     * Called from every constructor after super, so mEtName and mTvSubmit exist before setRename
     * or a getter runs.
     */
    private void init() {
        View mView = LayoutInflater.from(mContext).inflate(
                R.layout.dialog_rename, null);
        setContentView(mView);

        mEtName = ButterKnife.findById(mView, R.id.etName);
        mTvSubmit = ButterKnife.findById(mView, R.id.tvSubmit);

    }

    public void setOnSubmitClick(View.OnClickListener onClickListener) {
        mTvSubmit.setOnClickListener(onClickListener);
    }

    /**
     * Fills the field and preselects the part before the last dot, so typing replaces the base
     * name and keeps the extension. Example: "notes.txt" has its last dot at 5, so characters 0 to
     * 5 ("notes") are selected. ".config" has its dot at 0, which fails the > 0 test, so the whole
     * name is selected. An empty name selects nothing. originName must not be null, since length()
     * is called on it.
     */
    public void setRename(String originName){
        mEtName.setText(originName);
        if(originName.length()>0){
            if(originName.lastIndexOf(".")>0){
                mEtName.setSelection(0, originName.lastIndexOf("."));
            }else{
                mEtName.setSelection(0, originName.length());
            }
        }
    }

    /**
     * Returns the field text as is, with no trimming or empty check.
     */
    public String getRename() {
        if (mEtName != null) {
            return mEtName.getText().toString();
        }
        return null;
    }
}
