/*
 * Links one audio session to a node in the manager's audio engine. start registers a node for this
 * session's key, processData strips each packet's header and queues the payload with its sequence
 * number on that node, and stop removes the node. The node id is shared between start, setNodeId
 * and processData under a lock.
 */
package com.wh2007.media;

import com.wh2007.media.audio.AudioEngine;
import com.wh2007.media.api.Encoder;
import com.wh2007.open.handler.ProtocolBuffer;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 音频类型的Session对象
 */
public class AudioSession extends MediaSession {
    /**
     * Stays -1 until start or setNodeId assigns a node.
     */
    private int nodeId = -1;
    private ReentrantLock lock = new ReentrantLock();

    AudioSession(Encoder callback, long sessionId, byte mediaType, byte mediaID, MediaManager manager) {
        super(callback, sessionId, mediaType, mediaID, manager);
    }

    @Override
    public void start() {
        // The session counts as local when its id equals the callback's timestamp value; the
        // engine then treats its key as the source of captured audio.
        boolean isLocal = sessionId == callback.getTimestamp();

        AudioEngine engine = manager.getEngine();
        if (null == engine) {
            return;
        }
        // addNode returns the existing id when this key is already registered, so calling start
        // again keeps the same node.
        int nodeId = engine.addNode(isLocal, hash);
        lock.lock();
        try {
            this.nodeId  = nodeId;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void stop() {
        boolean isLocal = sessionId == callback.getTimestamp();
        AudioEngine engine = manager.getEngine();
        if (null == engine) {
            return;
        }
        engine.removeNode(nodeId,isLocal,hash);
    }

    @Override
    public void close() {
        stop();
    }

    public void setNodeId(int nodeId) {
        lock.lock();
        try {
            this.nodeId = nodeId;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int processData(byte[] frame, int len) {

        int tmpNodeId;
        lock.lock();
        try {
            //作为临时标准使用，会取出session变化的情况中的当前值
            tmpNodeId = nodeId;
        } finally {
            lock.unlock();
        }

        AudioEngine engine = manager.getEngine();
        if (null == engine) {
            return -5494;
        }

        ProtocolBuffer buffer = new ProtocolBuffer(frame, len, true);
        // Header read here: int, long and byte, then the short sequence number and an int;
        // everything after that is audio payload.
        buffer.readInt();
        buffer.readLong();
        buffer.readByte();

        short seq = buffer.readShort();
        buffer.readInt();

        int off = buffer.getPosition();
        int flen = len - off;
        byte[] audio = new byte[flen];
        System.arraycopy(frame, off, audio, 0, flen);
        // The mask maps the signed short to 0..65535, e.g. -1 becomes 65535, so the engine's queue
        // orders packets by the unsigned sequence.
        int result = engine.writeFrame(audio, flen, tmpNodeId, this.hash, seq & 0x0000FFFF);

        return result;
    }
}
