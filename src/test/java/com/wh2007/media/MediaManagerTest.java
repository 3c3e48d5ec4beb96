/*
 * Joins two MediaManager instances by hand: each gets a Link as its encoder, and a test takes what
 * Alice's engine sent through her Link and feeds it to Bob's readInto. Control messages 45204 and
 * 45217, each carrying two longs, open a camera or microphone channel on both sides before any
 * media packet is passed across. Video is checked by the bytes that come out of Bob's frame queue.
 * Audio is checked by what Robolectric's shadow AudioTrack reports as played, while the shadow
 * AudioRecord supplies a fixed waveform.
 */
package com.wh2007.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.q.g;
import com.wh2007.include.packet.FrameHeader;
import com.wh2007.include.packet.MediaFrame;
import com.wh2007.media.api.Encoder;
import com.wh2007.media.render.FrameQueue;
import com.wh2007.open.handler.ProtocolBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Two media engines joined by hand, without the network: what one sends is fed to the other.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaManagerTest {
    private final MediaManager alice = new MediaManager();
    private final MediaManager bob = new MediaManager();
    /**
     * Alice's link reports id 7, the user in the open messages; Bob's links are made with 9.
     */
    private final Link aliceLink = new Link(7);

    @After
    public void stop() {
        // Calls start() on both engines, which the camera test describes as the engine's reset,
        // and removes the shadow microphone source so it does not leak into later tests.
        alice.start();
        bob.start();
        ShadowAudioRecord.clearSource();
    }

    /** The queue's next frame, waited for up to 5 s. */
    public static MediaFrame awaitFrame(FrameQueue queue) throws InterruptedException {
        MediaFrame frame = null;
        // Polls every 10 ms for up to 5 seconds under the reader name "test"; the first frame
        // found ends the loop.
        for (long end = System.currentTimeMillis() + 5000; frame == null && System.currentTimeMillis() < end; ) {
            frame = queue.getFrame("test");
            Thread.sleep(10);
        }
        assertNotNull(frame);
        return frame;
    }

    @Test
    public void cameraFrameComesOutOfTheOtherSidesQueue() throws Exception {
        alice.attachEncoder(aliceLink);
        bob.attachEncoder(new Link(9));
        byte[] open = twoLongs(7, g.a(7, (byte) 1, (byte) 0));
        alice.readInto(45204, open, open.length); // own camera opened: the encoder starts
        bob.readInto(45204, open, open.length);   // bob watches alice's camera
        // 64 × 48 × 3 / 2 = 4608 bytes. The pattern i % 64 + i / 640 makes the bytes differ along
        // and across rows, so a shifted or cut copy fails the comparison.
        byte[] picture = new byte[64 * 48 * 3 / 2];
        for (int i = 0; i < picture.length; i++) {
            picture[i] = (byte) (i % 64 + i / 640);
        }

        alice.process(0, 0, picture.clone(), picture.length, 64, 48, true, 15);
        // The first 3001 packet Alice's engine sent is passed whole to Bob.
        byte[] packet = aliceLink.await(3001);
        bob.readInto(3001, packet, packet.length);

        FrameQueue queue = bob.openChannel(7, (byte) 0);
        MediaFrame frame = awaitFrame(queue);
        // The frame header carries the picture's width 64 in sequence and its height 48 in flags.
        assertEquals(64, frame.header.sequence);
        assertEquals(48, frame.header.flags);
        assertEquals(picture.length, frame.size);
        assertArrayEquals(picture, Arrays.copyOf(frame.data, frame.size));

        // the room left (the engine's reset) and joined again: bob may watch alice's camera again
        bob.start();
        bob.attachEncoder(new Link(9));
        // After the reset and a fresh encoder, opening Alice's camera again must return 0.
        assertEquals(0, bob.readInto(45204, open, open.length));
    }

    @Test
    public void microphoneFramesReachTheOtherSpeakerUntilMuted() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Fills 2-byte samples whose second byte is 0x10 where i is a multiple of 8 and
                // -0x10 otherwise. From offset 0 that gives one positive and three negative
                // samples in each 8 bytes.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = 0;
                    data[i + 1] = (byte) (i % 8 == 0 ? 0x10 : -0x10);
                }
                return size;
            }
        });
        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        // The listener writes to played and the test reads it, so both hold its lock.
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            alice.attachEncoder(aliceLink);
            bob.attachEncoder(new Link(9));
            byte[] open = twoLongs(7, g.a(7, (byte) 0, (byte) 0));
            alice.readInto(45217, open, open.length); // alice's microphone opened
            bob.readInto(45217, open, open.length);   // bob hears alice

            byte[] packet = aliceLink.await(3000);
            bob.readInto(3000, packet, packet.length);
            // The packet's bytes from offset 19 onward are taken as the sound, and the first
            // played bytes must equal them.
            byte[] sound = Arrays.copyOfRange(packet, 19, packet.length);
            for (long end = System.currentTimeMillis() + 5000; played.size() == 0 && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
            }
            synchronized (played) {
                assertArrayEquals(sound, Arrays.copyOf(played.toByteArray(), sound.length));
            }

            // Both calls must return 0. After the 100 ms pause, packets already on their way are
            // cleared, and no 3000 packet may follow in the next 300 ms.
            assertEquals(0, alice.setResolution(3, 0));
            assertEquals(0, alice.setTimeout(3));
            Thread.sleep(100);
            aliceLink.clear();
            Thread.sleep(300);
            assertTrue(aliceLink.count(3000) == 0);
        } finally {
            // The listener is removed even when an assertion fails, so later tests' tracks do not
            // write into this stream.
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }
    }

    private static byte[] twoLongs(long first, long second) {
        // Sixteen bytes: two longs in ProtocolBuffer's write order, with no length prefix.
        byte[] data = new byte[16];
        ProtocolBuffer pb = new ProtocolBuffer(data, data.length, false);
        pb.writeLong(first);
        pb.writeLong(second);
        return data;
    }

    /**
     * The network side of one client: keeps what the engine sends, by message type.
     */
    static class Link implements Encoder {
        /**
         * Returned by getTimestamp: 7 for Alice's link, 9 for Bob's.
         */
        private final long userId;
        /**
         * Each entry is a type (as int) and a copy of the bytes, and access goes through its lock
         * because the engine's threads and the test both touch it.
         */
        private final List<Object[]> sent = new ArrayList<>();

        Link(long userId) {
            this.userId = userId;
        }

        @Override
        public int encode(char id, short attr, short type, byte[] in, int len, boolean ignoreDuplication) {
            synchronized (sent) {
                sent.add(new Object[]{(int) type, Arrays.copyOf(in, len)});
            }
            return 0;
        }

        @Override
        public int encodeWithInfo(char id, short attr, short type, byte[] in, int len, boolean ignoreDuplication,
                                  FrameHeader frameHeader) {
            // The frame header is ignored, so these packets are recorded like plain ones.
            return encode(id, attr, type, in, len, ignoreDuplication);
        }

        @Override
        public int write(int type, int len, byte[] data) {
            // Recorded with the int type cast to a short, and duplicates are not ignored.
            return encode('\0', (short) 0, (short) type, data, len, false);
        }

        @Override
        public long getTimestamp() {
            return userId;
        }

        @Override
        public int getSize() {
            return 0;
        }

        @Override
        public boolean isIdr(long id) {
            return false;
        }

        @Override
        public boolean isReference(long id) {
            return false;
        }

        byte[] await(int type) throws InterruptedException {
            // Returns the earliest recorded packet of the type, not the newest, checking every 10
            // ms for up to 5 seconds.
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
                synchronized (sent) {
                    for (Object[] packet : sent) {
                        if ((int) packet[0] == type) {
                            return (byte[]) packet[1];
                        }
                    }
                }
            }
            throw new AssertionError("nothing sent as " + type);
        }

        int count(int type) {
            // Counts the packets of one type under the same lock; clear empties the list, so later
            // counts see only packets sent afterwards.
            int n = 0;
            synchronized (sent) {
                for (Object[] packet : sent) {
                    n += (int) packet[0] == type ? 1 : 0;
                }
            }
            return n;
        }

        void clear() {
            synchronized (sent) {
                sent.clear();
            }
        }
    }
}
