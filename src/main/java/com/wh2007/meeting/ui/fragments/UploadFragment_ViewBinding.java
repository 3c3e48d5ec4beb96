/*
 * Binds the upload fragment's RecyclerView field to the view with id rv in the inflated layout,
 * and clears that field again on unbind.
 */
package com.wh2007.meeting.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.example.wanghuimeeting.R;

public class UploadFragment_ViewBinding implements Unbinder {
    private UploadFragment fragment;

    @UiThread
    public UploadFragment_ViewBinding(UploadFragment uploadFragment, View source) {
        this.fragment = uploadFragment;
        // findRequiredViewAsType throws, naming the field, if the id is missing or the view has
        // another type.
        uploadFragment.mRv = Utils.findRequiredViewAsType(source, R.id.rv, "field 'mRv'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        UploadFragment uploadFragment = this.fragment;
        // A second unbind throws, because the first unbind set fragment to null.
        if (uploadFragment == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.fragment = null;
        uploadFragment.mRv = null;
    }
}
