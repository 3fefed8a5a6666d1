package com.jallato.iemaker2.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jallato.iemaker2.R;
import com.jallato.iemaker2.base.BaseActivity;

/**
 * First-run page of the MainActivity222 entry. MainActivity222 has already cleared the first-run
 * flag before opening it, so starting from here shows its normal screen.
 */
public class GuideActivity extends BaseActivity {

    public static void open(Context mContext) {
        mContext.startActivity(new Intent(mContext, GuideActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
    }

    public void onStartClick(View v) {
        MainActivity222.open(this);
        finish();
    }
}
