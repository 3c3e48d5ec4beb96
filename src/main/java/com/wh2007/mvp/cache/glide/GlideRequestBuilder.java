package com.wh2007.mvp.cache.glide;

import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import com.bumptech.glide.l;
import com.bumptech.glide.m;

/**
 * Overrides return the builder itself, so chains keep the GlideRequestBuilder type for the casts
 * in GlideImageLoader.
 */
public class GlideRequestBuilder<TranscodeType> extends l<TranscodeType>  implements Cloneable{

    GlideRequestBuilder(@NonNull com.bumptech.glide.e_2 glide,
                        @NonNull m requestManager,
                        @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }


    @CheckResult
    @NonNull
    @Override
    public l<TranscodeType> a(@NonNull com.bumptech.glide.t.d_2 requestOptions) {
        // super's result is dropped and this builder is returned, so options apply to the same
        // instance.
        super.a(requestOptions);
        return this;
    }


    @CheckResult
    @Override
    public l<TranscodeType> clone_2() {
        return (GlideRequestBuilder<TranscodeType>) super.clone_2();
    }

    @CheckResult
    @NonNull
    @Override
    public l<TranscodeType> a(@Nullable  Object model) {
        super.a(model);
        return this;
    }


    @CheckResult
    @Override
    public Object clone() throws CloneNotSupportedException {
        // clone() delegates to clone_2, so both ways of copying give the same result.
        return (GlideRequestBuilder<TranscodeType>) super.clone_2();
    }

    @CheckResult
    @NonNull
    @Override
    public l<TranscodeType> a(@Nullable String model) {
        super.a(model);
        return this;
    }

    @CheckResult
    @NonNull
    @Override
    public l<TranscodeType> a(@DrawableRes @Nullable @RawRes Integer resourceId) {
        return (GlideRequestBuilder<TranscodeType>) super.a(resourceId);
    }

}
