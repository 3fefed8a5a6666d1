/*
 * Screen that shows the installed version name from the package manager and closes on its back
 * button.
 */
package com.jallato.iemaker2.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jallato.iemaker2.R;
import com.jallato.iemaker2.base.BaseActivity;

/**
 * Shows the app name and the installed version.
 */
public class AboutActivity extends BaseActivity {

    /**
     * The intent carries no extras or flags, so the caller's context has to be able to start
     * activities on its own.
     */
    public static void open(Context mContext) {
        mContext.startActivity(new Intent(mContext, AboutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
        // The version_format resource wraps the name; when getVersionName falls back to "", the
        // text shows that format with an empty name.
        tvVersion.setText(getString(R.string.version_format, getVersionName()));
    }

    /**
     * The versionName of this package, or an empty string when it cannot be read.
     */
    private String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Public and taking a View, the form android:onClick in a layout needs; renaming it breaks any
     * such binding.
     */
    public void onBackClick(View v) {
        finish();
    }
}
