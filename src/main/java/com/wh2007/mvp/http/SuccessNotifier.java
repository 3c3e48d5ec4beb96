/*
 * A Runnable that carries a parsed result and hands it to onSuccess on the thread it is posted to.
 */
package com.wh2007.mvp.http;

class SuccessNotifier implements Runnable {
    final ResultCallback callback;
    final Object result;

    SuccessNotifier(ResultCallback callback, Object result) {
        this.callback = callback;
        this.result = result;
    }

    public void run() {
        this.callback.onSuccess(this.result);
    }
}
