package com.wh2007.media;

import com.bumptech.glide.q.g;
import com.wh2007.base.a.CameraReporter;
import com.wh2007.base.b.DataPool;
import com.wh2007.include.packet.FrameHeader;
import com.wh2007.include.packet.RawData;
import com.wh2007.media.audio.AudioEngine;
import com.wh2007.media.audio.AudioFrameHeader;
import com.wh2007.media.api.Encoder;
import com.wh2007.media.api.FrameDecoder;
import com.wh2007.media.api.FrameListener;
import com.wh2007.media.api.FrameSender;
import com.wh2007.media.api.StreamPipeline;
import com.wh2007.media.render.FrameQueue;
import com.wh2007.media.render.VideoPipeline;
import com.wh2007.open.handler.ProtocolBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 多媒体管理器
 */

public class MediaManager implements StreamPipeline, FrameDecoder, FrameSender {

    private volatile long localId = 0;
    private volatile boolean stopped = true;//是否停止
    private volatile boolean paused = false;//是否暂停
    private boolean firstReq = true;//是否第一次请求
    private AudioEngine engine = null;//音频引擎
    private VideoPipeline renderer = null;//视频渲染器

    private LinkedList<RawData> pendingFrames = new LinkedList<>();//待写入的队列
    private LinkedList<RawData> queuedFrames = new LinkedList<>();//接收到的队列
    private LinkedList<LinkedList<Long>> slotLists = new LinkedList<>();//存放槽位的
    private LinkedList<FrameListener> listeners = new LinkedList<>();//监听列表
    private HashMap<Long, MediaSession> sessions = new HashMap<>();//会话管理器
    private NotifyTask notifyTask = new NotifyTask();
    private Encoder callback = null;
    private ReentrantLock frameLock = new ReentrantLock(),
            queueLock = new ReentrantLock(),
            slotLock = new ReentrantLock(),
            callbackLock = new ReentrantLock(),
            rendererLock = new ReentrantLock(),
            engineLock = new ReentrantLock(),
            sessionLock = new ReentrantLock(),
            listenerLock = new ReentrantLock();

    public MediaManager() {

    }

    private Encoder getCallback() {
        callbackLock.lock();
        try {
            return callback;
        } finally {
            callbackLock.unlock();
        }
    }

    private void setCallback(Encoder callback) {
        callbackLock.lock();
        try {
            this.callback = callback;
        } finally {
            callbackLock.unlock();
        }
    }

    @Override
    public int attachEncoder(Encoder encoder) {
        if (encoder == null) {
            throw new NullPointerException("IMediaCallback can't be null !");
        }
        localId = g.a(encoder.getTimestamp(), (byte) 1, (byte) 0);
        stopped = false;
        paused = false;
        firstReq = true;
        setCallback(encoder);
        AudioEngine engine;
        engineLock.lock();
        try {
            engine = this.engine = new AudioEngine();
        } finally {
            engineLock.unlock();
        }
        engine.start(this);
        VideoPipeline renderer;
        rendererLock.lock();
        try {
            renderer = this.renderer = new VideoPipeline();
        } finally {
            rendererLock.unlock();
        }
        renderer.attachSink(this, paused);
        slotLock.lock();
        try {
            for (short i = 0; i < 4; ++i) {
                slotLists.add(new LinkedList<>());
            }
        } finally {
            slotLock.unlock();
        }
        return 0;
    }

    @Override
    public void start() {
        localId = 0;
        stopped = true;
        paused = false;
        firstReq = true;
        listenerLock.lock();
        try {
            listeners.clear();
        } finally {
            listenerLock.unlock();
        }
        frameLock.lock();
        try {
            pendingFrames.clear();
        } finally {
            frameLock.unlock();
        }
        queueLock.lock();
        try {
            queuedFrames.clear();
        } finally {
            queueLock.unlock();
        }
        slotLock.lock();
        try {
            slotLists.clear();
        } finally {
            slotLock.unlock();
        }
        sessionLock.lock();
        try {
            for (Iterator<Map.Entry<Long, MediaSession>> it = sessions.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Long, MediaSession> entry = it.next();
                if (entry == null) {
                    it.remove();
                    continue;
                }
                entry.getValue().stop();
            }
        } finally {
            sessionLock.unlock();
        }
        AudioEngine engine = null;
        engineLock.lock();
        try {
            engine = this.engine;
            this.engine = null;
        } finally {
            engineLock.unlock();
        }
        if (engine != null) {
            engine.release();
        }
        VideoPipeline renderer = null;
        rendererLock.lock();
        try {
            renderer = this.renderer;
            this.renderer = null;
        } finally {
            rendererLock.unlock();
        }
        if (renderer != null) {
            renderer.release();
        }
        Encoder callback = getCallback();
        if (callback != null) {
            callback.getTimestamp();
            ArrayList<Long> copies = new ArrayList<>();
            sessionLock.lock();
            try {
                for (Iterator<Map.Entry<Long, MediaSession>> it = sessions.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<Long, MediaSession> entry = it.next();
                    if (entry == null) {
                        it.remove();
                        continue;
                    }
                    copies.add(entry.getKey());
                }
                for (Long key : copies) {
                    removeSession(key);
                }
            } finally {
                sessionLock.unlock();
            }
        }
        setCallback(null);
    }

