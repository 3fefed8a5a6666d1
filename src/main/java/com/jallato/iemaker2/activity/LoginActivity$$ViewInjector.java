package com.jallato.iemaker2.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jallato.iemaker2.R;

public class LoginActivity$$ViewInjector<T extends LoginActivity> implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Every view is required, so a layout missing one of these ids fails injection instead of
        // leaving the field null.
        view = finder.findRequiredView(source, R.id.etUserName, "field 'mEtUserName'");
        target.mEtUserName = finder.castView(view, R.id.etUserName, "field 'mEtUserName'");
        view = finder.findRequiredView(source, R.id.etPassword, "field 'mEtPassword'");
        target.mEtPassword = finder.castView(view, R.id.etPassword, "field 'mEtPassword'");
        view = finder.findRequiredView(source, R.id.tvLogin, "field 'mTvLogin'");
        target.mTvLogin = finder.castView(view, R.id.tvLogin, "field 'mTvLogin'");
        view = finder.findRequiredView(source, R.id.tvRegister, "field 'mTvRegister'");
        target.mTvRegister = finder.castView(view, R.id.tvRegister, "field 'mTvRegister'");
    }

    /**
     * Clears all four view references on the target.
     */
    @Override public void reset(T target) {
        target.mEtUserName = null;
        target.mEtPassword = null;
        target.mTvLogin = null;
        target.mTvRegister = null;
    }
}
