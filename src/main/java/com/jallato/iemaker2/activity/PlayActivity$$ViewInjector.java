package com.jallato.iemaker2.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.jallato.iemaker2.R;

/**
 * ButterKnife injector run by ButterKnife.inject(this) in PlayActivity.onCreate. It sets each
 * field by id from the activity layout.
 */
public class PlayActivity$$ViewInjector<T extends PlayActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when an id is absent from the layout, and the quoted field name
    // appears in that error. Ids and names here must match the @InjectView annotations.
    view = finder.findRequiredView(source, R.id.tvTitle, "field 'mTvTitle'");
    target.mTvTitle = finder.castView(view, R.id.tvTitle, "field 'mTvTitle'");
    view = finder.findRequiredView(source, R.id.tvShare, "field 'mTvShare'");
    target.mTvShare = finder.castView(view, R.id.tvShare, "field 'mTvShare'");
    view = finder.findRequiredView(source, R.id.tvDelete, "field 'mTvDelete'");
    target.mTvDelete = finder.castView(view, R.id.tvDelete, "field 'mTvDelete'");
    view = finder.findRequiredView(source, R.id.tvUpload, "field 'mTvUpload'");
    target.mTvUpload = finder.castView(view, R.id.tvUpload, "field 'mTvUpload'");
    view = finder.findRequiredView(source, R.id.switcher, "field 'mSwitcher'");
    target.mSwitcher = finder.castView(view, R.id.switcher, "field 'mSwitcher'");
    view = finder.findRequiredView(source, R.id.play_btn, "field 'mPlayBtn'");
    target.mPlayBtn = finder.castView(view, R.id.play_btn, "field 'mPlayBtn'");
    view = finder.findRequiredView(source, R.id.pgr_bar, "field 'mPgrBar'");
    target.mPgrBar = finder.castView(view, R.id.pgr_bar, "field 'mPgrBar'");
    view = finder.findRequiredView(source, R.id.play_tv_time, "field 'mPlayerTime'");
    target.mPlayerTime = finder.castView(view, R.id.play_tv_time, "field 'mPlayerTime'");
    view = finder.findRequiredView(source, R.id.ivPlay, "field 'mIvPlay'");
    target.mIvPlay = finder.castView(view, R.id.ivPlay, "field 'mIvPlay'");
  }

  /**
   * Sets every injected field back to null, so none may be used after this.
   */
  @Override public void reset(T target) {
    target.mTvTitle = null;
    target.mTvShare = null;
    target.mTvDelete = null;
    target.mTvUpload = null;
    target.mSwitcher = null;
    target.mPlayBtn = null;
    target.mPgrBar = null;
    target.mPlayerTime = null;
    target.mIvPlay = null;
  }
}
