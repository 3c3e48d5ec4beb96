/*
 * Tracks pending entries that map a (type, key) pair to a point handle from a NetNioTcpMgr, and
 * passes that manager's callbacks on to a ConfNetworkHandler. A ReentrantLock guards the pending
 * list. open must run first: it creates the manager and registers this object as its sink. close
 * releases every entry, stops the manager and drops the sink. setCredentials and setSession set
 * the login fields, and handshake replies fill in the nonce, password and server id; connect reads
 * these to build an encrypted handshake. Replies with command 263 are parsed here, while other
 * packets, status, codes and completions go to the sink, and finished points leave the pending
 * list.
 */
package com.wh2007.conf.room;

import android.text.TextUtils;

import com.wh2007.conf.callback.ConfNetworkHandler;
import com.wh2007.network.contract.NetworkContractA;
import com.wh2007.network.contract.NetworkContractD;
import com.wh2007.network.contract.NetworkContractB;
import com.wh2007.network.tcp.NetNioPoint;
import com.wh2007.network.tcp.NetNioTcpMgr;
import com.wh2007.open.handler.CipherUtil;
import com.wh2007.open.handler.ProtocolBuffer;
import com.wh2007.open.handler.TextEncoder;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps the network points of a session and forwards their events to the event sink.
 */
public class SessionController implements NetworkContractD {

    /**
     * Session token sent in the 270 handshake; setSession sets it, while setCredentials and reset
     * clear it to 0.
     */
    private volatile int token = 0;
    /**
     * Stays -1 until a 263 reply on a type 0 point carries an extra int; getServerId hides it
     * unless the state is 270.
     */
    private volatile int serverId = -1;
    /**
     * Built by connect from the server's address bytes, in reverse order.
     */
    private volatile int clientAddress = 0;
    /**
     * Comes from a successful 263 reply on a type 0 point; connect writes it into the 270 and 266
     * handshakes, and replies on other types must echo it.
     */
    private volatile long nonce = 0;
    // 262 until a session is set, 270 afterwards
    private volatile short state = 262;
    private volatile String userName = "";
    private volatile String password = "";
    /**
     * Passed through TextEncoder before it is sent in the 262 handshake.
     */
    private volatile String secretKey = "";
    private ConfNetworkHandler eventSink;
    /**
     * Holds at most one entry per (type, key) pair, because allocateHandle returns an existing
     * handle before it creates a point.
     */
    private ArrayList<PendingEntry> pendingEntries = new ArrayList<>();
    private NetworkContractB connection = null;
    private ReentrantLock lock = new ReentrantLock();

    /**
     * The sink is assigned before the null check, so a null argument throws with eventSink already
     * null. Until this runs, connection is null, and most methods return -5536 or do nothing.
     */
    int open(ConfNetworkHandler iNetEventSink) {
        this.eventSink = iNetEventSink;
        if (iNetEventSink == null) {
            throw new NullPointerException("INetEventSink can't be null !");
        }
        connection = new NetNioTcpMgr();
        ((NetNioTcpMgr) connection).setSink(this);
        return 0;
    }

    short getState() {
        return state;
    }

    int getServerId() {
        // Hides the server id before a session exists; for example, with state 262 the result is
        // -1 even after a reply has stored an id.
        return this.state != 270 ? -1 : serverId;
    }

    String getPassword() {
        return this.password;
    }

    int getClientAddress() {
        return this.clientAddress;
    }

    long getNonce() {
        return this.nonce;
    }

    String getUserName() {
        return this.userName;
    }

    String getSecretKey() {
        return this.secretKey;
    }

    int close() {
        // Runs while connection is still set, because the wildcard release closes each point
        // through the manager before the manager stops.
        releaseHandle((char) 0xFF,(short)0);

        if (connection != null) {
            ((NetNioTcpMgr) this.connection).stop();
            connection = null;
        }

        this.eventSink = null;
        return 0;
    }

