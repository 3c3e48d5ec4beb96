package com.wh2007.mvp.cache.glide;

import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;

import com.bumptech.glide.q.i;
import com.bumptech.glide.q.m;
import com.bumptech.glide.q.o.j;
import com.bumptech.glide.q.q.c.k;

// 覆写父类的链式方法，使其返回本类型的实例
public final class GlideRequestOptions extends com.bumptech.glide.t.d_2 implements Cloneable {

    @Override
    @NonNull
    public com.bumptech.glide.t.d_2 C() {
        // super's return value is ignored and this is returned directly.
        super.C();
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.t.d_2 D() {
        return (GlideRequestOptions) super.D();
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.t.d_2 E() {
        return (GlideRequestOptions) super.E();
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.t.d_2 F() {
        return (GlideRequestOptions) super.F();
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.t.d_2 b(boolean flag) {
        return (GlideRequestOptions) super.b(flag);
    }

    @Override
    @CheckResult
    public com.bumptech.glide.t.d_2 clone() {
        return (GlideRequestOptions) super.clone();
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.t.d_2 a(@FloatRange(from = 0.0, to = 1.0) float multiplier) {
        return (GlideRequestOptions) super.a(multiplier);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.t.d_2 b(@DrawableRes int resourceId) {
        return (GlideRequestOptions) super.b(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.t.d_2 a(@NonNull j strategy) {
        return (GlideRequestOptions) super.a(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.t.d_2 b() {
        return (GlideRequestOptions) super.b();
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.t.d_2 a(@NonNull com.bumptech.glide.j priority) {
        return (GlideRequestOptions) super.a(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.t.d_2 a(@DrawableRes int resourceId) {
        return (GlideRequestOptions) super.a(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.t.d_2 a(boolean flag) {
        return (GlideRequestOptions) super.a(flag);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.t.d_2 a(int width, int height) {
        return (GlideRequestOptions) super.a(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.t.d_2 a(@NonNull com.bumptech.glide.q.h key) {
        return (GlideRequestOptions) super.a(key);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.t.d_2 a(@NonNull i option, @NonNull Object value) {
        return (GlideRequestOptions) super.a(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.t.d_2 a(@NonNull Class resourceClass) {
        return (GlideRequestOptions) super.a(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.t.d_2 a(@NonNull com.bumptech.glide.q.b_2 format) {
        return (GlideRequestOptions) super.a(format);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.t.d_2 a(@NonNull k strategy) {
        return (GlideRequestOptions) super.a(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.t.d_2 a(@NonNull m transformation) {
        return (GlideRequestOptions) super.a(transformation);
    }

    /**
     * Only this override declares GlideRequestOptions as its return type. GlideRequestManager
     * relies on it to wrap foreign options.
     */
    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions a(@NonNull com.bumptech.glide.t.d_2 options) {
        return (GlideRequestOptions) super.a(options);
    }

    @Override
    @NonNull
    public com.bumptech.glide.t.d_2 a() {
        return (GlideRequestOptions) super.a();
    }
}
