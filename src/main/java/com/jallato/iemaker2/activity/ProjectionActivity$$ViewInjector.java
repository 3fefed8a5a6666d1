package com.jallato.iemaker2.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.jallato.iemaker2.R;

public class ProjectionActivity$$ViewInjector<T extends ProjectionActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if tvKnow is missing from the layout.
    view = finder.findRequiredView(source, R.id.tvKnow, "field 'mTvKnow'");
    target.mTvKnow = finder.castView(view, R.id.tvKnow, "field 'mTvKnow'");
  }

  /**
   * Only clears mTvKnow; nothing else is released.
   */
  @Override public void reset(T target) {
    target.mTvKnow = null;
  }
}
