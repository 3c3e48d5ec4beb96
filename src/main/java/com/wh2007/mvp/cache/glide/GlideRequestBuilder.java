/*
 * RequestBuilder subclass that keeps the chain typed as GlideRequestBuilder. apply and the Object
 * and String load overloads return this instead of the superclass result, while load(Integer)
 * casts the superclass result back. This is what lets GlideImageLoader cast the output of load
 * before handing it to applyRequest.
 */
package com.wh2007.mvp.cache.glide;

import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType>  implements Cloneable{

    /**
     * Package-private; in the code here, only GlideRequestManager.as creates instances.
     */
    GlideRequestBuilder(@NonNull Glide glide,
                        @NonNull RequestManager requestManager,
                        @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }


    @CheckResult
    @NonNull
    @Override
    public RequestBuilder<TranscodeType> apply(@NonNull RequestOptions requestOptions) {
        super.apply(requestOptions);
        return this;
    }


    @CheckResult
    @Override
    public RequestBuilder<TranscodeType> clone() {
        // The cast succeeds only if the superclass copy keeps this runtime class; otherwise it
        // throws ClassCastException.
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    @CheckResult
    @NonNull
    @Override
    public RequestBuilder<TranscodeType> load(@Nullable  Object model) {
        super.load(model);
        return this;
    }


    @CheckResult
    @NonNull
    @Override
    public RequestBuilder<TranscodeType> load(@Nullable String model) {
        super.load(model);
        return this;
    }

    @CheckResult
    @NonNull
    @Override
    public RequestBuilder<TranscodeType> load(@DrawableRes @Nullable @RawRes Integer resourceId) {
        // Unlike the other overrides, this returns the superclass result cast back, which throws
        // ClassCastException if that result is not a GlideRequestBuilder.
        return (GlideRequestBuilder<TranscodeType>) super.load(resourceId);
    }

}
