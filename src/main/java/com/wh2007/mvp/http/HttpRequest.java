package com.wh2007.mvp.http;

import android.text.TextUtils;

import e.b0;
import e.d0;
import e.r;
import e.w;
import e.x;
import e.y;

import f.o;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Builds the whole request in the constructor; execute only enqueues it.
 */
class HttpRequest
{

    private String method;
    private String url;
    private String json;
    private File file;
    private List<File> files;
    private Map<String, File> fileMap;
    private String fileKey;
    private String mediaType;
    private Map<String, String> params;
    private Map<String, String> headers;
    ResultCallback callback;
    private y client;
    private b0.a_2 builder;
    private b0 request;

    HttpRequest(String method, String url, Map<String, String> params, Map<String, String> headers, ResultCallback callback)
    {
        this.method = method;
        this.url = url;
        this.json = null;
        this.file = null;
        this.files = null;
        this.fileKey = null;
        this.fileMap = null;
        this.mediaType = null;
        this.params = params;
        this.headers = headers;
        this.callback = callback;

        // Both timeouts are five seconds.
        y.b_2 newBuilder = new y.b_2();
        //设置超时时间
        newBuilder.a(5L, TimeUnit.SECONDS);
        newBuilder.b(5L, TimeUnit.SECONDS);
        client = newBuilder.a();

        builder = new b0.a_2();
        //无文件上传
        if (file == null && files == null && fileMap == null) {
            switch (method) {
                case "GET":
                    // Example: params {a=1, b=2} turn "u" into "u?a=1&b=2"; the trailing "&" is
                    // cut. Values are appended without URL encoding, and order follows the map's
                    // iteration.
                    if (this.params != null) {
                        this.url += "?";
                        for (String key : this.params.keySet()) {
                            this.url += key + "=" + this.params.get(key) + "&";
                        }
                        // With an empty map only the "?" is added, and this cut removes it again.
                        this.url = this.url.substring(0, this.url.length() - 1);
                    }
                    break;
                case "POST":
                    builder.a(method, this.buildBody());
                    break;
                case "PUT":
                    builder.a(method, this.buildBody());
                    break;
                case "DELETE":
                    builder.a(method, this.buildBody());
                    break;
                // Other methods set no body and keep the builder's default method.
                default:
                    break;
            }


        } else {
            //单文件
            if (file != null) {
                // A file with no params is sent as a raw body, and only if it exists; otherwise no
                // POST body is set.
                if (params == null) {
                    //单文件
                    if (file.exists()) {
                        d0 requestBody = d0.a(w.a(mediaType), file);
                        //能监听上传进度的body(无参数的)
                        builder.a("POST", new ProgressRequestBody(requestBody, callback));
                    }
                } else {
                    // With params the file goes into a form-data multipart after all text fields.
                    x.a_2 multipartBuilder = new x.a_2();
                    multipartBuilder.a(x.f_3);
                    //单文件
                    for (String key : params.keySet()) {
                        multipartBuilder.a(key, params.get(key));
                    }
                    multipartBuilder.a(fileKey,
                            file.getName(),
                            d0.a(w.a(mediaType), file));
                    builder.a("POST", new ProgressRequestBody(multipartBuilder.a(), callback));
                }

            //多文件列表
            } else if (files != null) {
                x.a_2 multipartBuilder = new x.a_2();
                multipartBuilder.a(x.f_3);
                if (this.params != null) {
                    for (String key : params.keySet()) {
                        multipartBuilder.a(key, params.get(key));
                    }
                }

                // Every file in the list shares the same field name.
                for (File file : files) {
                    multipartBuilder.a(fileKey,
                            file.getName(),
                            d0.a(w.a(mediaType), file));
                }
                // List and map uploads use the plain body, so no progress callbacks fire for them.
                builder.a("POST", multipartBuilder.a());
            //多文件字典
            } else if (fileMap != null) {
                x.a_2 multipartBuilder = new x.a_2();
                multipartBuilder.a(x.f_3);
                if (params != null) {
                    for (String key : params.keySet()) {
                        multipartBuilder.a(key, params.get(key));
                    }
                }
                for (String key : fileMap.keySet()) {
                    multipartBuilder.a(key,
                            fileMap.get(key).getName(),
                            d0.a(w.a(mediaType), fileMap.get(key)));
                }
                builder.a("POST", multipartBuilder.a());
            }
        }
        // The URL is set after the GET query string is appended.
        builder.b(this.url);
        if (headers != null) {
            for (String key : headers.keySet()) {
                builder.a(key, this.headers.get(key));
            }
        }
        // The request is fixed here; later field changes have no effect.
        request = builder.a();
    }

    /**
     * JSON wins when non-empty; otherwise params become a form body, empty if params is null.
     */
    private d0 buildBody() {
        if (!TextUtils.isEmpty(json)) {
            return d0.a(w.a("application/json; charset=utf-8"), json);
        } else {
            r.a_2 formBodyBuilder = new r.a_2();
            if (this.params != null) {
                for (String key : this.params.keySet()) {
                    formBodyBuilder.a(key, this.params.get(key));
                }
            }
            return formBodyBuilder.a();
        }
    }

    /**
     * Asynchronous: results arrive through OkCallbackAdapter.
     */
    e.e_2 execute() {
        e.e_2 call = client.a(request);
        call.enqueue(new OkCallbackAdapter(this));
        return call;
    }

    /**
     * 自定义RequestBody来监听上传进度
     */
    static class ProgressRequestBody extends d0 {

        private final d0 delegate;
        ResultCallback callback;
        private f.f_2 sink;

        ProgressRequestBody(d0 delegate, ResultCallback callback) {
            this.delegate = delegate;
            this.callback = callback;
        }

        @Override
        public w b() {
            return delegate.b();
        }

        @Override
        public long a() throws IOException {
            //返回总字节长度
            return delegate.a();
        }

        @Override
        public void a(f.f_2 sink) throws IOException {
            // The wrapping sink is created once and reused if the body is written again.
            if (this.sink == null) {
                this.sink = o.a(new ProgressSink(this, sink));
            }
            //写入
            delegate.a(this.sink);
            // Flush pushes buffered bytes to the real sink before the write returns.
            this.sink.flush();
        }

    }
}
