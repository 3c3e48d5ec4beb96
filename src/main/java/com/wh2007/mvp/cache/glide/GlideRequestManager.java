/*
 * RequestManager subclass that builds every typed request as a GlideRequestBuilder and keeps its
 * default options as GlideRequestOptions. GlideImageLoader casts the result of Glide.with to this
 * type. That cast holds only when Glide is set up to create this manager, and it then depends on
 * asDrawable returning the subclass builder.
 */
package com.wh2007.mvp.cache.glide;

import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequestManager extends RequestManager {


    public GlideRequestManager(@NonNull Glide glide,
                        @NonNull Lifecycle lifecycle,
                        @NonNull RequestManagerTreeNode treeNode,
                        @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }


    @CheckResult
    @NonNull
    @Override
    public RequestBuilder asBitmap() {
        return (GlideRequestBuilder) super.asBitmap();
    }


    @CheckResult
    @NonNull
    @Override
    public RequestBuilder asDrawable() {
        return (GlideRequestBuilder) super.asDrawable();
    }

    @CheckResult
    @NonNull
    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Every typed request from this manager is built as a GlideRequestBuilder, which the casts
        // in asBitmap() and asDrawable() depend on.
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }


    // 非 GlideRequestOptions 的选项先包装为 GlideRequestOptions
    @Override
    protected void setRequestOptions(@NonNull RequestOptions toAdd) {
        if (toAdd instanceof GlideRequestOptions) {
            super.setRequestOptions(toAdd);
        } else {
            // apply copies the settings of toAdd into a new GlideRequestOptions and returns it
            // with that type through the class's final override.
            super.setRequestOptions(new GlideRequestOptions().apply(toAdd));
        }
    }
}
