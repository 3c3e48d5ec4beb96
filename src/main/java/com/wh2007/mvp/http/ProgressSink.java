/*
 * A ForwardingSink that passes each write on to the wrapped sink and counts the bytes against the
 * body's total length. After every write, it posts the body callback's onStart to the main thread.
 */
package com.wh2007.mvp.http;

import okio.Buffer;
import okio.ForwardingSink;
import okio.Sink;

import java.io.IOException;

/**
 * 请求体上传进度流
 */
class ProgressSink extends ForwardingSink {
    /**
     * 当前输出字节流
     */
    long bytesWritten = 0;
    /**
     * 总字节流
     */
    long contentLength = 0;
    final HttpRequest.ProgressRequestBody body;

    ProgressSink(HttpRequest.ProgressRequestBody body, Sink delegate) {
        super(delegate);
        this.body = body;
    }

    @Override
    public void write(Buffer source, long byteCount) throws IOException {
        super.write(source, byteCount);
        // The content length is read once, on the first write. A value of 0 means it has not been
        // read yet.
        if (contentLength == 0) {
            //获得contentLength的值
            contentLength = body.contentLength();
        }
        bytesWritten += byteCount;
        //回调
        float progress = bytesWritten * 1.0f / contentLength;
        // This posts once per write call, so a large body produces many onStart calls on the main
        // thread.
        ResultCallback.mainHandler.post(new Runnable() {
            public void run() {
                body.callback.onStart();
            }
        });
    }
}
