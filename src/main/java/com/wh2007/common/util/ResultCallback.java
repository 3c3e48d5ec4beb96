/*
 * Typed two-outcome callback: each outcome passes a short error code alongside an exception or a
 * result.
 */
package com.wh2007.common.util;

/**
 * @desc: 回调
 */
public abstract class ResultCallback<T> {

    public abstract void onFailure(final Exception e, final short errorCode);

    public abstract void onSuccess(final T result, final short errorCode);
}
