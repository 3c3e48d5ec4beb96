/*
 * Holds the state of one screen-share session: its id and a token that a helper builds from the id
 * plus type and subtype codes. It also keeps the last frame width and height, two frame sequence
 * counters, and references to the callback and owning manager.
 */
package com.wh2007.scrshare;

import com.bumptech.glide.q.g;
import com.wh2007.scrshare.sink.CaptureSink;

public class ScrShareSession {
    long key; /* the session id */
    long token; /* sessionId + type + subType */

    short videoWidth; /* 视频图像宽 */
    short videoHeight; /* 视频图像高 */

    short lastSentSeq; /* 最后的关键帧序号，初始为(short)-1 */
    short lastRecvSeq; /* 接收端最后的帧序号，初始为(short)-1 */

    ScrShareManager manager; /* ScrShareManager实例 */
    CaptureSink channel; /* IScrShareCallback对象 */

    ScrShareSession(CaptureSink ICallback, long sessionId, byte type, byte subType, ScrShareManager pManager) {
        // Rejects a zero id, or a type or subtype outside 0 to 15.
        if (0 == sessionId || type < 0 || type > 15
                || subType < 0 || subType > 15) {
            throw new IllegalArgumentException("ScrShare session create failed with illegal args !");
        }

        if (null == ICallback) {
            throw new NullPointerException("IScrShareCallback can't be null !");
        }
        if (null == pManager) {
            throw new NullPointerException("ScrShareManager can't be null in session !");
        }

        key = sessionId;
        token = g.a(sessionId, type, subType);
        channel = ICallback;
        manager = pManager;
        // Starting at -1 means a first sequence number of 0 counts as consecutive.
        lastSentSeq = (short) -1;
        lastRecvSeq = (short) -1;
        videoWidth = 0;
        videoHeight = 0;
        long currentTime = System.currentTimeMillis();
    }
}