    /**
     * Linear search that returns the first matching handle, or -1 on a miss; callers hold the lock
     * around it.
     */
    private short findHandle(char type, short key) {
        for (int i = 0, size = this.pendingEntries.size(); i < size; ++i) {
            PendingEntry pendingEntry = this.pendingEntries.get(i);
            if (pendingEntry.type == type && pendingEntry.key == key) {
                return pendingEntry.handle;
            }
        }
        return -1;
    }

    /**
     * Closes and drops every entry except the one matching the given pair, and removes null
     * entries silently. If no entry matched, the manager's queues are cleared as well.
     * removeHandle takes the same lock again, which works because ReentrantLock allows re-entry by
     * the holding thread.
     */
    void releaseExcept(final char aKeepType,final short aKeepKey) {
        if (this.connection == null) {
            return;
        }

        lock.lock();
        try {
            boolean hasKept = false;
            Iterator<PendingEntry> iter = this.pendingEntries.iterator();
            while (iter.hasNext()) {
                PendingEntry handle = iter.next();
                if (null == handle)
                    iter.remove();
                else if (handle.type==aKeepType&&handle.key==aKeepKey) {
                    hasKept = true;
                } else {
                    iter.remove();
                    ((NetNioTcpMgr) this.connection).closePoint(handle.handle, true);
                    removeHandle(handle.type, handle.handle, handle.key);
                }
            }
            if (!hasKept)
                ((NetNioTcpMgr) this.connection).clearQueues();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Closes the point with false, the same call the other paths use before they remove an entry;
     * the pending list is left untouched.
     */
    void cancelRequest(short request) {
        if (this.connection != null) {
            ((NetNioTcpMgr) this.connection).closePoint(request, false);
        }
    }

    //设置用户名和密钥，用于登录
    void setCredentials(String userName,String secretKey) {
        this.userName = userName;
        this.secretKey = secretKey;
        // Going back to 262 makes the next type 0 connect send the user name and encoded secret
        // key instead of the token.
        this.state = 262;
        this.token = 0;
    }

    /**
     * Locked wrapper around findHandle for callers outside the lock; a miss returns -1.
     */
    short getHandle(char type, short key) {
        lock.lock();
        try {
            return findHandle(type, key);
        } finally {
            lock.unlock();
        }
    }

    void setSession(String userName, int token) {
        this.password = userName;
        this.userName = userName;
        this.token = token;
        // State 270 makes the next type 0 connect send the token, nonce and password instead of
        // credentials.
        this.state = 270;
    }

    void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns every login field to its initial value but leaves the connection and pending entries
     * as they are.
     */
    void reset() {
        this.token = 0;
        this.serverId = -1;
        this.state = 262;
        this.nonce = 0;
        this.userName = "";
        this.password = "";
        this.secretKey = "";
    }

    boolean removeRequest(short request) {
        if (connection != null) {
            // The point is looked up before it is closed, so the result tells whether the request
            // existed.
            NetworkContractA pointEntry = ((NetNioTcpMgr) this.connection).getPoint(request);
            ((NetNioTcpMgr) this.connection).closePoint(request, false);
            return pointEntry != null;
        }
        return false;
    }


    /**
     * Sends by (type, key) lookup; -5536 means there is no connection or no entry.
     */
    int sendPacket(char type, short key, short cmd, byte[] data, int length, boolean buildHead) {
        if (null != connection) {
            return forwardPacketByHandle( type, key, cmd, data, length, buildHead);
        }
        return -5536;
    }

    /**
     * Returns an existing handle, or registers a new point set up with host and port. For example,
     * allocateHandle("h", 80, (char) 1, (short) 3) returns -1 unless an entry (0, 0) already
     * exists. An empty host or a failed createPoint also returns -1.
     */
    short allocateHandle(String host, int port, char type, short key) {
        if (TextUtils.isEmpty(host)) {
            return -1;
        }

        lock.lock();
        try {
            short handle = findHandle(type, key);
            if (handle != -1) {
                return handle;
            }

            // other server types need the master entry first
            if (type != 0) {
                if (findHandle((char) 0, (short) 0) == -1) {
                    return -1;
                }
            }

            NetNioPoint pointEntry = (NetNioPoint) ((NetNioTcpMgr) this.connection).createPoint();
            if (pointEntry == null) {
                return -1;
            }

            pointEntry.setup(host, port ,type, key);

            PendingEntry pendingEntry = new PendingEntry();
            // The point's id becomes the handle that later lookups, sends and closes use.
            pendingEntry.handle = pointEntry.getId();
            pendingEntry.type = type;
            pendingEntry.key = key;
            handle = pendingEntry.handle;
            this.pendingEntries.add(pendingEntry);

            return handle;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Hands the code to the sink's onResult, then removes the entry. If the sink throws, the
     * result is -4516 and the entry stays in the list. A point that is not found skips the first
     * close but still gets the close with true.
     */
    public int dispatchResult(short request, int code) {
        if (this.connection == null) {
            return -5536;
        }

        int result = 0;
        NetNioPoint pointEntry = (NetNioPoint) ((NetNioTcpMgr) this.connection).getPoint(request);
        if (pointEntry != null) {
            try {
                result = this.eventSink.onResult(pointEntry, code);
                removeHandle(pointEntry.getType(), request, pointEntry.getKey());
            } catch (Exception e) {
                e.printStackTrace();
                result = -4516;
            }
            ((NetNioTcpMgr) this.connection).closePoint(request, false);
        }

        ((NetNioTcpMgr) this.connection).closePoint(request, true);

        return result;
    }

    NetworkContractA getRequest(short request) {
        return this.connection != null ? ((NetNioTcpMgr) this.connection).getPoint(request) : null;
    }

    void releaseHandle(char type, short key) {
        // 0xFF works as a wildcard here: it closes every point and empties the list. Any other
        // type releases only the handle found for the pair.
        if (type == (char) 0xFF) {
            lock.lock();
            try {
                for (int i = 0, size = this.pendingEntries.size(); i < size; ++i) {
                    PendingEntry pendingEntry = this.pendingEntries.get(i);
                    ((NetNioTcpMgr) this.connection).closePoint(pendingEntry.handle, true);
                }
                this.pendingEntries.clear();
            } finally {
                lock.unlock();
            }
        } else {
            short handle = getHandle(type, key);
            ((NetNioTcpMgr) this.connection).closePoint(handle, true);
            removeHandle(type, handle, key);
        }
    }

    int forwardPacket(short request, short cmd, byte[] data, int length, boolean buildHead) {
        // -1 is the value lookups return on a miss, so it is rejected here with -5536.
        if (this.connection == null || -1 == request) {
            return -5536;
        }
        ((NetNioTcpMgr) this.connection).sendPacket(request, cmd, data, length, buildHead);
        return 0;
    }

    int forwardPacketByHandle(char type,short key, short cmd, byte[] data, int length, boolean buildHead) {
        // Looked up under the lock before the connection check, so the lookup runs even without a
        // connection.
        short request = getHandle(type, key);
        if (-1 == request || this.connection == null) {
            return -5536;
        }

        ((NetNioTcpMgr) this.connection).sendPacket(request, cmd, data, length, buildHead);
        return 0;
    }

    /**
     * Builds a handshake in an 8 KB buffer: 262 (credentials) or 270 (token, nonce, password) for
     * type 0 points, and 266 (master sequence and nonce) for other types. A type 0 point in
     * neither state keeps cmd 20000 with an empty body. Exceptions are only printed, and the
     * method still closes the point and returns 0.
     */
    public int connect(short request, InetSocketAddress serverAddr) {
        if (this.connection == null) {
            return -5536;
        }

        NetNioPoint pointEntry = (NetNioPoint) ((NetNioTcpMgr) this.connection).getPoint(request);
        if (pointEntry == null) {
            return -5536;
        }

        try {
            byte[] buffer = new byte[8*1024];
            ProtocolBuffer bufferWrap = new ProtocolBuffer(buffer, buffer.length, false);
            short cmd = 20000;
            long pointNonce = pointEntry.getNonce();
            String nonceValue;
            if (pointNonce >= 0) {
                nonceValue = Long.toString(pointEntry.getNonce(), 10);
            } else {
                // print the nonce as an unsigned 64-bit value
                BigDecimal big= BigDecimal.valueOf(pointNonce & 0x7FFFFFFFFFFFFFFFl);
                // Example: nonce -1 masks to Long.MAX_VALUE, and adding Long.MAX_VALUE and then 1
                // gives 18446744073709551615.
                big=big.add(BigDecimal.valueOf(Long.MAX_VALUE));
                big=big.add(BigDecimal.valueOf(1));
                nonceValue=big.toString();

            }
            TextEncoder textEncoder = new TextEncoder();
            String encodeNonce = textEncoder.encode(nonceValue.getBytes(), nonceValue.length());
            // The encoded decimal nonce serves as the cipher key, so both sides must agree on the
            // point's nonce.
            byte[] key = encodeNonce.getBytes();

            if (pointEntry.getType() == 0) {
                byte[] inet4Address = serverAddr.getAddress().getAddress();
                this.clientAddress = (0xFF & inet4Address[3]) << 24 | (0xFF & inet4Address[2]) << 16 | (0xFF & inet4Address[1]) << 8 | (0xFF & inet4Address[0]);
                if (this.state == 262) {
                    cmd = 262;
                    String encSecKey = textEncoder.encode(this.secretKey.getBytes(), this.secretKey.length()); //encoding password
                    bufferWrap.writeString(this.userName, false);
                    bufferWrap.writeString(encSecKey, false);
                } else if (this.state == 270) {
                    cmd = 270;
                    bufferWrap.writeInt(this.token);
                    bufferWrap.writeLong(this.nonce);
                    bufferWrap.writeString(this.password, false);
                }
            } else {

                // Reads the master point's sequence; seq stays -1 if no master point exists or
                // getSequence throws.
                short masterReq = getHandle((char) 0, (short) 0);
                short seq = -1;
                NetNioPoint pointMaster = (NetNioPoint) ((NetNioTcpMgr) this.connection).getPoint(masterReq);
                if (null != pointMaster) {
                    try {
                        seq = pointMaster.getSequence();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                    ((NetNioTcpMgr) this.connection).closePoint(masterReq, false);
                }
                bufferWrap.writeShort(seq);
                bufferWrap.writeLong(this.nonce);
                cmd = 266;
            }
            // Copies exactly the bytes written so far, so the cipher sees only the plain body.
            byte[] body = new byte[bufferWrap.getPosition()];
            System.arraycopy(buffer, 0, body, 0, bufferWrap.getPosition());

            // The body is encrypted with the key derived from the nonce.
            byte[] encrypted = CipherUtil.encrypt(key, body, 16);

            // replace the plain body with its encrypted form
            bufferWrap.skip(0);
            // The length-prefixed ciphertext is written from the start of the same buffer, and
            // only the bytes up to the new position are sent.
            bufferWrap.writeInt(encrypted.length);
            bufferWrap.writeBytes(encrypted, encrypted.length);

            ((NetNioTcpMgr) this.connection).sendPacket(pointEntry.getId(), cmd, buffer, bufferWrap.getPosition(), true);
        } catch (InvalidKeyException e5) {
            e5.printStackTrace();
        } catch (Exception e3) {
            e3.printStackTrace();
        }

        ((NetNioTcpMgr) this.connection).closePoint(request, false);

        return 0;
    }

    /**
     * Command 263 with at least 2 bytes is a handshake reply: a short result, then for type 0 the
     * nonce, password and an optional server id. Other types must echo the stored nonce. Shorter
     * 263 packets and all other commands go to the sink's onPacket. Any exception returns -4516.
     */
    public int onPacketReceived(short request, short cmd, byte[] data, int length) {
        if (-1 == request) {
            return -5536;
        }

        int ret = 0;

        try {
            if (263 == cmd && length >= 2) {
                ProtocolBuffer bufferWrap = new ProtocolBuffer(data, length, true);
                short result = bufferWrap.readShort();
                NetNioPoint pointEntry = (NetNioPoint) ((NetNioTcpMgr) this.connection).getPoint(request);
                if (pointEntry == null) {
                    return -5536;
                }
                if (result == 0) {
                    // A successful reply needs at least 8 more bytes for the nonce; otherwise it
                    // is reported as -5513.
                    if (bufferWrap.remaining() < 8) {
                        result = -5513;
                    } else {
                        if (pointEntry.getType() == 0) {
                            this.nonce = bufferWrap.readLong();
                            this.password = bufferWrap.readString(false);
                            if (bufferWrap.remaining() > 0) {
                                this.serverId = bufferWrap.readInt();
                            }
                        } else if (this.nonce != bufferWrap.readLong()) {
                            // the nonce must match the one from the master server
                            result = -5484;
                        }
                    }

                    // Only a successful reply sets the point's nonce, so a mismatch or a short
                    // reply leaves it as it was.
                    if (result == 0) {
                        pointEntry.setNonce(this.nonce);
                    }
                }

                if (this.eventSink != null) {
                    // The mask turns a negative short into a non-negative int; for example, -5513
                    // is passed as 60023.
                    ret = this.eventSink.onResult(pointEntry, result & 0xffff);
                }

                ((NetNioTcpMgr) this.connection).closePoint(request, false);
            } else if (this.eventSink != null) {
                ret = this.eventSink.onPacket(request, cmd, data, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -4516;
        }

        return ret;
    }

    /**
     * Without a sink the status is dropped; the return is always 0.
     */
    public int notifyStatus(short request, char serverType, short status) {
        if (this.eventSink != null) {
            this.eventSink.onStatus(request, serverType, status);
        }
        return 0;
    }

    /**
     * Without a sink the code is dropped; the return is always 0.
     */
    public int notifyCode(int code, short serverType) {
        if (this.eventSink != null) {
            this.eventSink.onCode(code, serverType);
        }
        return 0;
    }

    /**
     * Type and key are read before the sink runs. If getType throws, they stay 0xFF and 0, and
     * removeHandle then matches nothing for this handle. The sink's exception becomes -4516, and
     * the point is closed with both flags either way.
     */
    public int completeRequest(short request, int result2) {
        if (this.connection == null) {
            return 0;
        }

        NetNioPoint endPoint = (NetNioPoint) ((NetNioTcpMgr) this.connection).getPoint(request);
        if (endPoint == null) {
            return -5536;
        }

        int result = 0;
        char type = (char) 0xFF;
        short key = 0;
        try {
            type = endPoint.getType();
            key = endPoint.getKey();
            if (this.eventSink != null) {
                result = this.eventSink.onComplete(endPoint);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = -4516;
        }

        ((NetNioTcpMgr) this.connection).closePoint(request, false);

        removeHandle(type, request, key);

        ((NetNioTcpMgr) this.connection).closePoint(request, true);

        return result;
    }

    /**
     * Scans from the end and removes only the first match it finds there; the lock is re-entrant,
     * so callers that already hold it can call this.
     */
    void removeHandle(char type, short handle, int key) {
        lock.lock();
        try {
            for (int i = this.pendingEntries.size() - 1; i >= 0; --i) {
                PendingEntry pendingEntry = this.pendingEntries.get(i);
                if (pendingEntry.handle == handle && pendingEntry.type == type && pendingEntry.key == key) {
                    this.pendingEntries.remove(i);
                    break;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * The defaults of -1 and 0xFF are the same values that findHandle returns on a miss and that
     * releaseHandle treats as the wildcard.
     */
    static class PendingEntry {
        short handle = -1;
        char type = (char) 0xFF;
        short key = 0;
    }
}