    @Override
    public int getState() {
        return (!paused ? 1 : 0);
    }

    @Override
    public int setTimeout(int state) {
        AudioEngine engine = getEngine();
        if (engine != null) {
            return engine.isMuted(state);
        }

        return 1;
    }

    @Override
    public int getDuration() {
        AudioEngine engine = getEngine();
        if (engine != null) {
            engine.stop();
        }

        return 0;
    }

    @Override
    public boolean isClosed() {
        return stopped;
    }

    AudioEngine getEngine() {
        engineLock.lock();
        try {
            return engine;
        } finally {
            engineLock.unlock();
        }
    }

    VideoPipeline getRenderer() {
        rendererLock.lock();
        try {
            return renderer;
        } finally {
            rendererLock.unlock();
        }
    }

    @Override
    public int setLevel(int playback) {
        VideoPipeline renderer = getRenderer();
        if (renderer != null) {
            renderer.setPaused(playback);
        }

        return -5536;
    }

    @Override
    public int getCount() {
        AudioEngine engine = getEngine();
        if (engine != null) {
            return engine.recreateStream();
        }

        return 0;
    }

    private void removePendingFrame(long timestamp) {
        frameLock.lock();
        try {
            if (pendingFrames.size() > 0) {
                for (Iterator<RawData> it = pendingFrames.iterator(); it.hasNext(); ) {
                    RawData data = it.next();
                    if (data == null) {
                        it.remove();
                        continue;
                    }
                    byte[] datas = new byte[8];
                    System.arraycopy(data.payload, 4, datas, 0, 8);
                    if (timestamp == g.b(datas)) {
                        it.remove();
                    }
                }
            }
        } finally {
            frameLock.unlock();
        }
    }

    @Override
    public int readFrame(long hash, int value) {
        sessionLock.lock();
        try {
            if (sessions.containsKey(hash)) {
                MediaSession session = sessions.get(hash);
                if (session instanceof AudioSession) {
                    ((AudioSession) session).setNodeId(value);
                }
            }
        } finally {
            sessionLock.unlock();
        }

        return 0;
    }

    @Override
    public int decodeInto(byte[] buffer, int length, AudioFrameHeader header, long hash) {
        final Encoder callback = getCallback();
        if (callback == null) {
            return -5494;
        }
        boolean matches = false;
        sessionLock.lock();
        try {
            matches = sessions.containsKey(hash);
        } finally {
            sessionLock.unlock();
        }
        if (matches) {
            byte[] payload = new byte[length + 64];
            ProtocolBuffer packet = new ProtocolBuffer(payload, payload.length, false);
            packet.writeInt(callback.getSize());
            packet.writeLong(hash);
            packet.writeByte(header.payloadType);
            packet.writeShort(header.seq);
            packet.writeInt(header.timestamp);
            packet.writeBytes(buffer, length);
            callback.encode('\u0001', (short) 0, (short) 3000, payload, packet.getPosition(), false);
        }

        return 0;
    }

    @Override
    public int process(int channel, int collector, byte[] data, int length, int type, int format, boolean yuv, int alpha) {
        final boolean paused = this.paused;
        final VideoPipeline renderer = getRenderer();
        if (renderer != null && !paused) {
            final byte[] payload = DataPool.getInstance().acquire("pool_key_data_draw_" + localId, data.length);
            System.arraycopy(data, 0, payload, 0, data.length);
            renderer.pushFrame(payload, length, alpha, type, format, yuv || firstReq);
            DataPool.getInstance().release("pool_key_camera_data_" + channel + collector, data);
            firstReq = false;
        } else {
            firstReq = paused;
            DataPool.getInstance().release("pool_key_camera_data_" + channel + collector, data);
        }

        return 0;
    }

