package com.jallato.iemaker2.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jallato.iemaker2.R;
import com.jallato.iemaker2.views.ScaledImageView;

public class CourseGridAdapter$ViewHolder$$ViewInjector<T extends com.jallato.iemaker2.adapter.CourseGridAdapter.ViewHolder>
        implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder,
                       final T target,
                       Object source) {
        View view;
        // Every view is required: findRequiredView fails if the id is absent from the layout, and
        // castView fails if the view is not of the field's type.
        view = finder.findRequiredView(source, R.id.ivImage, "field 'mIvImage'");
        target.mIvImage = finder.castView(view, R.id.ivImage, "field 'mIvImage'");
        view = finder.findRequiredView(source, R.id.ivUploaded, "field 'mIvUploaded'");
        target.mIvUploaded = finder.castView(view, R.id.ivUploaded, "field 'mIvUploaded'");
        view = finder.findRequiredView(source, R.id.tvName, "field 'mTvName'");
        target.mTvName = finder.castView(view, R.id.tvName, "field 'mTvName'");
        view = finder.findRequiredView(source, R.id.tvDuration, "field 'mTvDuration'");
        target.mTvDuration = finder.castView(view, R.id.tvDuration, "field 'mTvDuration'");
        view = finder.findRequiredView(source, R.id.llDetail, "field 'mLlDetail'");
        target.mLlDetail = finder.castView(view, R.id.llDetail, "field 'mLlDetail'");
    }

    @Override
    public void reset(T target) {
        target.mIvImage = null;
        target.mIvUploaded = null;
        target.mTvName = null;
        target.mTvDuration = null;
        target.mLlDetail = null;
    }
}
