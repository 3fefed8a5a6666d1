package com.jallato.iemaker2.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jallato.iemaker2.R;
import com.jallato.iemaker2.views.ScaledImageView;

public class MaterialFileGridAdapter$ViewHolder$$ViewInjector<T extends com.jallato.iemaker2.adapter.MaterialFileGridAdapter.ViewHolder>
        implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder,
                       final T target,
                       Object source) {
        View view;
        // All seven views are required. The inflated layout must contain every id, including the
        // import views that only action cells show, or binding fails.
        view = finder.findRequiredView(source, R.id.ivImage, "field 'mIvImage'");
        target.mIvImage = finder.castView(view, R.id.ivImage, "field 'mIvImage'");
        view = finder.findRequiredView(source, R.id.ivImport, "field 'mIvImport'");
        target.mIvImport = finder.castView(view, R.id.ivImport, "field 'mIvImport'");
        view = finder.findRequiredView(source, R.id.tvImport, "field 'mTvImport'");
        target.mTvImport = finder.castView(view, R.id.tvImport, "field 'mTvImport'");
        view = finder.findRequiredView(source, R.id.llImport, "field 'mLlImport'");
        target.mLlImport = finder.castView(view, R.id.llImport, "field 'mLlImport'");
        view = finder.findRequiredView(source, R.id.tvName, "field 'mTvName'");
        target.mTvName = finder.castView(view, R.id.tvName, "field 'mTvName'");
        view = finder.findRequiredView(source, R.id.tvPageCount, "field 'mTvPageCount'");
        target.mTvPageCount = finder.castView(view, R.id.tvPageCount, "field 'mTvPageCount'");
        view = finder.findRequiredView(source, R.id.llDetail, "field 'mLlDetail'");
        target.mLlDetail = finder.castView(view, R.id.llDetail, "field 'mLlDetail'");
    }

    @Override
    public void reset(T target) {
        target.mIvImage = null;
        target.mIvImport = null;
        target.mTvImport = null;
        target.mLlImport = null;
        target.mTvName = null;
        target.mTvPageCount = null;
        target.mLlDetail = null;
    }
}