    @Override
    public int readInto(int msgType, byte[] data, int length) {
        switch (msgType) {
            case 3000: {
                if (length > 3200) {
                    return 0;
                }
                dispatchPacket(data, length);
                break;
            }
            case 3001: {
                dispatchPacket(data, length);
                break;
            }
            case 3004: {
                final Encoder callback = getCallback();
                if (callback == null) {
                    return -5494;
                }
                final ProtocolBuffer packet = new ProtocolBuffer(data, length, true);
                final ArrayList<Long> hashes = new ArrayList<>();
                for (int N = packet.readVarint(), i = 0; i < N && packet.remaining() >= 8; ++i) {
                    hashes.add(packet.readLong());
                }
                final ArrayList<Byte> states = new ArrayList<>();
                for (int N = packet.readVarint(), i = 0; i < N && packet.remaining() >= 1; ++i) {
                    states.add(packet.readByte());
                }
                final ArrayList<String> secrets = new ArrayList<>();
                for (int N = packet.readVarint(), i = 0; i < N && packet.remaining() > 0; ++i) {
                    secrets.add(packet.readString(false));
                }
                final ArrayList<Long> reserved = new ArrayList<>();
                if (packet.remaining() > 0) {
                    for (int N = packet.readVarint(), i = 0; i < N && packet.remaining() >= 8; ++i) {
                        reserved.add(packet.readLong());
                    }
                }
                // remove own sessions that are not listed any more
                sessionLock.lock();
                try {
                    for (Iterator<Map.Entry<Long, MediaSession>> it = new HashMap<>(sessions).entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<Long, MediaSession> entry = it.next();
                        if (entry == null) {
                            it.remove();
                            continue;
                        }
                        final Long key = entry.getKey();
                        if (key == null) {
                            it.remove();
                            continue;
                        }
                        if (g.c(key) == callback.getTimestamp() && 1 == g.f(key)) {
                            boolean novel = false;
                            for (int i = 0; i < reserved.size(); ++i) {
                                if (key.equals(reserved.get(i))) {
                                    novel = true;
                                    break;
                                }
                            }
                            if (!novel) {
                                callback.getTimestamp();
                                removeSession(key);
                            }
                        }
                    }
                } finally {
                    sessionLock.unlock();
                }
                final int entries = Math.min(hashes.size(), states.size());
                for (int i = 0; i < entries; ++i) {
                    final byte state = states.get(i);
                    if ((state & 1) != 0) {
                        openSession(hashes.get(i), "");
                        byte[] payload = new byte[128];
                        ProtocolBuffer request = new ProtocolBuffer(payload, payload.length, false);
                        request.writeShort((short) 0);
                        request.writeLong(callback.getTimestamp());
                        request.writeLong(hashes.get(i));
                        callback.write(45217, request.getPosition(), payload);
                    }
                    if ((state & 2) != 0 && i < secrets.size()) {
                        final long timestamp = g.c(hashes.get(i));
                        final long hash = g.a(timestamp, (byte) 0, (byte) 1);
                        openSession(hash, secrets.get(i));
                        byte[] payload = new byte[256];
                        ProtocolBuffer request = new ProtocolBuffer(payload, payload.length, false);
                        request.writeShort((short) 0);
                        request.writeLong(timestamp);
                        request.writeLong(hash);
                        request.writeString(secrets.get(i), false);
                        callback.write(45235, request.getPosition(), payload);
                    }
                }
                return 0;
            }
            case 45000:
            case 45003: {
                final ProtocolBuffer packet = new ProtocolBuffer(data, length, true);
                final long timestamp = packet.readLong();
                final short version = packet.readShort();
                final short nodeId = packet.readShort();
                packet.readShort();
                if (45000 == msgType) {
                    if (5 != version) {
                        return -5536;
                    }
                    sessionLock.lock();
                    try {
                        for (Iterator<Map.Entry<Long, MediaSession>> it = sessions.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry<Long, MediaSession> entry = it.next();
                            if (entry == null) {
                                it.remove();
                                continue;
                            }
                            final MediaSession session = entry.getValue();
                            if (1 == session.mediaType && timestamp != session.sessionId && allocateSlot(session.hash) == nodeId) {
                                session.requestData(nodeId);
                            }
                        }
                    } finally {
                        sessionLock.unlock();
                    }
                } else {
                    final Encoder callback = getCallback();
                    if (callback == null) {
                        return -5494;
                    }
                    if (version == 0) {
                        sessionLock.lock();
                        try {
                            for (Iterator<Map.Entry<Long, MediaSession>> it = new HashMap<>(sessions).entrySet().iterator(); it.hasNext(); ) {
                                Map.Entry<Long, MediaSession> entry = it.next();
                                if (entry == null) {
                                    it.remove();
                                    continue;
                                }
                                final long hash = entry.getKey();
                                if (g.c(hash) == timestamp) {
                                    removeSession(hash);
                                }
                            }
                        } finally {
                            sessionLock.unlock();
                        }
                        VideoPipeline renderer = getRenderer();
                        if (renderer == null) {
                            return -5494;
                        }
                        final List<Long> matches = renderer.findKeysByGroup(timestamp);
                        for (Long key : matches) {
                            if (key != null && key != localId) {
                                renderer.removeDecoder(key);
                            }
                        }
                    }
                }
                break;
            }
            case 45204: {
                final ProtocolBuffer packet = new ProtocolBuffer(data, length, true);
                final long sourceId = packet.readLong();
                final long hash = packet.readLong();
                final Encoder callback = getCallback();
                if (callback == null) {
                    return -5494;
                }
                long timestamp = callback.getTimestamp();
                if (timestamp != g.c(hash)) {
                    CameraReporter.report("media", "on query video of user: " + g.c(hash));
                }
                VideoPipeline renderer = getRenderer();
                if (renderer != null && timestamp != g.c(hash)) {
                    CameraReporter.report("media", "try create decoder for : " + g.c(hash));
                    renderer.addDecoder(hash, callback.isIdr(g.c(hash)), callback.isReference(g.c(hash)));
                }
                if (g.c(hash) == timestamp && g.f(hash) == 1 && renderer != null) {
                    renderer.start();
                }
                int result;
                MediaSession session = null;
                sessionLock.lock();
                try {
                    if (!sessions.containsKey(hash)) {
                        session = new VideoSession(callback, g.c(hash), g.f(hash), (byte) g.e(hash), this);
                        sessions.put(hash, session);
                        result = 0;
                    } else {
                        session = sessions.get(hash);
                        result = session != null ? -5479 : 0;
                    }
                    if (session == null) {
                        return -5536;
                    }
                    session.onStateChanged(false);
                    if (sourceId != g.c(hash)) {
                        session.requestData(allocateSlot(hash));
                    }
                } finally {
                    sessionLock.unlock();
                }
                return result;
            }
            case 45207: {
                final ProtocolBuffer packet = new ProtocolBuffer(data, length, true);
                final long timestamp = packet.readLong();
                final long hash = packet.readLong();
                final boolean selfUser = timestamp == g.c(hash);
                if (!selfUser) {
                    CameraReporter.report("media", "on release video of user: " + g.c(hash));
                }
                sessionLock.lock();
                try {
                    removeSession(hash);
                } finally {
                    sessionLock.unlock();
                }
                VideoPipeline renderer = getRenderer();
                if (renderer == null) {
                    return -5494;
                }
                if (hash == localId) {
                    break;
                }
                renderer.removeDecoder(hash);
                if (!selfUser) {
                    CameraReporter.report("media", "try remove decode of user: " + g.c(hash));
                }
                break;
            }
            case 45209: {
                final ProtocolBuffer packet = new ProtocolBuffer(data, length, true);
                packet.readLong();
                final long hash = packet.readLong();
                sessionLock.lock();
                try {
                    return removeSession(hash);
                } finally {
                    sessionLock.unlock();
                }
            }
            case 45217:
            case 45218: {
                final ProtocolBuffer packet = new ProtocolBuffer(data, length, true);
                final long timestamp = packet.readLong();
                final long hash = packet.readLong();
                if (45217 == msgType) {
                    return openSession(hash, "");
                }
                closeSession(timestamp, hash);
                break;
            }
            case 45235:
            case 45236: {
                final ProtocolBuffer packet = new ProtocolBuffer(data, length, true);
                final long timestamp = packet.readLong();
                final long hash = packet.readLong();
                if (45235 == msgType) {
                    return openSession(hash, packet.readString(false));
                }
                return closeSession(timestamp, hash);
            }
            case 45261: {
                final ProtocolBuffer packet = new ProtocolBuffer(data, length, true);
                final long hash = packet.readLong();
                setRendererWindow(hash, packet.readInt(), packet.readInt());
                break;
            }
        }
        return 0;
    }

