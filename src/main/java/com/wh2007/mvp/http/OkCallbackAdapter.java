/*
 * Connects OkHttp's asynchronous Callback to a request's ResultCallback. A failure goes to
 * postFailure. A response is parsed on the OkHttp worker thread, and the parsed result is then
 * posted to the main thread for onSuccess.
 */
package com.wh2007.mvp.http;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

class OkCallbackAdapter implements Callback
{
    final HttpRequest request;

    OkCallbackAdapter(HttpRequest request) {
        this.request = request;
    }

    public void onFailure(Call call, IOException e) {
        if (request.callback != null) {
            request.callback.postFailure(call, e);
        }
    }

    public void onResponse(Call call, Response response) throws IOException {
        if (request.callback != null) {
            ResultCallback callback = request.callback;
            // parseResponse runs on the OkHttp worker thread, so it can read the body with
            // blocking calls. Reading the body is its job.
            Object result = callback.parseResponse(call, response);
            ResultCallback.mainHandler.post(new SuccessNotifier(callback, result));
        } else {
            // With no callback to consume it, the response is closed so its connection is
            // released.
            response.close();
        }
    }
}
