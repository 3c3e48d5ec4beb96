package com.wh2007.scrshare;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.bumptech.glide.q.g;
import com.wh2007.include.packet.FrameHeader;
import com.wh2007.open.handler.ProtocolBuffer;
import com.wh2007.scrshare.capture.ScreenFrameQueue;
import com.wh2007.scrshare.capture.ScreenShareController;
import com.wh2007.scrshare.mark.CoordinateConverter;
import com.wh2007.scrshare.sink.CaptureSink;

import java.util.concurrent.locks.ReentrantLock;

public class ScrShareManager {
    private ReentrantLock sessionLock; /* session锁 */
    private ReentrantLock callbackLock; /* callback锁 */
    private ReentrantLock channelLock; /* controller锁 */

    private volatile boolean idle; /* session空闲标志 */

    private ScreenShareController channel; /* 屏幕共享控制器 */
    private ScrShareSession session; /* 当前会话 */
    private CaptureSink callback; /* IScrShareCallback对象 */

    public ScrShareManager() {
        this.idle = true;
        this.channel = null;
        this.session = null;
        this.callback = null;

        sessionLock = new ReentrantLock();
        callbackLock = new ReentrantLock();
        channelLock = new ReentrantLock();
    }

    private CaptureSink getCallback() {
        CaptureSink pRetCallback = null;
        callbackLock.lock();
        try {
            pRetCallback = callback;
        } finally {
            callbackLock.unlock();
        }
        return pRetCallback;
    }

    private ScrShareSession getSession() {
        ScrShareSession pRetSession = null;
        sessionLock.lock();
        try {
            pRetSession = session;
        } finally {
            sessionLock.unlock();
        }
        return pRetSession;
    }

    private void setCallback(CaptureSink pCallback) {
        callbackLock.lock();
        try {
            callback = pCallback;
        } finally {
            callbackLock.unlock();
        }
    }

    public int attachCallback(CaptureSink connection) {
        if (null == connection) {
            throw new NullPointerException("IScrShareCallback can't be null !");
        }
        idle = false;
        setCallback(connection);
        return 0;
    }

    public ScreenFrameQueue getChannelInfo() {
        ScreenShareController channel = getChannel();
        return (null != channel) ? channel.getScreenQueue() : null;
    }

    ScreenShareController getChannel() {
        ScreenShareController pRetController = null;
        channelLock.lock();
        try {
            pRetController = channel;
        } finally {
            channelLock.unlock();
        }
        return pRetController;
    }

    public long getSessionId() {
        ScrShareSession session = getSession();
        return (null == session) ? 0 : session.key;
    }

    public float getScaleRatio() {
        ScreenShareController channel = getChannel();
        return (null == channel) ? 1.0f : channel.getScale();
    }

    public CoordinateConverter getMarkInfo() {
        ScreenShareController channel = getChannel();
        return ((null != channel) ? channel.getMarkParams() : new CoordinateConverter());
    }

    public boolean isIdle() {
        return idle;
    }

    public int pause() {
        int retValue = -5494;
        ScreenShareController channel = getChannel();
        if (null != channel) {
            channel.setKeyFramePending(true);
            retValue = 0;
        }
        return retValue;
    }

    public int resume() {
        int retValue = -5494;
        ScreenShareController channel = getChannel();
        if (null != channel) {
            channel.pauseCapture();
            retValue = 0;
        }
        return retValue;
    }

    public int stop() {
        int retValue = -5494;
        ScreenShareController channel = getChannel();
        if (null != channel) {
            channel.release();
            retValue = 0;
        }

        return retValue;
    }

    public void release() {
        idle = true;
        setCallback(null);
        sessionLock.lock();
        try {
            session = null;
        } finally {
            sessionLock.unlock();
        }
    }

