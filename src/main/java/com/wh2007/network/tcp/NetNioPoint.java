/*
 * One NetNioPoint owns one non-blocking socket to host:port. setup hands the point to the
 * manager's pool, and each run call does one select pass: it opens the socket lazily, finishes the
 * connect, flushes the send queue and parses whole frames from the input buffer. sendBytes only
 * queues a frame and wakes the selector. open and release share the object lock, so a released
 * point never creates a new socket. Results go back to the manager tagged with the id given
 * through setId.
 */
package com.wh2007.network.tcp;

import com.wh2007.network.contract.NetworkContractA;
import com.wh2007.open.handler.ProtocolBuffer;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The TCP connection of one server point (type, key). A non-blocking socket whose select loop
 * runs as a task of the manager's pool: it connects, writes the frames it is handed and reports
 * each frame it reads ([u16 length = 2 + body][u16 cmd][body], little-endian) to the manager.
 */
public class NetNioPoint implements NetworkContractA, Runnable {

    private final NetNioTcpMgr manager;
    private final AtomicInteger refCount = new AtomicInteger();
    /**
     * Frames in send order; the head may be partly written and stays queued until it drains.
     */
    private final ConcurrentLinkedQueue<ByteBuffer> pending = new ConcurrentLinkedQueue<>();
    // room for two frames of the largest size (2 + 65535 bytes)
    private final ByteBuffer input = ByteBuffer.allocate(2 * 65540);
    /**
     * Set by release; once true, sendBytes refuses frames and run only releases.
     */
    private volatile boolean closed;
    private volatile String taskName;
    private boolean connected;
    private String host;
    private int port;
    private InetSocketAddress address;
    private SocketChannel channel;
    private Selector selector;
    private SelectionKey selectionKey;

    private short id;
    private char type;
    private short key;
    private volatile short errorCode;
    private volatile short sequence;
    private volatile long userId;
    private volatile long nonce;

    public NetNioPoint(NetNioTcpMgr manager) {
        this.manager = manager;
    }

    /**
     * Starts connecting to host:port in the point's own task; the manager hears the outcome
     * through connect(result, address, id).
     */
    public void setup(String host, int port, char type, short key) {
        this.host = host;
        this.port = port;
        this.type = type;
        this.key = key;
        // The task name the pool returns is what release later passes back to removeTask.
        taskName = manager.postTask(this, type);
    }

    /**
     * Queues one frame that is already framed; the loop writes the queued frames in order.
     */
    public int sendBytes(short cmd, byte[] frame, int len, boolean flush) {
        // A released point returns -5536 and queues nothing.
        if (closed) {
            return -5536;
        }
        pending.add(ByteBuffer.wrap(frame, 0, len));
        // Counts queued frames as a short, so after 32767 it wraps to -32768.
        sequence++;
        Selector current = selector;
        // selector is null until the first pass opens the socket; wakeup ends a pending 20 ms
        // select early so the new frame is written promptly.
        if (current != null) {
            current.wakeup();
        }
        return 0;
    }

    @Override
    public void run() {
        if (closed) {
            release();
            return;
        }
        try {
            if (!open()) {
                return;
            }
            // Waits at most 20 ms; the selected keys are cleared because each step below is tried
            // whichever events fired.
            selector.select(20);
            selector.selectedKeys().clear();
            if (!connected) {
                // A connect still in progress ends this pass; a later pass calls finishConnect
                // again.
                if (!channel.finishConnect()) {
                    return;
                }
                connected = true;
                selectionKey.interestOps(SelectionKey.OP_READ);
                // Result 0 reports a successful connect to the manager.
                manager.connect(0, address, id);
            }
            write();
            read();
        } catch (Exception e) {
            // An exception after release comes from the closed socket and is dropped, so the
            // manager hears nothing.
            if (closed) {
                return;
            }
            // The code is stored before release so getErrorCode reports it; the manager hears a
            // disconnect if the socket had connected, else a failed connect.
            errorCode = -5536;
            release();
            if (connected) {
                manager.disconnect(errorCode, id);
            } else {
                manager.connect(errorCode, address, id);
            }
        }
    }

    private synchronized boolean open() throws IOException {
        if (closed) {
            return false;
        }
        // Only the first pass creates the selector and socket; later passes reuse them.
        if (selector == null) {
            address = new InetSocketAddress(host, port);
            selector = Selector.open();
            channel = SocketChannel.open();
            channel.configureBlocking(false);
            channel.connect(address);
            selectionKey = channel.register(selector, SelectionKey.OP_CONNECT);
        }
        return true;
    }

    private void write() throws IOException {
        ByteBuffer next;
        while ((next = pending.peek()) != null) {
            channel.write(next);
            // A partial write leaves the rest of the head frame in place and stops, keeping frame
            // order.
            if (next.hasRemaining()) {
                break;
            }
            pending.poll();
        }
        // Write interest is asked for only while frames wait, so select wakes when the socket can
        // take more.
        selectionKey.interestOps(pending.isEmpty() ? SelectionKey.OP_READ
                : SelectionKey.OP_READ | SelectionKey.OP_WRITE);
    }

    private void read() throws IOException {
        // A read of -1 means the peer closed; the EOFException takes the failure path in run.
        if (channel.read(input) < 0) {
            throw new EOFException();
        }
        input.flip();
        // Four bytes give the length and the command. Example: a length field of 6 means the
        // command plus a 4-byte body, so the frame is 8 bytes and needs 8 remaining.
        while (input.remaining() >= 4) {
            int length = ProtocolBuffer.readShortAt(input.array(), input.position()) & 0xFFFF;
            // A length under 2 cannot hold the command.
            if (length < 2) {
                throw new IOException("bad frame length " + length);
            }
            if (input.remaining() < length + 2) {
                break;
            }
            byte[] frame = new byte[length + 2];
            input.get(frame);
            // The manager gets the whole frame with its length prefix, the command read at offset
            // 2 and the length field.
            manager.receivePacket(0, frame, frame.length, id, ProtocolBuffer.readShortAt(frame, 2), length);
        }
        // compact keeps a partial frame at the front for the next read.
        input.compact();
    }

    /**
     * Closes the socket and ends the loop; the manager is not called back.
     */
    public synchronized void release() {
        closed = true;
        // Drops the task from the manager's pool under the name setup got.
        manager.removeTask(taskName, this);
        try {
            if (channel != null) {
                channel.close();
            }
            if (selector != null) {
                selector.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * touch adds one to the count and retain takes one away.
     */
    public void touch() {
        refCount.incrementAndGet();
    }

    public void retain() {
        refCount.decrementAndGet();
    }

    public int getRefCount() {
        return refCount.get();
    }

    public void setId(short id) {
        this.id = id;
    }

    public short getId() {
        return id;
    }

    public char getType() {
        return type;
    }

    /**
     * Returns the same type value as getType.
     */
    public char getState() {
        return type;
    }

    public char getMediaType() {
        return type;
    }

    public short getKey() {
        return key;
    }

    /**
     * Returns the key, like getKey.
     */
    public short getMediaState() {
        return key;
    }

    /** The point's error: 0, or the code it reported when its connection failed. */
    public short getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the error code, like getErrorCode.
     */
    public short getUploadCategory() {
        return errorCode;
    }

    public short getMediaValue() {
        return errorCode;
    }

    /** Frames handed to the point so far. */
    public short getSequence() {
        return sequence;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getNonce() {
        return nonce;
    }

    public void setNonce(long nonce) {
        this.nonce = nonce;
    }
}
