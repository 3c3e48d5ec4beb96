/*
 * Static entry points for sending GET requests. Each one builds an HttpRequest and enqueues it
 * right away.
 */
package com.wh2007.mvp.http;

import java.util.Map;

import okhttp3.Call;

public class RequestHelper
{
    public static Call get(String url, ResultCallback callback) {
        // The short form sends no params and no headers.
        return get(url, null, null, callback);
    }

    public static Call get(String url, Map<String, String> params, Map<String, String> headers,
                           ResultCallback callback) {
        // The returned Call can be used to cancel the request.
        return new HttpRequest("GET", url, params, headers, callback).execute();
    }
}
