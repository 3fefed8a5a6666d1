package com.jallato.iemaker2.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jallato.iemaker2.R;
import com.jallato.iemaker2.views.SlideSwitcher;

public class RecorderActivity$$ViewInjector<T extends RecorderActivity> implements ButterKnife.Injector<T> {
    /**
     * findRequiredView fails when an id is absent, so every id listed here must exist in the
     * layout set before inject is called.
     */
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = (View) finder.findRequiredView(source, R.id.ivPen, "field 'mIvPen'");
        target.mIvPen = (ImageView) finder.castView(view, R.id.ivPen, "field 'mIvPen'");
        view = (View) finder.findRequiredView(source, R.id.ivArrow, "field 'mIvArrow'");
        target.mIvArrow = (ImageView) finder.castView(view, R.id.ivArrow, "field 'mIvArrow'");
        view = (View) finder.findRequiredView(source, R.id.switcher, "field 'mSwitcher'");
        target.mSwitcher = (SlideSwitcher) finder.castView(view, R.id.switcher, "field 'mSwitcher'");
        view = (View) finder.findRequiredView(source, R.id.ivRecord, "field 'mIvRecord'");
        target.mIvRecord = (ImageView) finder.castView(view, R.id.ivRecord, "field 'mIvRecord'");
        view = (View) finder.findRequiredView(source, R.id.tvTime, "field 'mTvTime'");
        target.mTvTime = (TextView) finder.castView(view, R.id.tvTime, "field 'mTvTime'");
        view = (View) finder.findRequiredView(source, R.id.llToolBar, "field 'mLlToolBar'");
        target.mLlToolBar = (LinearLayout) finder.castView(view, R.id.llToolBar, "field 'mLlToolBar'");
        view = (View) finder.findRequiredView(source, R.id.ivPenColor, "field 'mIvPenColor'");
        target.mIvPenColor = (ImageView) finder.castView(view, R.id.ivPenColor, "field 'mIvPenColor'");
    }

    /**
     * Nulls every bound field. Code that touches these views afterwards gets null.
     */
    @Override public void reset(T target) {
        target.mIvPen = null;
        target.mIvArrow = null;
        target.mSwitcher = null;
        target.mIvRecord = null;
        target.mTvTime = null;
        target.mLlToolBar = null;
        target.mIvPenColor = null;
    }
}
