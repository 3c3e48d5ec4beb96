/*
 * Create must succeed before GetData gives audio. It sizes the frame at rate / 50 * 2 bytes, which
 * is 640 at the default 16000. GetData returns -1 without a recorder, and returns 0 until a whole
 * frame is read and the caller's array can hold it. The synchronized methods share the node
 * queues, peaks and mute flags, so WriteData on one thread and GetData's mixing on another do not
 * interleave. No method reads the handle argument, so one shadow instance is one stream.
 */
package ms2;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Stand-in for the native library ms2 (not available), as a Robolectric shadow of
 * com.wh2007.media.stream.AudioStream, on the platform's AudioRecord and AudioTrack. It has no
 * codec and no echo canceller: a frame is 20 ms of 16-bit mono PCM at the stream's rate (16 kHz
 * when Create gets 0). GetData hands out each captured frame (silence while the microphone is
 * muted); WriteData queues a received frame for its node; each GetData call also mixes one queued
 * frame of every node into the AudioTrack, unless the speaker is muted. The levels are the peak
 * sample of the last frame captured or mixed per node.
 */
@Implements(className = "com.wh2007.media.stream.AudioStream", isInAndroidSdk = false)
public class ShadowAudioStream {
    private AudioRecord record;
    private AudioTrack track;
    private byte[] captured;
    private int capturedLength;
    private boolean inMute;
    private boolean outMute;
    private int localMax;
    private int nextNode = 1;
    private final Map<Integer, LinkedList<byte[]>> nodes = new HashMap<>();
    private final Map<Integer, Integer> nodeMax = new HashMap<>();

    @Implementation
    protected synchronized int Create(int sampleRate) {
        int rate = sampleRate > 0 ? sampleRate : 16000;
        captured = new byte[rate / 50 * 2];
        capturedLength = 0;
        try {
            int inSize = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), captured.length * 4);
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, inSize);
            record.startRecording();
            int outSize = Math.max(AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), captured.length * 4);
            track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, rate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, outSize, AudioTrack.MODE_STREAM);
            track.play();
            return 1;
        } catch (RuntimeException e) {
            e.printStackTrace();
            Destroy(1);
            return -1;
        }
    }

    @Implementation
    protected synchronized void Destroy(int handle) {
        if (record != null) {
            record.release();
            record = null;
        }
        if (track != null) {
            track.release();
            track = null;
        }
        nodes.clear();
        nodeMax.clear();
    }

    @Implementation
    protected synchronized int AddNode(int handle) {
        int node = nextNode++;
        nodes.put(node, new LinkedList<byte[]>());
        return node;
    }

    @Implementation
    protected synchronized void RemoveNode(int handle, int node) {
        nodes.remove(node);
        nodeMax.remove(node);
    }

    @Implementation
    protected synchronized void WriteData(int handle, int node, byte[] data, int length) {
        LinkedList<byte[]> queue = nodes.get(node);
        if (queue == null || data == null || length <= 0) {
            return;
        }
        byte[] frame = new byte[Math.min(length, data.length) & ~1];
        System.arraycopy(data, 0, frame, 0, frame.length);
        queue.add(frame);
    }

    @Implementation
    protected synchronized int GetData(int handle, byte[] data) {
        if (record == null) {
            return -1;
        }
        mix();
        int read = record.read(captured, capturedLength, captured.length - capturedLength,
                AudioRecord.READ_NON_BLOCKING);
        if (read > 0) {
            capturedLength += read;
        }
        if (capturedLength < captured.length || data.length < captured.length) {
            return 0;
        }
        capturedLength = 0;
        if (inMute) {
            java.util.Arrays.fill(captured, (byte) 0);
        }
        localMax = peak(captured, captured.length);
        System.arraycopy(captured, 0, data, 0, captured.length);
        return captured.length;
    }

    /**
     * Sums one queued frame of each node, with saturation, and plays it.
     */
    private void mix() {
        short[] sum = null;
        for (Map.Entry<Integer, LinkedList<byte[]>> node : nodes.entrySet()) {
            byte[] frame = node.getValue().poll();
            nodeMax.put(node.getKey(), frame == null ? 0 : peak(frame, frame.length));
            if (frame == null) {
                continue;
            }
            if (sum == null || sum.length < frame.length / 2) {
                short[] wider = new short[frame.length / 2];
                if (sum != null) {
                    System.arraycopy(sum, 0, wider, 0, sum.length);
                }
                sum = wider;
            }
            for (int i = 0; i < frame.length / 2; i++) {
                int v = sum[i] + (short) ((frame[2 * i] & 0xFF) | frame[2 * i + 1] << 8);
                sum[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
            }
        }
        if (sum != null && !outMute && track != null) {
            byte[] pcm = new byte[sum.length * 2];
            for (int i = 0; i < sum.length; i++) {
                pcm[2 * i] = (byte) sum[i];
                pcm[2 * i + 1] = (byte) (sum[i] >> 8);
            }
            track.write(pcm, 0, pcm.length, AudioTrack.WRITE_NON_BLOCKING);
        }
    }

    private static int peak(byte[] pcm, int length) {
        int max = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            max = Math.max(max, Math.abs((short) ((pcm[i] & 0xFF) | pcm[i + 1] << 8)));
        }
        return Math.min(max, Short.MAX_VALUE);
    }

    @Implementation
    protected synchronized int GetLocalMax(int handle) {
        return inMute ? 0 : localMax;
    }

    @Implementation
    protected synchronized int GetMax(int handle, int node) {
        Integer max = nodeMax.get(node);
        return max == null ? 0 : max;
    }

    @Implementation
    protected synchronized int SetVolumeInMute(int handle, boolean mute) {
        inMute = mute;
        return 0;
    }

    @Implementation
    protected synchronized int SetVolumeOutMute(int handle, boolean mute) {
        outMute = mute;
        return 0;
    }

    @Implementation
    protected int SetAECMDelay(int handle, int delay) {
        return 0;
    }
}
