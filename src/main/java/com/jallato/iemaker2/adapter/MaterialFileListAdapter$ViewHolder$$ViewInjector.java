package com.jallato.iemaker2.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jallato.iemaker2.R;

/**
 * Binds each holder field to its view in the row layout by id.
 */
public class MaterialFileListAdapter$ViewHolder$$ViewInjector<T extends MaterialFileListAdapter.ViewHolder> implements ButterKnife.Injector<T>{
  @Override public void inject(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    // findRequiredView throws if the id is missing from the layout, and castView checks that the
    // view has the field's type.
    view = (View) finder.findRequiredView(source, R.id.tvSelect, "field 'mTvSelect'");
    target.mTvSelect = (ImageView) finder.castView(view, R.id.tvSelect, "field 'mTvSelect'");
    view = (View) finder.findRequiredView(source, R.id.ivImage, "field 'mIvImage'");
    target.mIvImage = (ImageView) finder.castView(view, R.id.ivImage, "field 'mIvImage'");
    view = (View) finder.findRequiredView(source, R.id.tvFileName, "field 'mTvFileName'");
    target.mTvFileName = (TextView) finder.castView(view, R.id.tvFileName, "field 'mTvFileName'");
    view = (View) finder.findRequiredView(source, R.id.tvPageCount, "field 'mTvPageCount'");
    target.mTvPageCount = (TextView) finder.castView(view, R.id.tvPageCount, "field 'mTvPageCount'");
    view = (View) finder.findRequiredView(source, R.id.tvFileSize, "field 'mTvFileSize'");
    target.mTvFileSize = (TextView) finder.castView(view, R.id.tvFileSize, "field 'mTvFileSize'");
  }

  /**
   * Clears every bound field so the holder no longer refers to views of the row.
   */
  @Override public void reset(T target) {
    target.mTvSelect = null;
    target.mIvImage = null;
    target.mTvFileName = null;
    target.mTvPageCount = null;
    target.mTvFileSize = null;
  }
}