    public int handleMessage(int messageId, byte[] buffer, int bufferLen) {
        int retValue = 0;

        switch (messageId) {
            case 5001:
            {
                ProtocolBuffer recvBuffer = new ProtocolBuffer(buffer, bufferLen, true);
                recvBuffer.readInt(); /* skip state */
                long curToken = recvBuffer.readLong();

                ScrShareSession pSession = getSession();
                if (null != pSession) {
                    long preToken = pSession.token;
                    if (preToken != curToken) {
                        switchSession(pSession.key, preToken);
                    }
                }
                if (null == pSession && 0 != curToken) {
                    openSession(curToken);
                }
            }
            break;

            case 5002:
            {
                ScrShareSession pSession = getSession();

                byte[] detachBuffer;
                ProtocolBuffer videoBuf;
                FrameHeader header;
                int skipLen;
                int captureOrigin;

                ProtocolBuffer recvBuffer = new ProtocolBuffer(buffer, bufferLen, true);
                recvBuffer.readInt(); /* skip state */
                long currentToken = recvBuffer.readLong();
                if (null == pSession || pSession.token != currentToken) {
                    break;
                }

                ScreenShareController pChannel = pSession.manager.getChannel();
                if (null == pChannel) {
                    break;
                }

                videoBuf = new ProtocolBuffer(buffer, bufferLen, true);
                videoBuf.readInt(); /* skip state */
                videoBuf.readLong(); /* skip token */

                header = new FrameHeader();
                header.frameType = videoBuf.readByte();
                header.keyFrame = videoBuf.readBoolean();
                header.codec = videoBuf.readShort();
                header.length = videoBuf.readInt();

                if (header.keyFrame) {
                    header.sequence = videoBuf.readShort();
                    header.flags = videoBuf.readShort();
                    if (pSession.videoWidth != 0 && pSession.videoHeight != 0) {
                        if ((pSession.videoWidth != header.sequence)
                                || (pSession.videoHeight != header.flags)) {
                            /*需要重置队列*/
                            pChannel.resetQueue();
                        }
                    }
                    pSession.videoWidth = header.sequence;
                    pSession.videoHeight = header.flags;
                    pSession.lastSentSeq = header.codec;
                } else {
                    header.sequence = pSession.videoWidth;
                    header.flags = pSession.videoHeight;
                }

                videoBuf.readByte(); /* skip channel id */

                skipLen = videoBuf.readInt();
                if (skipLen < 0 || skipLen > bufferLen - videoBuf.getPosition()) {
                    break;
                }
                detachBuffer = new byte[skipLen];
                if (skipLen > 0) {
                    videoBuf.readBytes(detachBuffer, skipLen);
                }
                /* 非关键帧序号不连续时丢弃 */
                if (!header.keyFrame && pSession.lastRecvSeq + 1 != header.codec) {
                    break;
                }

                captureOrigin = videoBuf.getPosition();
                if (captureOrigin < 0 || captureOrigin > bufferLen) {
                    break;
                }

                pSession.lastRecvSeq = header.codec;

                skipLen = bufferLen - captureOrigin;
                byte[] frameBuffer = new byte[bufferLen - captureOrigin + 512];
                System.arraycopy(buffer, captureOrigin, frameBuffer, 0, skipLen);
                pChannel.queueFrame(frameBuffer, skipLen, pSession.token, header);
            }
            break;

            case 45003:
            case 45000: {
                ProtocolBuffer sendBuffer;
                ProtocolBuffer recvBuffer;

                recvBuffer = new ProtocolBuffer(buffer, bufferLen, true);

                long timeStamp = recvBuffer.readLong();
                short changedOption = recvBuffer.readShort();

                if (45000 == messageId) {
                    ScrShareSession pSession = getSession();

                    ScreenShareController channel;
                    int state;

                    if (null == pSession) {
                        break;
                    }

                    channel = getChannel();
                    state = changedOption;

                    if (3 == state) {
                        if (timeStamp != pSession.key) {
                            if (null != pSession.channel) {
                                byte[] tmpBuf = new byte[128];
                                sendBuffer = new ProtocolBuffer(tmpBuf, tmpBuf.length, false);
                                sendBuffer.writeInt(pSession.channel.getState());
                                sendBuffer.writeLong(pSession.token);
                                sendBuffer.writeLong(pSession.channel.getTimestamp());
                                sendBuffer.writeBytes(g.b((short) (0)), 2);
                                sendBuffer.writeShort(pSession.lastSentSeq);
                                sendBuffer.writeShort(pSession.lastRecvSeq);
                                pSession.channel.encodeFrame('\0',
                                        (short) 0, (short) 5003, tmpBuf, sendBuffer.getPosition(), true);
                            }
                            break;
                        }
                        if (null != channel) {
                            channel.setEnabled(true);
                        }
                    }
                } else {
                    CaptureSink pCallback = getCallback();
                    if (null == pCallback) {
                        retValue = -5494;
                        break;
                    }
                    ScrShareSession pSession = getSession();
                    if (changedOption == 0) {
                        boolean sesTagState = false;
                        if (pCallback.getTimestamp() == timeStamp) {
                            sesTagState = true;
                        }
                        if (null != pSession) {
                            long preToken = pSession.token;
                            if (sesTagState || (g.c(preToken) == timeStamp)) {
                                switchSession(timeStamp, preToken);
                            }
                        }
                    }
                }
            }
            break;

            case 45240:
            case 45241: {
                long sentToken;
                long receivedToken;
                ProtocolBuffer recvBuffer = new ProtocolBuffer(buffer, bufferLen, true);
                sentToken = recvBuffer.readLong();
                receivedToken = recvBuffer.readLong();
                if (45240 == messageId) {
                    retValue = openSession(receivedToken);
                } else {
                    switchSession(sentToken, receivedToken);
                }
            }
            break;
        }

        return retValue;
    }

