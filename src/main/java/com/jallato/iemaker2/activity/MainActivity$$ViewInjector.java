package com.jallato.iemaker2.activity;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jallato.iemaker2.R;
import com.jallato.iemaker2.views.RoundedImageView;

public class MainActivity$$ViewInjector<T extends MainActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
      View view;
      view = finder.findRequiredView(source, R.id.ivSmallAvatar, "field 'mIvSmallAvatar'");
      target.mIvSmallAvatar = finder.castView(view, R.id.ivSmallAvatar, "field 'mIvSmallAvatar'");
      view = finder.findRequiredView(source, R.id.rbMaterial, "field 'mRbMaterial'");
      target.mRbMaterial = finder.castView(view, R.id.rbMaterial, "field 'mRbMaterial'");
      view = finder.findRequiredView(source, R.id.rbCourse, "field 'mRbCourse'");
      target.mRbCourse = finder.castView(view, R.id.rbCourse, "field 'mRbCourse'");
      view = finder.findRequiredView(source, R.id.rgMainTab, "field 'mRgMainTab'");
      target.mRgMainTab = finder.castView(view, R.id.rgMainTab, "field 'mRgMainTab'");
      view = finder.findRequiredView(source, R.id.main_fl_content, "field 'mMainFlContent'");
      target.mMainFlContent = finder.castView(view, R.id.main_fl_content, "field 'mMainFlContent'");
      view = finder.findRequiredView(source, R.id.ivAvatar, "field 'mIvAvatar'");
      target.mIvAvatar = finder.castView(view, R.id.ivAvatar, "field 'mIvAvatar'");
      view = finder.findRequiredView(source, R.id.tvUserLogin, "field 'mTvUserLogin'");
      target.mTvUserLogin = finder.castView(view, R.id.tvUserLogin, "field 'mTvUserLogin'");
      view = finder.findRequiredView(source, R.id.tvUserName, "field 'mTvUserName'");
      target.mTvUserName = finder.castView(view, R.id.tvUserName, "field 'mTvUserName'");
      view = finder.findRequiredView(source, R.id.tvUserAccount, "field 'mTvUserAccount'");
      target.mTvUserAccount = finder.castView(view, R.id.tvUserAccount, "field 'mTvUserAccount'");
      view = finder.findRequiredView(source, R.id.llExit, "field 'mLlExit'");
      target.mLlExit = finder.castView(view, R.id.llExit, "field 'mLlExit'");
      view = finder.findRequiredView(source, R.id.drawerlayout, "field 'mDrawerlayout'");
      target.mDrawerlayout = finder.castView(view, R.id.drawerlayout, "field 'mDrawerlayout'");
    }

    /**
     * Nulls every bound field so the activity holds no view references after a reset.
     */
    @Override public void reset(T target) {
      target.mIvSmallAvatar = null;
      target.mRbMaterial = null;
      target.mRbCourse = null;
      target.mRgMainTab = null;
      target.mMainFlContent = null;
      target.mIvAvatar = null;
      target.mTvUserLogin = null;
      target.mTvUserName = null;
      target.mTvUserAccount = null;
      target.mLlExit = null;
      target.mDrawerlayout = null;
    }
  }
