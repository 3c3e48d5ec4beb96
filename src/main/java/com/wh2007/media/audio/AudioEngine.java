/*
 * Mixes remote audio and captures local audio through one AudioStream. Sessions register keys with
 * addNode and get node ids, and writeFrame queues each node's packets in sequence order. A capture
 * loop launched by start drains those queues into the stream, reports per-node levels and forwards
 * captured audio with the local key to the FrameDecoder sink. Separate locks guard the sink, the
 * queues, mute and local state, the node map and the stream, and the loop copies the node map
 * before using it. An output device change runs stop and then recreateStream, which re-adds every
 * node and reports the new ids to the sink.
 */
package com.wh2007.media.audio;

import android.media.AudioDeviceInfo;

import com.bumptech.glide.q.g;
import com.wh2007.base.pool.ThreadPool;
import com.wh2007.media.api.FrameDecoder;
import com.wh2007.media.stream.AudioStream;
import com.wh2007.open.handler.AudioDeviceCallbacks;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class AudioEngine implements AudioDeviceCallbacks.AudioDeviceListener {
    /**
     * Receives captured frames, level reports and remapped node ids; null before start and after
     * release.
     */
    private volatile FrameDecoder sink = null;

    /**
     * Set by addNode and cleared by removeNode for the local key; captured audio is forwarded only
     * while this is true and the mic is not muted.
     */
    private volatile boolean hasLocalNode = false;
    private volatile boolean micMuted = false;
    private volatile boolean speakerMuted = false;

    /**
     * -1 whenever no stream exists; each stream call checks both stream and this id under
     * streamLock.
     */
    private int streamId = -1;
    private AudioStream stream = null;

    private CaptureTask captureTask = null;
    /**
     * Reorder queue per engine node id, guarded by queueLock.
     */
    private HashMap<Integer, LinkedList<Packet>> packetQueues = new HashMap();
    /**
     * Release state per node, touched only by drainQueues on the capture thread, so no lock guards
     * it.
     */
    private HashMap<Integer, QueueState> queueStates = new HashMap();

    /**
     * Last level sent to the sink per node, so an unchanged level is not sent again; used only on
     * the capture thread.
     */
    private HashMap<Integer, Integer> lastLevels = new HashMap();
    /**
     * Maps a session key to its engine node id; -1 is stored when the node was added while no
     * stream existed.
     */
    private HashMap<Long, Integer> nodeIds = new HashMap();
    /**
     * Copies of nodeIds taken under nodeLock so the capture loop can iterate and call the stream
     * without holding that lock.
     */
    private HashMap<Long, Integer> levelSnapshot = new HashMap();
    private HashMap<Long, Integer> nodeSnapshot = new HashMap();

    /**
     * AEC delay kept across stream recreation; setDelay keeps it within 30..100.
     */
    private int aecDelay = 60;

    /**
     * Key of the local node, 0 when there is none; reportVolumes uses GetLocalMax for this key,
     * and the capture loop passes it with each frame.
     */
    private long localUserKey = 0L;
    private ReentrantLock sinkLock = new ReentrantLock();
    private ReentrantLock queueLock = new ReentrantLock();
    private ReentrantLock stateLock = new ReentrantLock();
    private ReentrantLock nodeLock = new ReentrantLock();
    private ReentrantLock streamLock = new ReentrantLock();
    private long lastReportTime = 0L;

    /**
     * Creates the stream if it is absent, applies the AEC delay and launches a capture loop.
     * Returns -5536 when the stream cannot be created; an exception after that point is printed
     * and 0 is returned.
     */
    public int start(FrameDecoder decoder) {
        if (null == decoder) {
            throw new NullPointerException("IAudioCaptureSink can't be null !");
        }

        if (g.c()) {
            AudioDeviceCallbacks.addOnAudioDeviceChangeListener(this);
        }

        sink = decoder;
        try {
            streamLock.lock();
            try {
                if (stream == null) {
                    stream = new AudioStream();
                }
                streamId = stream.Create(0);
                if (-1 == streamId) {
                    return -5536;
                }

                stream.SetAECMDelay(streamId, aecDelay);
            } finally {
                streamLock.unlock();
            }

            this.captureTask = new CaptureTask();
            ThreadPool.execute(captureTask);
            return 0;
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        return 0;
    }

    /**
     * Runs on the thread pool. Each pass gives the stream at most one queued packet per node,
     * reports levels, then reads captured audio and forwards it to the sink. Every pass that does
     * not throw sleeps 10 ms.
     */
    class CaptureTask implements Runnable {
        AudioFrameHeader frame = new AudioFrameHeader();
        short seq = 0;
        int timestamp = 0;
        long idleTime = 0L;

        /**
         * Cleared by release; the loop exits after its current pass.
         */
        volatile boolean running = true;

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            byte[] data = new byte[1600];

            while (running) {
                try {
                    drainQueues();
                    reportVolumes();
                    streamLock.lock();

                    int bytes;
                    try {
                        bytes = null != stream ? stream.GetData(streamId, data) : 0;
                    } finally {
                        streamLock.unlock();
                    }

                    if (bytes <= 0) {
                        idleTime += 10L;
                        Thread.sleep(10L);
                        continue;
                    }

                    FrameDecoder ad = getSink();
                    boolean send;
                    stateLock.lock();

                    try {
                        // Audio goes out only when there is a registered local node, an unmuted
                        // mic and a sink; otherwise the data just read is discarded.
                        send = hasLocalNode && !micMuted && null != ad;
                    } finally {
                        stateLock.unlock();
                    }

                    if (!send) {
                        idleTime += 10L;
                        Thread.sleep(10L);
                        continue;
                    }

                    if (bytes <= 1600) {
                        // The frame timestamp advances by 50 for each forwarded frame, whatever
                        // the number of bytes read.
                        timestamp += 50;
                        frame.seq = seq;
                        frame.payloadType = -53;
                        frame.timestamp = timestamp;
                        ad.decodeInto(data, bytes, frame, AudioEngine.this.localUserKey);
                        // Post-increment: 30000 is followed by 30001, then the check sees 30001
                        // and restarts at 0, so sequence numbers run 0..30001.
                        if (seq++ > 30000) {
                            seq = 0;
                        }
                    }

                    idleTime += 10L;
                    Thread.sleep(10L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Moves at most one packet per node per call from its reorder queue into the stream. A head
     * packet whose sequence follows the last released one, or a node's first packet, goes out at
     * once. Otherwise the node waits until 200 ms pass or writeFrame marks the head urgent.
     * Example: last 10, head 12, so the node waits; if 11 arrives it sorts to the head but is
     * still held until the 200 ms expire, and then 12 follows on the next pass.
     */
    private void drainQueues() {
        streamLock.lock();

        try {
            if (null == stream || -1 == streamId) {
                return;
            }
        } finally {
            streamLock.unlock();
        }

        long ms = System.currentTimeMillis();

        nodeLock.lock();

        try {
            // The snapshot lets the stream writes below run without holding nodeLock.
            nodeSnapshot.clear();
            nodeSnapshot.putAll(nodeIds);
        } finally {
            nodeLock.unlock();
        }

        Iterator<Map.Entry<Long, Integer>> iterator = nodeSnapshot.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Long, Integer> entry = iterator.next();
            if (null == entry || null == entry.getKey() || null == entry.getValue()) {
                iterator.remove();
            } else {
                int nodeId = entry.getValue();
                QueueState qs = queueStates.get(nodeId);
                if (null == qs) {
                    qs = new QueueState();
                    queueStates.put(nodeId, qs);
                }

                boolean ready = false;
                Packet pkt = null;
                queueLock.lock();

                try {
                    LinkedList<Packet> queue = packetQueues.get(nodeId);
                    // continue inside the try still runs the finally, so queueLock is released.
                    if (null == queue || queue.isEmpty()) {
                        continue;
                    }

                    // 序号不连续时等待，超过200ms或队首被标记后放行
                    pkt = queue.get(0);
                    if (!qs.waiting) {
                        if (-1 == qs.lastSeq || pkt.timestamp - 1 == qs.lastSeq) {
                            qs.waiting = false;
                            qs.lastTime = ms;
                            ready = true;
                        } else {
                            qs.waiting = true;
                            qs.lastTime = ms;
                        }
                    } else if (ms - qs.lastTime > 200L) {
                        qs.waiting = false;
                        qs.lastTime = ms;
                        ready = true;
                    } else if (1 == pkt.urgent) {
                        qs.waiting = false;
                        qs.lastTime = ms;
                        ready = true;
                    }

                    if (ready) {
                        pkt = queue.removeFirst();
                        qs.lastSeq = pkt.timestamp;
                    }
                } finally {
                    queueLock.unlock();
                }

                if (ready) {
                    streamLock.lock();

                    try {
                        if (null == stream) {
                            // A stream destroyed in the meantime ends the whole pass, and the
                            // remaining nodes wait for the next call.
                            return;
                        }

                        stream.WriteData(streamId, nodeId, pkt.data, pkt.length);
                    } finally {
                        streamLock.unlock();
                    }
                }
            }
        }
    }

    /**
     * At most once every 50 ms, reads each node's peak level and sends it to the sink only if it
     * is positive and differs from the last value sent for that node. Remote keys use GetMax, the
     * local key uses GetLocalMax, and a muted mic gives 0. Zero levels are neither sent nor
     * stored.
     */
    private void reportVolumes() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - this.lastReportTime < 50L) {
            return;
        }
        this.lastReportTime = currentTime;
        this.nodeLock.lock();
        try {
            this.levelSnapshot.clear();
            this.levelSnapshot.putAll(this.nodeIds);
        } finally {
            this.nodeLock.unlock();
        }
        Iterator<Map.Entry<Long, Integer>> it = this.levelSnapshot.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Integer> entry = it.next();
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                it.remove();
            } else {
                int level;
                long key = entry.getKey().longValue();
                int nodeId = entry.getValue().intValue();
                boolean mute;
                this.stateLock.lock();
                try {
                    mute = this.micMuted;
                } finally {
                    this.stateLock.unlock();
                }
                this.streamLock.lock();
                try {
                    if (this.stream == null) {
                        level = 0;
                    } else if (key != this.localUserKey) {
                        level = this.stream.GetMax(this.streamId, nodeId);
                    } else if (mute) {
                        level = 0;
                    } else {
                        level = this.stream.GetLocalMax(this.streamId);
                    }
                } finally {
                    this.streamLock.unlock();
                }
                if (level > 0) {
                    if (!this.lastLevels.containsKey(Integer.valueOf(nodeId))) {
                        this.lastLevels.put(Integer.valueOf(nodeId), Integer.valueOf(level));
                    } else if (this.lastLevels.get(Integer.valueOf(nodeId)) == null) {
                        this.lastLevels.put(Integer.valueOf(nodeId), Integer.valueOf(level));
                    } else if (this.lastLevels.get(Integer.valueOf(nodeId)).intValue() == level) {
                        continue;
                    } else {
                        this.lastLevels.put(Integer.valueOf(nodeId), Integer.valueOf(level));
                    }
                    FrameDecoder ad = getSink();
                    if (ad != null) {
                        ad.flush(g.a(g.c(key), (byte) 1, (byte) 0), level);
                    }
                }
            }
        }
    }

    /**
     * Callers keep using the returned reference even if release clears the field afterwards.
     */
    private FrameDecoder getSink() {
        this.sinkLock.lock();
        try {
            FrameDecoder ad = this.sink;
            return ad;
        } finally {
            this.sinkLock.unlock();
        }
    }

    /**
     * Replaces the stream with a fresh one and re-adds every registered key, so each key gets a
     * new node id, including keys stored with -1. It then reapplies the AEC delay and both mute
     * flags, and tells the sink each key's new id through readFrame. Returns -5536 if creation
     * fails, leaving nodeIds unchanged, or if there is no sink, after the ids are already
     * remapped. streamLock is held outside nodeLock and stateLock.
     */
    public int recreateStream() {
        HashMap<Long, Integer> recreateNodes = new HashMap();
        this.streamLock.lock();
        try {
            if (this.stream != null) {
                if (this.streamId != -1) {
                    this.stream.Destroy(this.streamId);
                }
                this.stream = null;
            }
            this.streamId = -1;
            this.stream = new AudioStream();
            this.streamId = this.stream.Create(0);
            if (this.streamId == -1) {
                return -5536;
            }
            this.stream.SetAECMDelay(this.streamId, this.aecDelay);
            this.nodeLock.lock();
            try {
                // The copy is needed because nodeIds is cleared and refilled during the loop.
                Map<Long, Integer> tmpNodes = new HashMap(this.nodeIds);
                this.nodeIds.clear();
                Iterator<Map.Entry<Long, Integer>> iterator = tmpNodes.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Long, Integer> entry = iterator.next();
                    if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                        iterator.remove();
                    } else {
                        Long lk = entry.getKey();
                        int nodeId = this.stream.AddNode(this.streamId);
                        this.nodeIds.put(lk, nodeId);
                        recreateNodes.put(lk, nodeId);
                    }
                }
            } finally {
                this.nodeLock.unlock();
            }
            this.stateLock.lock();
            try {
                this.stream.SetVolumeInMute(this.streamId, this.micMuted);
                this.stream.SetVolumeOutMute(this.streamId, this.speakerMuted);
            } finally {
                this.stateLock.unlock();
            }
        } finally {
            this.streamLock.unlock();
        }

        // The sink is notified after streamLock is released, so its callbacks run without engine
        // locks held.
        FrameDecoder ad = getSink();
        if (ad == null) {
            return -5536;
        }
        Iterator<Map.Entry<Long, Integer>> iterator = recreateNodes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Integer> entry = iterator.next();
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                iterator.remove();
            } else {
                ad.readFrame(entry.getKey().longValue(), entry.getValue().intValue());
            }
        }
        return 0;
    }

    /**
     * Full teardown: stops the capture loop, drops the sink, destroys the stream and clears the
     * node and queue maps and the local key. Afterwards writeFrame returns -5536 until start
     * creates a stream again.
     */
    public void release() {
        if (g.c()) {
            AudioDeviceCallbacks.removeOnAudioDeviceChangeListener(this);
        }
        if (this.captureTask != null) {
            this.captureTask.running = false;
        }
        this.captureTask = null;
        this.sinkLock.lock();
        try {
            this.sink = null;
        } finally {
            this.sinkLock.unlock();
        }
        this.streamLock.lock();
        try {
            if (this.stream != null) {
                if (this.streamId != -1) {
                    this.stream.Destroy(this.streamId);
                }
                this.stream = null;
            }
            this.streamId = -1;
        } finally {
            this.streamLock.unlock();
        }
        this.nodeLock.lock();
        try {
            this.nodeIds.clear();
        } finally {
            this.nodeLock.unlock();
        }
        this.queueLock.lock();
        try {
            this.packetQueues.clear();
        } finally {
            this.queueLock.unlock();
        }
        this.localUserKey = 0;
    }

    /**
     * Destroys only the stream and the pending packets; registered keys, the sink and the capture
     * loop remain, so recreateStream can rebuild from nodeIds. Until then the loop reads nothing
     * and writeFrame returns -5536.
     */
    public int stop() {
        this.streamLock.lock();
        try {
            if (this.stream != null) {
                if (this.streamId != -1) {
                    this.stream.Destroy(this.streamId);
                }
                this.stream = null;
            }
            this.streamId = -1;
        } finally {
            this.streamLock.unlock();
        }
        this.queueLock.lock();
        try {
            this.packetQueues.clear();
        } finally {
            this.queueLock.unlock();
        }
        return 0;
    }

    /**
     * Returns the existing id for a known key; a key stored with -1 counts as unknown and is tried
     * again. With no stream the key is still recorded, with -1, and -1 is returned; recreateStream
     * later gives such keys real ids.
     */
    public int addNode(boolean local, long key) {
        int nodeId = -1;
        this.nodeLock.lock();
        try {
            Integer id = this.nodeIds.get(key);
            if (id != null) {
                nodeId = id.intValue();
            }
        } finally {
            this.nodeLock.unlock();
        }
        if (nodeId != -1) {
            return nodeId;
        }
        // Marking the local key here lets the capture loop start forwarding mic audio.
        if (local) {
            this.stateLock.lock();
            try {
                this.localUserKey = key;
                this.hasLocalNode = true;
            } finally {
                this.stateLock.unlock();
            }
        }
        this.streamLock.lock();
        try {
            if (!(this.stream == null || this.streamId == -1)) {
                nodeId = this.stream.AddNode(this.streamId);
            }
        } finally {
            this.streamLock.unlock();
        }
        this.nodeLock.lock();
        try {
            this.nodeIds.put(key, Integer.valueOf(nodeId));
        } finally {
            this.nodeLock.unlock();
        }
        return nodeId;
    }

    /**
     * Out-of-range values fall back to 60: 120 becomes 60, while 45 is kept. The value is stored
     * even with no stream and applied when a stream is created.
     */
    public void setDelay(int delay) {
        if (delay < 30 || delay > 100) {
            delay = 60;
        }
        this.streamLock.lock();
        try {
            this.aecDelay = delay;
            if (!(this.stream == null || -1 == this.streamId)) {
                this.stream.SetAECMDelay(this.streamId, this.aecDelay);
            }
        } finally {
            this.streamLock.unlock();
        }
    }

    /**
     * Clears the local state first when the node is local, then removes the node from the stream,
     * the key from nodeIds and the node's pending packets.
     */
    public void removeNode(int nodeId, boolean local, long key) {
        if (local) {
            this.stateLock.lock();
            try {
                this.localUserKey = 0;
                this.hasLocalNode = false;
            } finally {
                this.stateLock.unlock();
            }
        }
        this.streamLock.lock();
        try {
            if (!(this.stream == null || this.streamId == -1)) {
                this.stream.RemoveNode(this.streamId, nodeId);
            }
        } finally {
            this.streamLock.unlock();
        }
        this.nodeLock.lock();
        try {
            this.nodeIds.remove(Long.valueOf(key));
        } finally {
            this.nodeLock.unlock();
        }
        this.queueLock.lock();
        try {
            this.packetQueues.remove(Integer.valueOf(nodeId));
        } finally {
            this.queueLock.unlock();
        }
    }

    @Override
    public void onDevicesAdded(AudioDeviceInfo[] addedDevices) {
    }

    @Override
    public void onDevicesRemoved(AudioDeviceInfo[] removedDevices) {
    }

    @Override
    public void onInputChanged(boolean forcely) {
    }

    /**
     * stop discards packets queued under the old node ids before recreateStream assigns new ones.
     */
    @Override
    public void onOutputChanged(boolean nick) {
        stop();
        recreateStream();
    }

    /**
     * Queues one packet for drainQueues, ordered by seq. Returns -5536 with no stream; when the
     * key has no valid node id the frame is dropped but 0 is still returned. The queue is chosen
     * by the nodeId argument, and the frame array is stored by reference.
     */
    public int writeFrame(byte[] frame, int len, int nodeId, long key, int seq) {
        this.streamLock.lock();
        try {
            if (this.stream == null) {
                return -5536;
            }
            if (this.streamId == -1) {
                return -5536;
            }
        } finally {
            this.streamLock.unlock();
        }

        boolean hasNode = false;

        this.nodeLock.lock();

        try {
            if (this.nodeIds.containsKey(key)) {
                Integer nid = this.nodeIds.get(key);
                if (nid != null && -1 != nid) {
                    hasNode = true;
                }
            }
        } finally {
            this.nodeLock.unlock();
        }

        if (hasNode) {
            AudioEngine.Packet pkt = new Packet(frame, seq, len);

            this.queueLock.lock();
            try {
                LinkedList<Packet> queue = packetQueues.get(nodeId);
                if (null == queue) {
                    queue = new LinkedList<>();
                    queue.add(pkt);
                    packetQueues.put(nodeId, queue);
                } else {
                    // With 20 or more queued packets the new one is still added, and the head is
                    // marked urgent so the next drain pass releases it even while the node is
                    // waiting on a gap.
                    if (queue.size() >= 20) {
                        insertByTimestamp(pkt, queue);
                        queue.get(0).urgent = 1;
                    } else {
                        insertByTimestamp(pkt, queue);
                    }
                }
            } finally {
                this.queueLock.unlock();
            }
        }
        return 0;
    }

    /**
     * Type 3 sets input muting (micMuted) and type 4 output muting (speakerMuted); other types do
     * nothing and return 0. Flag 0 mutes, while 1 or any other value unmutes. Returns -4235 when
     * there is no stream, and the stored flag stays unchanged.
     */
    public int setMute(int type, int flag) {
        if (3 == type) {
            this.stateLock.lock();
            boolean b;
            if (flag == 1) {
                b = false;
            } else if (flag == 0) {
                b = true;
            } else {
                b = false;
            }
            this.stateLock.unlock();
            this.streamLock.lock();
            try {
                if (this.stream == null) {
                    return -4235;
                }
                this.stream.SetVolumeInMute(this.streamId, b);
            } finally {
                this.streamLock.unlock();
            }
            this.stateLock.lock();
            try {
                this.micMuted = b;
            } finally {
                this.stateLock.unlock();
            }
            return 0;
        } else if (4 != type) {
            return 0;
        } else {
            this.stateLock.lock();
            boolean b;
            if (flag == 1) {
                b = false;
            } else if (flag == 0) {
                b = true;
            } else {
                b = false;
            }
            this.stateLock.unlock();
            this.streamLock.lock();
            try {
                if (this.stream == null) {
                    return -4235;
                }
                this.stream.SetVolumeOutMute(this.streamId, b);
            } finally {
                this.streamLock.unlock();
            }
            this.stateLock.lock();
            try {
                this.speakerMuted = b;
            } finally {
                this.stateLock.unlock();
            }
            return 0;
        }
    }

    /**
     * Follows setMute's flag convention, 1 when not muted and 0 when muted; it also returns 0 with
     * no stream or for types other than 3 and 4.
     */
    public int isMuted(int type) {
        AudioStream current;
        this.streamLock.lock();
        try {
            current = this.stream;
        } finally {
            this.streamLock.unlock();
        }
        if (current == null) {
            return 0;
        }
        if (3 == type) {
            this.stateLock.lock();
            try {
                int b = this.micMuted ? 1 : 0;
                return b ^ 1;
            } finally {
                this.stateLock.unlock();
            }
        } else if (4 != type) {
            return 0;
        } else {
            this.stateLock.lock();
            try {
                return (this.speakerMuted ? 1 : 0) ^ 1;
            } finally {
                this.stateLock.unlock();
            }
        }
    }

    /**
     * Scans from the tail for the last packet with a smaller timestamp and inserts right after it.
     * Example: [3,5,8] plus 6 gives [3,5,6,8], plus 1 gives [1,3,5,8], and a second 5 lands before
     * the existing 5.
     */
    private static void insertByTimestamp(Packet audio, LinkedList<Packet> queue) {
        int size;
        if (null == queue) {
            return;
        }

        if (queue.isEmpty()) {
            queue.add(audio);
            return;
        }

        int index = 0;
        for (size = queue.size() - 1; size >= 0; size--) {
            Packet tmp = queue.get(size);

            if (audio.timestamp > tmp.timestamp) {
                index = size + 1;
                break;
            }
        }

        size = queue.size();
        if (index >= size) {
            queue.add(audio);
        } else {
            queue.add(index, audio);
        }
    }

    /**
     * lastSeq is the last released sequence (-1 for none), lastTime is when waiting began or the
     * last release happened, and waiting tells whether a gap is being held.
     */
    static class QueueState {
        int lastSeq;
        long lastTime;
        boolean waiting;

        private QueueState() {
            this.lastSeq = -1;
            this.lastTime = 0L;
            this.waiting = false;
        }
    }

    /**
     * timestamp holds the sequence number passed to writeFrame; urgent set to 1 lets drainQueues
     * release the packet without waiting.
     */
    static class Packet {
        byte[] data;
        int length;
        int timestamp;
        int urgent = 0;

        Packet(byte[] data, int ts, int len) {
            this.data = data;
            this.timestamp = ts;
            this.length = len;
        }
    }
}
