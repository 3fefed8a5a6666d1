package com.jallato.iemaker2.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallato.iemaker2.R;

public class MaterialFileActivity$$ViewInjector<T extends MaterialFileActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ivBack, "field 'mIvBack'");
    target.mIvBack = finder.castView(view, R.id.ivBack, "field 'mIvBack'");
    view = finder.findRequiredView(source, R.id.tvTitle, "field 'mTvTitle'");
    target.mTvTitle = finder.castView(view, R.id.tvTitle, "field 'mTvTitle'");
    view = finder.findRequiredView(source, R.id.tvDownload, "field 'mTvDownload'");
    target.mTvDownload = finder.castView(view, R.id.tvDownload, "field 'mTvDownload'");
    view = finder.findRequiredView(source, R.id.ptrList, "field 'ptrListView'");
    target.ptrListView = finder.castView(view, R.id.ptrList, "field 'ptrListView'");
  }

  /**
   * Clears the bound view references from the target.
   */
  @Override public void reset(T target) {
    target.mIvBack = null;
    target.mTvTitle = null;
    target.mTvDownload = null;
    target.ptrListView = null;
  }
}
