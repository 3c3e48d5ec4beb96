/*
 * Builds one OkHttp request from a method, URL, optional params and headers, then sends it
 * asynchronously when execute() is called. The constructor does all the work: it creates a client,
 * fills a Request.Builder (adding a query string for GET, or a body for POST, PUT and DELETE),
 * adds the headers and freezes the result into the request field. execute() enqueues that request
 * with an OkCallbackAdapter, which passes the outcome to the caller's ResultCallback.
 * ProgressRequestBody wraps a body so that its bytes are written through a ProgressSink, which
 * calls the callback back on the main thread.
 */
package com.wh2007.mvp.http;

import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Holds one request's inputs plus the client and the Request built from them. Create it, then call
 * execute() to send the request.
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
    /**
     * This field is package-visible so that OkCallbackAdapter can read it. It may be null; the
     * adapter then closes the response without parsing it.
     */
    ResultCallback callback;
    private OkHttpClient client;
    private Request.Builder builder;
    private Request request;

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

        // Each HttpRequest builds its own client, with a five-second limit for connecting and a
        // five-second limit for reading.
        OkHttpClient.Builder newBuilder = new OkHttpClient.Builder();
        //设置超时时间
        newBuilder.connectTimeout(5L, TimeUnit.SECONDS);
        newBuilder.readTimeout(5L, TimeUnit.SECONDS);
        client = newBuilder.build();

        builder = new Request.Builder();
        //无文件上传
        if (file == null && files == null && fileMap == null) {
            // The method string must match the uppercase name exactly. Any other value leaves the
            // builder's default method, which is GET in OkHttp, and sends no body.
            switch (method) {
                case "GET":
                    if (this.params != null) {
                        this.url += "?";
                        for (String key : this.params.keySet()) {
                            this.url += key + "=" + this.params.get(key) + "&";
                        }
                        // This drops the last character: the trailing "&", or, when params is an
                        // empty map, the lone "?", so the URL ends up unchanged.
                        this.url = this.url.substring(0, this.url.length() - 1);
                    }
                    break;
                case "POST":
                    // POST, PUT and DELETE all take their body from buildBody(), so they send
                    // either JSON or form-encoded params.
                    builder.method(method, this.buildBody());
                    break;
                case "PUT":
                    builder.method(method, this.buildBody());
                    break;
                case "DELETE":
                    builder.method(method, this.buildBody());
                    break;
                default:
                    break;
            }


        } else {
            //单文件
            if (file != null) {
                if (params == null) {
                    //单文件
                    if (file.exists()) {
                        RequestBody requestBody = RequestBody.create(MediaType.parse(mediaType), file);
                        //能监听上传进度的body(无参数的)
                        builder.method("POST", new ProgressRequestBody(requestBody, callback));
                    }
                } else {
                    MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
                    multipartBuilder.setType(MultipartBody.FORM);
                    //单文件
                    for (String key : params.keySet()) {
                        multipartBuilder.addFormDataPart(key, params.get(key));
                    }
                    multipartBuilder.addFormDataPart(fileKey,
                            file.getName(),
                            RequestBody.create(MediaType.parse(mediaType), file));
                    builder.method("POST", new ProgressRequestBody(multipartBuilder.build(), callback));
                }

            //多文件列表
            } else if (files != null) {
                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
                multipartBuilder.setType(MultipartBody.FORM);
                if (this.params != null) {
                    for (String key : params.keySet()) {
                        multipartBuilder.addFormDataPart(key, params.get(key));
                    }
                }

                for (File file : files) {
                    multipartBuilder.addFormDataPart(fileKey,
                            file.getName(),
                            RequestBody.create(MediaType.parse(mediaType), file));
                }
                builder.method("POST", multipartBuilder.build());
            //多文件字典
            } else if (fileMap != null) {
                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
                multipartBuilder.setType(MultipartBody.FORM);
                if (params != null) {
                    for (String key : params.keySet()) {
                        multipartBuilder.addFormDataPart(key, params.get(key));
                    }
                }
                for (String key : fileMap.keySet()) {
                    multipartBuilder.addFormDataPart(key,
                            fileMap.get(key).getName(),
                            RequestBody.create(MediaType.parse(mediaType), fileMap.get(key)));
                }
                builder.method("POST", multipartBuilder.build());
            }
        }
        // The URL is set only after the switch, because a GET may have added its query string to
        // this.url.
        builder.url(this.url);
        if (headers != null) {
            for (String key : headers.keySet()) {
                builder.addHeader(key, this.headers.get(key));
            }
        }
        // The Request is built once, here. execute() sends this same object.
        request = builder.build();
    }

    /**
     * When json is non-empty, the body is a JSON body in UTF-8. Otherwise it is a form body made
     * from params, or an empty form body when params is null.
     */
    private RequestBody buildBody() {
        if (!TextUtils.isEmpty(json)) {
            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        } else {
            FormBody.Builder formBodyBuilder = new FormBody.Builder();
            if (this.params != null) {
                for (String key : this.params.keySet()) {
                    formBodyBuilder.add(key, this.params.get(key));
                }
            }
            return formBodyBuilder.build();
        }
    }

    /**
     * The call is enqueued, so it returns at once and the response arrives on an OkHttp worker
     * thread through OkCallbackAdapter. The returned Call lets the caller cancel the request.
     */
    Call execute() {
        Call call = client.newCall(request);
        call.enqueue(new OkCallbackAdapter(this));
        return call;
    }

    /**
     * 自定义RequestBody来监听上传进度
     */
    static class ProgressRequestBody extends RequestBody {

        /**
         * The wrapped body provides the actual bytes, the content type and the length; this class
         * only changes where the bytes are written.
         */
        private final RequestBody delegate;
        ResultCallback callback;
        private BufferedSink sink;

        ProgressRequestBody(RequestBody delegate, ResultCallback callback) {
            this.delegate = delegate;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            //返回总字节长度
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The wrapping sink is created on the first writeTo and kept in a field. It buffers
            // the bytes and sends them through a ProgressSink that counts them.
            if (this.sink == null) {
                this.sink = Okio.buffer(new ProgressSink(this, sink));
            }
            //写入
            delegate.writeTo(this.sink);
            // The flush pushes the buffered bytes through ProgressSink into OkHttp's sink before
            // returning. Without it, the tail of the body could stay in the buffer.
            this.sink.flush();
        }

    }
}
