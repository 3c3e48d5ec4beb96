/*
 * Connects UpdateCameraActivity to its layout: the constructor looks up each required view by id,
 * fills the activity's media layout and list fields, and gives seven views debouncing click
 * listeners that all forward to the activity's single onClick. The listener views are kept in
 * fields so unbind can detach them. unbind may run once, after which neither the activity fields
 * nor the listeners hold references.
 */
package com.wh2007.meeting.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.example.wanghuimeeting.R;
import com.wh2007.media.widget.WHMediaLayout;

public class UpdateCameraActivity_ViewBinding implements Unbinder {
  /**
   * Cleared first in unbind; null marks bindings already released.
   */
  private UpdateCameraActivity target;

  private View titleLeftView;

  private View switchCameraView;

  private View switchVideoView;

  private View switchModelView;

  private View switchCalibrationView;

  private View switchResolveView;

  private View switchFpsView;

  @UiThread
  public UpdateCameraActivity_ViewBinding(final UpdateCameraActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing from source or has another type; the
    // quoted string names the field in that error.
    target.mMediaLayout = Utils.findRequiredViewAsType(source, R.id.ml_big, "field 'mMediaLayout'", WHMediaLayout.class);
    target.mRvMore = Utils.findRequiredViewAsType(source, R.id.rv_camera, "field 'mRvMore'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.rl_title_left, "method 'onClick'");
    titleLeftView = view;
    // DebouncingOnClickListener suppresses clicks arriving before it re-enables itself, then calls
    // doClick, which routes every id to the same onClick switch.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_switch_camera, "method 'onClick'");
    switchCameraView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_switch_video, "method 'onClick'");
    switchVideoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_switch_model, "method 'onClick'");
    switchModelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_switch_calibration, "method 'onClick'");
    switchCalibrationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_switch_resolve, "method 'onClick'");
    switchResolveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_switch_fps, "method 'onClick'");
    switchFpsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    UpdateCameraActivity target = this.target;
    // A second unbind throws instead of touching fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMediaLayout = null;
    target.mRvMore = null;

    // Removing the listeners drops the anonymous classes' reference to the activity, so views that
    // outlive the binding don't keep it alive.
    titleLeftView.setOnClickListener(null);
    titleLeftView = null;
    switchCameraView.setOnClickListener(null);
    switchCameraView = null;
    switchVideoView.setOnClickListener(null);
    switchVideoView = null;
    switchModelView.setOnClickListener(null);
    switchModelView = null;
    switchCalibrationView.setOnClickListener(null);
    switchCalibrationView = null;
    switchResolveView.setOnClickListener(null);
    switchResolveView = null;
    switchFpsView.setOnClickListener(null);
    switchFpsView = null;
  }
}
