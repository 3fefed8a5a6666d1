/*
 * Static open starts this screen from any Context; it only inflates its layout and injects the
 * acknowledge button, holding no other state.
 */
package com.jallato.iemaker2.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.jallato.iemaker2.R;
import com.jallato.iemaker2.base.BaseActivity;

/**
 * Screen built from activity_projection; onBackClick and onKnowClick close it.
 */
public class ProjectionActivity extends BaseActivity {
    @InjectView(R.id.tvKnow)
    TextView mTvKnow;

    public static void open(Context mContext) {
        mContext.startActivity(new Intent(mContext, ProjectionActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projection);
        ButterKnife.inject(this);
    }

    public void onBackClick(View v) {
        finish();
    }

    /**
     * Acknowledging has the same effect as going back: the activity simply finishes.
     */
    public void onKnowClick(View v) {
        finish();
    }
}
