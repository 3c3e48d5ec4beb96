/*
 * Checks SessionController's master point against a real loopback socket that plays the peer.
 * setUp opens the session with a Sink whose queues collect login results, received packets and
 * closed points. Each test then calls allocateHandle, through login or directly, so the point
 * connects to the server socket. The test reads the point's frames by their length prefix and
 * answers with ConfServer.writeFrame. A frame is a 2-byte length and then that many bytes, with
 * the command short at offset 2.
 */
package com.wh2007.conf.room;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.wh2007.conf.callback.ConfNetworkHandler;
import com.wh2007.network.contract.NetworkContractA;
import com.wh2007.network.tcp.NetNioPoint;
import com.wh2007.open.handler.CipherUtil;
import com.wh2007.open.handler.ProtocolBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.ConfServer;

/**
 * The session's master point against a loopback peer that speaks the frame format.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionControllerTest {

    private final Sink sink = new Sink();
    private final SessionController session = new SessionController();
    private ServerSocket server;
    private Socket peer;
    private DataInputStream peerIn;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free port, and the 10-second timeout keeps accept from blocking forever
        // when the point never connects.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(10000);
        session.open(sink);
    }

    @After
    public void tearDown() throws IOException {
        session.close();
        if (peer != null) {
            peer.close();
        }
        server.close();
    }

    @Test
    public void framesGoOutAndComeBackThroughThePointLargeOnesInFragments() throws Exception {
        login("u", "p");
        byte[] small = "hello 世界".getBytes(StandardCharsets.UTF_8);
        // twice the fragment size: two full fragments
        byte[] large = new byte[2 * 65521];
        for (int i = 0; i < large.length; i++) {
            // The varying byte pattern makes a fragment that is lost or out of order change the
            // reassembled bytes.
            large[i] = (byte) (i * 31);
        }
        session.sendPacket((char) 0, (short) 0, (short) 400, small, small.length, true);
        session.sendPacket((char) 0, (short) 0, (short) 401, large, large.length, true);

        // The small packet leaves as one 400 frame and the large one as two 254 fragments. Each
        // frame is written back unchanged so the point can reassemble packet 401 from them.
        int[] cmds = new int[3];
        for (int i = 0; i < cmds.length; i++) {
            byte[] frame = readFrame();
            // The command short at offset 2 follows the 2-byte length.
            cmds[i] = ProtocolBuffer.readShortAt(frame, 2);
            peer.getOutputStream().write(frame);
        }
        assertArrayEquals(new int[] {400, 254, 254}, cmds);
        assertPacket(400, small);
        assertPacket(401, large);
    }

    @Test
    public void loginSucceedsWhenThePeerAnswersZero() throws Exception {
        String[] body = login("张三", "secret");
        assertEquals("张三", body[0]);
        assertEquals("5ebe2294ecd0e0f08eab7690d2a6ee69", body[1]);

        // The 263 reply holds a result short of 0, then the nonce, a string and an int. The
        // session must keep the nonce and return the string from getPassword.
        byte[] reply = new byte[64];
        ProtocolBuffer out = new ProtocolBuffer(reply, reply.length, false);
        out.writeShort((short) 0);
        out.writeLong(0x1122334455667788L);
        out.writeString("会话", false);
        out.writeInt(9);
        ConfServer.writeFrame(peer.getOutputStream(), 263, reply, out.getPosition());

        assertEquals(Integer.valueOf(0), sink.results.poll(10, TimeUnit.SECONDS));
        assertEquals(0x1122334455667788L, session.getNonce());
        assertEquals("会话", session.getPassword());
    }

    @Test
    public void loginFailsWithTheCodeThePeerAnswers() throws Exception {
        login("u", "wrong");
        // The two bytes 17, 0 are read as the result short 17; the rest of the reply is absent,
        // and the nonce stays 0.
        ConfServer.writeFrame(peer.getOutputStream(), 263, new byte[] {17, 0}, 2);

        assertEquals(Integer.valueOf(17), sink.results.poll(10, TimeUnit.SECONDS));
        assertEquals(0, session.getNonce());
    }

    @Test
    public void aRefusedConnectionFailsTheLogin() throws Exception {
        // The listening socket is closed before the connect, so the connection is refused, and
        // onResult must report -5536.
        server.close();
        session.setCredentials("u", "p");
        session.allocateHandle("127.0.0.1", server.getLocalPort(), (char) 0, (short) 0);

        assertEquals(Integer.valueOf(-5536), sink.results.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void aConnectionThePeerClosesIsReportedComplete() throws Exception {
        login("u", "p");
        // Closing the peer's end must reach onComplete with the point, whose type is 0.
        peer.close();

        NetworkContractA closed = sink.completes.poll(10, TimeUnit.SECONDS);
        assertEquals(0, ((NetNioPoint) closed).getType());
    }

    /**
     * Starts the master point and reads its login frame 262: [i32 n][n bytes], the AES key being
     * the MD5 hex of the point nonce "0"; returns the user and the password digest inside.
     */
    private String[] login(String user, String password) throws Exception {
        session.setCredentials(user, password);
        session.allocateHandle("127.0.0.1", server.getLocalPort(), (char) 0, (short) 0);
        peer = server.accept();
        peer.setSoTimeout(10000);
        peerIn = new DataInputStream(peer.getInputStream());
        byte[] frame = readFrame();
        assertEquals(262, ProtocolBuffer.readShortAt(frame, 2));
        ProtocolBuffer in = new ProtocolBuffer(frame, frame.length, true);
        // Skips the 2-byte length and the 2-byte command to reach the length of the encrypted
        // block.
        in.skip(4);
        byte[] sealed = new byte[in.readInt()];
        in.readBytes(sealed, sealed.length);
        // The 16 is passed to CipherUtil.decrypt together with the key string.
        byte[] plain = CipherUtil.decrypt("cfcd208495d565ef66e7dff9f98764da".getBytes(), sealed, 16);
        ProtocolBuffer body = new ProtocolBuffer(plain, plain.length, true);
        return new String[] {body.readString(false), body.readString(false)};
    }

    private byte[] readFrame() throws IOException {
        byte[] frame = new byte[2];
        peerIn.readFully(frame);
        // The prefix is masked with 0xFFFF so lengths above 32767 are not read as negative; the
        // array then grows to 2 plus that length.
        frame = Arrays.copyOf(frame, 2 + (ProtocolBuffer.readShortAt(frame, 0) & 0xFFFF));
        peerIn.readFully(frame, 2, frame.length - 2);
        return frame;
    }

    private void assertPacket(int cmd, byte[] body) throws InterruptedException {
        // Waits up to 10 seconds. A null result fails as an exception on the next line rather than
        // as an assertion.
        Object[] packet = sink.packets.poll(10, TimeUnit.SECONDS);
        assertEquals((short) cmd, packet[0]);
        assertArrayEquals(body, (byte[]) packet[1]);
    }

    /**
     * Only results, packets and completions are kept; status and code callbacks are accepted and
     * dropped.
     */
    private static class Sink implements ConfNetworkHandler {
        final BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
        final BlockingQueue<Object[]> packets = new LinkedBlockingQueue<>();
        final BlockingQueue<NetworkContractA> completes = new LinkedBlockingQueue<>();

        @Override
        public int onResult(NetworkContractA point, int result) {
            results.add(result);
            return 0;
        }

        @Override
        public int onPacket(short point, short cmd, byte[] body, int length) {
            packets.add(new Object[] {cmd, Arrays.copyOf(body, length)});
            return 0;
        }

        @Override
        public int onStatus(short point, char type, short status) {
            return 0;
        }

        @Override
        public int onComplete(NetworkContractA point) {
            completes.add(point);
            return 0;
        }

        @Override
        public int onCode(int code, short type) {
            return 0;
        }
    }
}
