/*
 * The base class that callers extend to receive results. parseResponse turns a response into a T
 * on a background thread. onSuccess, onFailure and onStart are called on the main thread through
 * mainHandler.
 */
package com.wh2007.mvp.http;

import android.os.Handler;
import android.os.Looper;

import okhttp3.Call;
import okhttp3.Response;

public abstract class ResultCallback<T>
{
    /**
     * A single Handler on the main looper, shared by all requests, that moves callbacks onto the
     * UI thread.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 请求失败回调
     */
    public abstract void onFailure(Call request, Exception e);

    /**
     * 请求成功回调
     */
    public abstract void onSuccess(T result);

    /**
     * 上传写入数据时回调
     */
    public void onStart(){}

    /**
     * This is called on the OkHttp worker thread. Its return value is passed to onSuccess.
     */
    public abstract T parseResponse(Call call, Response response);

    /**
     * The Call and the exception are captured so that onFailure runs later on the main thread, not
     * on the thread that failed.
     */
    public void postFailure(final Call call, final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(call, e);
            }
        });
    }
}
