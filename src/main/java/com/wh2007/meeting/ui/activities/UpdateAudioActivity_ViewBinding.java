/*
 * Connects UpdateAudioActivity to its inflated layout. The constructor binds the required
 * RecyclerView by id and routes clicks on the title bar's left view to the activity's onClick
 * through a debouncing listener. unbind nulls the field, detaches the listener and refuses a
 * second call.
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

public class UpdateAudioActivity_ViewBinding implements Unbinder {
  private UpdateAudioActivity target;

  /**
   * Kept only so unbind can remove the click listener it set.
   */
  private View titleLeftView;

  @UiThread
  public UpdateAudioActivity_ViewBinding(final UpdateAudioActivity target, View source) {
    this.target = target;

    View view;
    target.mRvAudio = Utils.findRequiredViewAsType(source, R.id.rv_audio, "field 'mRvAudio'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.rl_title_left, "method 'onClick'");
    titleLeftView = view;
    // The activity's onClick finishes on any view, so debouncing keeps a double click from calling
    // finish twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    UpdateAudioActivity target = this.target;
    // Throws on a repeat call, because the first unbind already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRvAudio = null;

    // Detaching the listener drops the view's reference to the activity through the anonymous
    // class.
    titleLeftView.setOnClickListener(null);
    titleLeftView = null;
  }
}
