package com.wh2007.mvp.cache.glide;

import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;

import com.bumptech.glide.l;
import com.bumptech.glide.m;

public class GlideRequestManager extends m {


    public GlideRequestManager(@NonNull com.bumptech.glide.e_2 glide,
                        @NonNull com.bumptech.glide.manager.h lifecycle,
                        @NonNull com.bumptech.glide.manager.m treeNode,
                        @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }


    @CheckResult
    @NonNull
    @Override
    public l d() {
        return (GlideRequestBuilder) super.d();
    }


    @CheckResult
    @NonNull
    @Override
    public l e() {
        return (GlideRequestBuilder) super.e();
    }

    @CheckResult
    @NonNull
    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> a(@NonNull Class<ResourceType> resourceClass) {
        // Every typed request from this manager is built as a GlideRequestBuilder, which the casts
        // in d() and e() depend on.
        return new GlideRequestBuilder<>(g, this, resourceClass, h_2);
    }


    // 非 GlideRequestOptions 的选项先包装为 GlideRequestOptions
    @Override
    protected void a(@NonNull com.bumptech.glide.t.d_2 toAdd) {
        // Options stored here are always GlideRequestOptions; any other instance is first copied
        // into a new one.
        if (toAdd instanceof GlideRequestOptions) {
            super.a(toAdd);
        } else {
            super.a(new GlideRequestOptions().a(toAdd));
        }
    }
}