    private int switchSession(long localToken, long remoteToken) {
        CaptureSink pCallback = getCallback();
        ScrShareSession cursession = getSession();

        int retValue = -5494;
        byte type = g.f(remoteToken);
        if (type != 3) {
            retValue = -4426;
        } else {
            long keyToStop = g.a(g.c(remoteToken),
                    (byte) 3, (byte) 0);

            if ((null != cursession) && (cursession.token == remoteToken)) {
                boolean switchSession = false;
                sessionLock.lock();
                try {
                    if ((null != session) && (session.token == keyToStop)) {
                        switchSession = true;
                        session = null;
                    }
                } finally {
                    sessionLock.unlock();
                }
                if (switchSession) {
                    ScreenShareController channel = getChannel();
                    if (channel != null) {
                        channel.stopSession(keyToStop);
                    }
                    retValue = 0;
                }
            }
        }

        if (0 == retValue) {
            ScreenShareController channel;
            channelLock.lock();
            try {
                channel = this.channel;
            } finally {
                channelLock.unlock();
            }
            if (null != channel) {
                channel.detachSink();
            }

            if (null != pCallback) {
                byte[] sendBuf = new byte[256];
                ProtocolBuffer sendBuffer = new ProtocolBuffer(sendBuf, sendBuf.length, false);
                sendBuffer.writeShort((short) (0));
                sendBuffer.writeLong(localToken);
                sendBuffer.writeLong(remoteToken);
                pCallback.fillBuffer(45241, sendBuffer.getPosition(), sendBuf);
            }
        }

        return 0;
    }

    private int openSession(long sessionId) {
        int retValue = 0;
        byte type = g.f(sessionId);

        if (type == 3) {
            ScreenShareController newChannel;
            channelLock.lock();
            try {
                newChannel = channel = new ScreenShareController();
            } finally {
                channelLock.unlock();
            }
            newChannel.attachCallback(this);
        }

        ScrShareSession pSession = getSession();
        CaptureSink pCallback = getCallback();

        if (null == pCallback) {
            retValue = -5494;
        } else if (null != pSession && pSession.token != sessionId) {
            retValue = -5486;
        } else {
            if (null == pSession) {
                sessionLock.lock();
                try {
                    pSession = new ScrShareSession(pCallback, g.c(sessionId),
                            g.f(sessionId), (byte) 0, this);
                    session = pSession;
                } finally {
                    sessionLock.unlock();
                }
            }
            if (pCallback.getTimestamp() != pSession.key) {
                ScreenShareController pChannel = getChannel();
                if (null != pChannel) {
                    pChannel.startSession(sessionId);
                }
            }
        }

        pCallback = getCallback();
        if (null == pCallback) {
            return -5494;
        }

        byte[] sendBuf = new byte[256];
        ProtocolBuffer sendBuffer = new ProtocolBuffer(sendBuf, sendBuf.length, false);
        sendBuffer.writeShort((short) (0));
        sendBuffer.writeLong(pCallback.getTimestamp());
        sendBuffer.writeLong(sessionId);
        pCallback.fillBuffer(45240, sendBuffer.getPosition(), sendBuf);

        return retValue;
    }

