/*
 * Base session holding the callback, manager, ids and combined key that audio and video sessions
 * share; its lifecycle and data methods are empty defaults that subclasses override.
 */
package com.wh2007.media;

import com.bumptech.glide.q.g;
import com.wh2007.media.api.Encoder;

public class MediaSession {
    Encoder callback;
    MediaManager manager;
    long sessionId;
    byte mediaType;
    byte state = 0;
    // 由会话ID、媒体类型和媒体ID组合成的键
    long hash;

    MediaSession(Encoder callback, long sessionId, byte mediaType, byte mediaID, MediaManager manager) {
        this.sessionId = sessionId;
        this.mediaType = mediaType;
        state = 0;
        hash = g.a(sessionId, mediaType, mediaID);

        // A null callback or manager aborts construction with NullPointerException, so subclasses
        // can use both fields without checking them.
        if (callback == null) {
            throw new NullPointerException("IMediaCallback can't be null !");
        }
        if (manager == null) {
            throw new NullPointerException("MediaManager can't be null in Session!");
        }
        this.callback = callback;
        this.manager = manager;
    }

    public void onStateChanged(boolean open) {
    }

    public int requestData(short pack) {
        return 0;
    }

    int processData(byte[] frame, int len) {
        return 0;
    }

    public void start() {
    }

    void stop() {
    }

    public void close() {
    }
}