    @Override
    public int flush(long hash, int result) {
        List<FrameListener> copies;
        listenerLock.lock();
        try {
            copies = new LinkedList<>(listeners);
        } finally {
            listenerLock.unlock();
        }
        if (!copies.isEmpty()) {
            long timestamp = g.c(hash);
            NotifyTask task = notifyTask;
            task.lock.lock();
            try {
                task.timestamp = timestamp;
                task.param = result;
                task.listeners = (LinkedList<FrameListener>) copies;
                task.notified = true;
            } finally {
                task.lock.unlock();
            }
            g.a(notifyTask);
        }
        VideoPipeline renderer = getRenderer();
        if (renderer != null) {
            renderer.setRenderMode(hash, result);
        }
        return 0;
    }

    private int removeSession(long hash) {
        Encoder callback = getCallback();
        if (callback == null) {
            return -5494;
        }
        MediaSession session = sessions.remove(hash);
        if (session != null) {
            switch (session.mediaType) {
                default:
                    break;
                case 0:
                    session.close();
                    break;
                case 1:
                    boolean reserved = false;
                    slotLock.lock();
                    try {
                        try {
                            for (short i = 0; i < 4; ++i) {
                                List<Long> slots = slotLists.get(i);
                                for (Iterator<Long> it = slots.iterator(); it.hasNext(); ) {
                                    if (it.next() != hash) {
                                        continue;
                                    }
                                    slots.remove(hash);
                                    reserved = true;
                                    break;
                                }
                                if (reserved) {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } finally {
                        slotLock.unlock();
                    }
                    session.close();
                    if (g.c(hash) == callback.getTimestamp()) {
                        VideoPipeline renderer = getRenderer();
                        if (renderer != null) {
                            renderer.stop();
                        }
                    }
                    break;
            }
        }

        return 0;
    }

    @Override
    public int setMode(int type) {
        if (isClosed()) {
            return -4236;
        }
        paused = type != 1;

        return 0;
    }

    // returns the slot holding the hash, or adds it to the least loaded slot
    private short allocateSlot(final long hash) {
        short server = 0, load = 255;
        slotLock.lock();
        try {
            for (short i = 0; i < 4; ++i) {
                List<Long> slots = slotLists.get(i);
                for (Iterator<Long> it = slots.iterator(); it.hasNext(); ) {
                    if (it.next() != hash) {
                        continue;
                    }
                    return i;
                }
                if (load > slots.size()) {
                    load = (short) slots.size();
                    server = i;
                }
            }
            slotLists.get(server).add(hash);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            slotLock.unlock();
        }

        return server;
    }

    private int closeSession(long timestamp, long hash) {
        final long unique = g.a(g.c(hash), (byte) 0, (byte) 0);
        sessionLock.lock();
        try {
            if (!sessions.containsKey(unique)) {
                return 0;
            }
            MediaSession session = sessions.get(unique);
            if (session == null) {
                sessions.remove(unique);
                return -5494;
            }
            final byte field = (byte) g.e(hash);
            if (session.mediaType == 0) {
                session.state &= ~(1 << field);
            }
            if (session.state == 0) {
                removeSession(unique);
            }
            if (1 == g.e(hash)) {
                final long server = g.a(g.c(hash), (byte) 1, (byte) 15);
                if (sessions.containsKey(server)) {
                    removeSession(server);
                }
            }
        } finally {
            sessionLock.unlock();
        }

        return 0;
    }

    private int openSession(long hash, String identity) {
        final Encoder callback = getCallback();
        if (callback == null) {
            return -5494;
        }
        MediaSession session = null;
        final long unique = g.a(g.c(hash), g.f(hash), (byte) 0);
        sessionLock.lock();
        try {
            if (1 == g.e(hash)) {
                for (Iterator<Map.Entry<Long, MediaSession>> it = new HashMap<>(sessions).entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<Long, MediaSession> entry = it.next();
                    if (entry == null) {
                        it.remove();
                        continue;
                    }
                    MediaSession plugin = entry.getValue();
                    if (plugin == null) {
                        it.remove();
                        continue;
                    }
                    if (plugin.mediaType != 0 || g.e(plugin.hash) != 1) {
                        continue;
                    }
                    if (plugin.sessionId != g.c(hash)) {
                        final long timestamp = plugin.sessionId;
                        removeSession(plugin.hash);
                        continue;
                    }
                    final long server = g.a(g.c(hash), (byte) 1, (byte) 15);
                    if (sessions.containsKey(server)) {
                        removeSession(server);
                    }
                }
            }
            if (sessions.containsKey(unique)) {
                removePendingFrame(unique);
                session = sessions.get(unique);
                if (session != null) {
                    session.close();
                    session.start();
                }
            }
            if (session == null) {
                session = new AudioSession(callback, g.c(unique), g.f(unique), (byte) 0, this);
                session.start();
                sessions.put(unique, session);
            }
            final byte field = (byte) g.e(hash);
            if (session.mediaType == 0) {
                session.state |= 1 << field;
            }
        } finally {
            sessionLock.unlock();
        }

        return 0;
    }

    @Override
    public int setFlags(short flags) {
        VideoPipeline renderer = getRenderer();
        if (renderer != null) {
            renderer.markReady();
        }

        return -5536;
    }

    @Override
    public int setResolution(int overLoad, int underLoad) {
        AudioEngine engine = getEngine();
        if (engine != null) {
            return engine.setMute(overLoad, underLoad);
        }

        return -5536;
    }

    @Override
    public int setBitrate(int delay) {
        AudioEngine engine = getEngine();
        if (engine != null) {
            engine.setDelay(delay);
        }

        return 0;
    }

    public int setRendererWindow(long id, int width, int height) {
        VideoPipeline renderer = getRenderer();
        if (renderer != null) {
            renderer.applyRenderFlags(id, width, height);
            return 0;
        }

        return -5536;
    }

    @Override
    public FrameQueue openChannel(long id, byte flag) {
        VideoPipeline renderer = getRenderer();
        if (renderer != null) {
            return renderer.getAdapterBySource(id, flag);
        }

        return null;
    }

    @Override
    public long getTimestamp() {
        Encoder callback = getCallback();
        if (callback == null) {
            return 0;
        }
        return callback.getTimestamp();
    }

    @Override
    public void sendPacket(byte[] payload, int length, FrameHeader header, byte keyFrame, long hash) {
        final Encoder callback = getCallback();
        if (callback == null) {
            return;
        }
        byte[] buffer = new byte[length + 64];
        ProtocolBuffer packet = new ProtocolBuffer(buffer, buffer.length, false);
        packet.writeInt(callback.getSize());
        packet.writeLong(hash);
        packet.writeByte(header.frameType);
        packet.writeBoolean(header.keyFrame);
        packet.writeShort(header.codec);
        packet.writeInt(header.length);
        if (header.keyFrame) {
            packet.writeShort(header.sequence);
            packet.writeShort(header.flags);
        }
        packet.writeBytes(payload, length);
        callback.encodeWithInfo('\u0005', (short) 0, (short) 3001, buffer, packet.getPosition(), false, header);
    }

    @Override
    public void setListener(FrameListener listener) {
        if (listener == null) {
            return;
        }
        listenerLock.lock();
        try {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        } finally {
            listenerLock.unlock();
        }
    }

    private void dispatchPacket(byte[] data, int length) {
        final ProtocolBuffer packet = new ProtocolBuffer(data, length, true);
        packet.readInt();
        final long hash = packet.readLong();
        sessionLock.lock();
        try {
            if (sessions.containsKey(hash)) {
                MediaSession session = sessions.get(hash);
                if (session != null) {
                    session.processData(data, length);
                }
            }
        } finally {
            sessionLock.unlock();
        }
    }

    static class NotifyTask implements Runnable {
        ReentrantLock lock = new ReentrantLock();
        LinkedList<FrameListener> listeners;
        boolean notified = true;
        long timestamp;
        int param;

        @Override
        public void run() {
            lock.lock();
            try {
                if (!notified) {
                    return;
                }
                for (FrameListener listener : listeners) {
                    listener.onFrame(timestamp, param);
                }
                notified = false;
            } finally {
                lock.unlock();
            }
        }
    }
}