    public int startCapture(Activity activity, int type, int width, int height, int keyFrame, int frameRate) {
        int retValue = -5494;
        ScreenShareController channel = getChannel();

        if (null != channel) {
            channel.startCapture(activity, type, width, height, keyFrame, frameRate);
            retValue = 0;
        }

        return retValue;
    }

    public int onActivityResult(int requestCode, Intent intent) {
        int retValue = -5494;
        ScreenShareController channel = getChannel();

        if (null != channel) {
            channel.onActivityResult(requestCode, intent);
            retValue = 0;
        }

        return retValue;
    }

    public int start() {
        int retValue = -5494;
        ScreenShareController channel = getChannel();

        if (null != channel) {
            channel.stopCapture();
            retValue = 0;
        }

        return retValue;
    }

    public int setOption(String option, String value) {
        int retValue = -5494;
        ScreenShareController channel = getChannel();

        if (null != channel) {
            channel.enqueuePending(option, value);
            retValue = 0;
        }

        return retValue;
    }

    public void sendFrame(byte[] frame, byte channelId, byte[] payload, int length, FrameHeader header) {
        byte[] tempBuffer;
        ProtocolBuffer buffer;
        CaptureSink callback = getCallback();
        long token;

        if (null == callback) {
            return;
        }

        tempBuffer = new byte[length + header.timestamp + 100];
        buffer = new ProtocolBuffer(tempBuffer, tempBuffer.length, false);
        token = g.a(callback.getTimestamp(),
                (byte) 3,
                (byte) 0);

        buffer.writeInt(callback.getState());
        buffer.writeLong(token);
        buffer.writeByte(header.frameType);
        buffer.writeBoolean(header.keyFrame);
        buffer.writeShort(header.codec);
        buffer.writeInt(header.length);
        if (header.keyFrame) {
            buffer.writeShort(header.sequence);
            buffer.writeShort(header.flags);
        }
        buffer.writeBytes(new byte[]{channelId}, 1);
        buffer.writeBytes(g.h(length), 4);
        if (length > 0) {
            buffer.writeBytes(payload, length);
        }
        buffer.writeBytes(frame, header.timestamp);
        callback.encodeFrame('\u0003',
                (short) 0, (short) 5002, tempBuffer,
                buffer.getPosition(), false);
    }

    public void sendControl(int param) {
        CaptureSink callback = getCallback();
        if (null == callback) {
            return;
        }

        byte[] sendBuf = new byte[4];
        ProtocolBuffer sendBuffer = new ProtocolBuffer(sendBuf, sendBuf.length, false);
        sendBuffer.writeBytes(g.h(param), 4);
        callback.fillBuffer(47009, sendBuffer.getPosition(), sendBuf);
    }

    public void sendCommand(int operation, String root) {
        CaptureSink callback = getCallback();
        if (null == callback) {
            return;
        }

        if (TextUtils.isEmpty(root)) {
            root = "/";
        }

        byte[] sendBuf = new byte[4 + root.getBytes().length + 12];
        ProtocolBuffer sendBuffer = new ProtocolBuffer(sendBuf, sendBuf.length, false);
        sendBuffer.writeBytes(g.h(operation), 4);
        sendBuffer.writeString(root, false);
        callback.fillBuffer(47010, sendBuffer.getPosition(), sendBuf);
    }
}
