/*
 * Coordinates the file-share transfers: a map of TransferSession objects keyed by session key,
 * plus a separate list that fixes the order in which they are visited. Conference events arrive
 * through handleMessage. It toggles the link state, creates upload sessions, ends the uploads of
 * deleted files and feeds download data to sessions. requestDownload and sendProgress are the
 * caller's entry points. Outgoing messages go through the registered callback, and sendProgress,
 * requestDownload and cancelTask return -5494 when none is registered. A daemon thread started by
 * wakePump calls pumpAll repeatedly and stops once the manager is released or no upload can send.
 */
package com.wh2007.fileshare;

import com.bumptech.glide.q.g;
import com.wh2007.fileshare.callback.CameraFrameCallback;
import com.wh2007.open.handler.ProtocolBuffer;
import shared.text.LogMessageBuilder;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class FileShareManager
{
    private CameraFrameCallback callback;
    /**
     * True until registerCallback runs and again after release; the pump thread exits when it sees
     * it set.
     */
    private volatile boolean idle;
    /** The file point (server type 4) is logged in to the room: sessions may send. */
    private volatile boolean linked;
    /** A thread runs pumpAll while an upload sends. */
    private boolean pumping;
    /**
     * Guarded by sessionLock; entries are removed, and then closed, only inside buildMessage.
     */
    private HashMap<Long, TransferSession> sessions;
    /**
     * Guarded by orderLock; a key appears at most once, because every add is preceded by a remove
     * of the same key, which also moves it to the end.
     */
    private LinkedList<Long> sessionOrder;
    /**
     * Both locks are reentrant. Session code called under sessionLock (markFinished,
     * sendTaskUpdate) can therefore reach buildMessage and lock it again.
     */
    private ReentrantLock sessionLock;
    private ReentrantLock orderLock;

    public FileShareManager() {
        this.idle = true;
        this.sessions = new HashMap();
        this.sessionOrder = new LinkedList();
        this.sessionLock = new ReentrantLock();
        this.orderLock = new ReentrantLock();
    }

    /**
     * Registering clears idle, so a pump thread started later keeps running; a null callback is
     * rejected with an exception.
     */
    public int registerCallback(CameraFrameCallback callback)
    {
        if (callback == null) {
            throw new NullPointerException("IFileShareCallback can't be null !");
        }
        this.callback = callback;
        this.idle = false;
        return 0;
    }

    /**
     * Applies a state change to the first session, in visiting order, whose key gives sessionLow
     * through g.e. It reports the result with code 45905 and then wakes the pump, since the change
     * may have resumed an upload. Returns 0 even when no session matched.
     */
    public int sendProgress(long sessionLow, int status) {
        CameraFrameCallback callback = this.callback;
        if (callback == null)
            return -5494;
        this.orderLock.lock();
        LinkedList<Long> snapshot = null;
        try {
            // Copying the order under its own lock lets the loop take sessionLock key by key
            // without holding orderLock.
            snapshot = new LinkedList<Long>(this.sessionOrder);
        }finally {
            this.orderLock.unlock();
        }
        byte[] buffer = null;
        ProtocolBuffer protocolBuffer = null;
        boolean bFound = false;
        for (Long key : snapshot) {
            this.sessionLock.lock();
            try {
                long current = g.e(key);
                if (current != sessionLow) {
                    continue;
                }
                TransferSession session = this.sessions.get(key);
                if (session == null)
                    continue;
                // changeState runs before the fields are written, so the message carries the new
                // state.
                session.changeState(status);
                buffer = new byte[36];
                protocolBuffer = new ProtocolBuffer(buffer, buffer.length, false);
                protocolBuffer.writeInt(callback.getStatus());
                protocolBuffer.writeLong(key);
                protocolBuffer.writeLong(session.offset);
                protocolBuffer.writeLong(session.transferred);
                protocolBuffer.writeInt(session.uploadState);
                protocolBuffer.writeInt(session.downloadState);
                bFound = true;
            } finally {
                this.sessionLock.unlock();
            }
            // Reached only for the matching session, so the first match ends the search.
            break;
        }

        if (bFound) {
            // Sent after both locks are released, using the buffer filled inside the loop.
            callback.onChunk(45905, protocolBuffer.getPosition(), buffer);
            wakePump();
        }
        return 0;
    }

    /**
     * Makes one pass over a snapshot of the order, in which each session's sendNextChunk sends at
     * most one chunk of up to 4000 bytes, so uploads take turns. Downloads, and sessions that are
     * not running or not in state 1, return without sending.
     */
    public int pumpAll()
    {
        this.orderLock.lock();
        LinkedList<Long> snapshot = null;
        try {
            snapshot = new LinkedList<Long>(this.sessionOrder);
        }finally {
            this.orderLock.unlock();
        }
        for (Long key : snapshot) {
            this.sessionLock.lock();
            try {
                TransferSession session = this.sessions.get(key);
                if (session != null)
                    session.sendNextChunk();
            } finally {
                this.sessionLock.unlock();
            }
        }

        return 0;
    }

    /**
     * Dropping the callback and setting idle makes the pump thread exit after its current pass;
     * the sessions stay in the map.
     */
    public void release()
    {
        this.callback = null;
        this.idle = true;
    }

    public boolean isIdle() {
        return this.idle;
    }

    /**
     * Starts or resumes downloading an item into the path joined from subDir and fileName. An
     * existing session for the item's key is switched back to running from the item's downloadSize
     * and resends its header; otherwise a new download session is created. Either way the 45902
     * request with fileID, subDir and fileName is sent afterwards. If the callback is gone by
     * then, -5494 is returned after the session work is already done.
     */
    public int requestDownload(FileItem item, String subDir, String fileName) {
        long userID = item.getUserID();
        long fileID = item.getFileID();
        long sessionLow = g.a(userID, (byte)7, fileID);
        String fullPath = LogMessageBuilder.join(subDir, fileName);
        File partFile = new File(fullPath);
        boolean needMaterialize = false;
        TransferSession session = null;
        this.sessionLock.lock();
        try {
            // For a zero key the lookup is skipped and the new-session path is taken.
            if (0L != sessionLow) {
                this.sessionLock.lock();
                try {
                    session = this.sessions.get(Long.valueOf(sessionLow));
                } finally {
                    this.sessionLock.unlock();
                }
            }
            if (session != null) {
                // Resumes at the item's downloadSize; receiveChunk appends when this is above zero
                // and starts the file afresh at zero.
                long startOffset = item.getDownloadSize();
                session.downloadState = 6;
                session.transferred = startOffset;
                session.partFile = partFile;
                session.path = fullPath;
                session.active = true;
                session.sendHeader();
            } else {
                needMaterialize = true;
            }
        } finally {
            this.sessionLock.unlock();
        }
        // The item is read outside sessionLock. The map is checked again under the lock in case
        // another thread added the key in between.
        if (needMaterialize) {
            String targetName = item.getNickName();
            String sourceName = item.getFileName();
            long sourceSizeHint = item.getFileSize();
            long transmittedSize = item.getFileSize();
            long bookmark = item.getDownloadSize();
            int uploadStateSnapshot = item.getUploadState();
            long snapshotBookmark = item.getUploadSize();
            CameraFrameCallback callback = this.callback;
            if (callback != null)
            {
                this.sessionLock.lock();
                try {
                    if (!this.sessions.containsKey(Long.valueOf(sessionLow))) {
                        // Passes fileSize as both the resume offset and the total size, and
                        // downloadSize as the bytes already received. Because active is true, the
                        // constructor sets download state 6 and sends the header at once, even
                        // before the link is up.
                        TransferSession newSession = new TransferSession(callback, userID, fileID, targetName, sourceName, sessionLow, false, true, true, transmittedSize, bookmark, sourceSizeHint, null, partFile, fullPath, this);
                        newSession.running = this.linked;
                        // Only the sending (1) and done (3) upload states are carried over,
                        // together with the uploaded size as offset; other values keep the
                        // constructor's state 3.
                        if ((uploadStateSnapshot == 1) || (uploadStateSnapshot == 3))
                        {
                            newSession.uploadState = uploadStateSnapshot;
                            newSession.offset = snapshotBookmark;
                        }
                        this.sessions.put(sessionLow, newSession);
                    }
                } finally {
                    this.sessionLock.unlock();
                }

                this.orderLock.lock();
                try {
                    this.sessionOrder.remove(Long.valueOf(sessionLow));
                    this.sessionOrder.add(Long.valueOf(sessionLow));
                } finally {
                    this.orderLock.unlock();
                }
            }
        }

        byte[] buffer = new byte[1024];
        ProtocolBuffer protocolBuffer = new ProtocolBuffer(buffer, buffer.length, false);
        protocolBuffer.writeLong(fileID);
        protocolBuffer.writeString(subDir, false);
        protocolBuffer.writeString(fileName, false);
        CameraFrameCallback callback = this.callback;
        if (callback == null)
            return -5494;
        callback.onChunk(45902, protocolBuffer.getPosition(), buffer);
        return 0;
    }

    /**
     * Reports a session with code 45911. It is built in mode 0, so a download that is neither
     * running nor paused, or an upload session left at download state 4, is removed by this call.
     */
    void sendStatus(long sessionKey)
    {
        byte[] buffer = buildMessage(sessionKey, 0, 0);
        CameraFrameCallback callback = this.callback;
        if (callback == null)
            return;
        callback.onChunk(45911, buffer.length, buffer);
    }

    /**
     * Sets the session's download state to 4, which deletes a started part file, and reports it
     * with 45907. Mode 1 removes the session only if its upload state is neither 1 nor 2. Returns
     * -5494 without a callback, even though the state change has already happened.
     */
    public int cancelTask(long sessionKey)
    {
        this.sessionLock.lock();
        byte[] buffer = null;
        try {
            TransferSession session = this.sessions.get(Long.valueOf(sessionKey));
            if (session != null) {
                session.changeState(4);
                buffer = buildMessage(sessionKey, 1, 0);
            }
        } finally {
            this.sessionLock.unlock();
        }
        CameraFrameCallback callback = this.callback;
        if (callback == null)
            return -5494;
        if (buffer != null) {
            callback.onChunk(45907, buffer.length, buffer);
        }
        return 0;
    }

    /**
     * Reports an upload error code with 45910; like sendStatus it uses mode 0, so the session is
     * removed unless its download state is 6 or 7.
     */
    void sendTaskUpdate(long sessionKey, int errorCode) {
        byte[] buffer = buildMessage(sessionKey, 0, errorCode);
        CameraFrameCallback callback = this.callback;
        if (callback == null)
            return;
        callback.onChunk(45910, buffer.length, buffer);
    }

    // mode 0 looks at the download state, any other mode at the upload state;
    // a session whose transfer is no longer in progress is removed
    private byte[] buildMessage(long sessionKey, int mode, int errorCode) {
        // The whole 1024-byte buffer is returned whatever was written, and callers pass
        // buffer.length as the length; for an unknown key nothing is written into it.
        byte[] buffer = new byte[1024];
        ProtocolBuffer protocolBuffer = new ProtocolBuffer(buffer, buffer.length, false);
        boolean bRemove = false;
        this.sessionLock.lock();
        try {
            TransferSession session = this.sessions.get(sessionKey);
            if (session != null)
            {
                protocolBuffer.writeBytes(g.h(errorCode), 4);
                protocolBuffer.writeLong(sessionKey);
                protocolBuffer.writeLong(session.totalSize);
                protocolBuffer.writeLong(session.offset);
                protocolBuffer.writeLong(session.transferred);
                protocolBuffer.writeInt(session.uploadState);
                protocolBuffer.writeInt(session.downloadState);
                // Written only for sessions given a path, which requestDownload does and
                // startUpload does not.
                if (session.path != null) {
                    protocolBuffer.writeString(session.path, false);
                }
                TransferSession removed;
                if (mode == 0) {
                    if ((session.downloadState == 6) || (session.downloadState == 7))
                    {
                        bRemove = false;
                    }
                    else {
                        bRemove = true;
                        removed = this.sessions.remove(Long.valueOf(sessionKey));
                        if (removed != null) {
                            // close deletes the part file if the download's output stream was
                            // still open.
                            removed.close();
                        }
                    }
                }
                else if ((session.uploadState == 1) || (session.uploadState == 2))
                {
                    bRemove = false;
                }
                else
                {
                    bRemove = true;
                    removed = this.sessions.remove(Long.valueOf(sessionKey));
                    if (removed != null)
                        removed.close();
                }
            }
        }
        finally {
            this.sessionLock.unlock();
        }
        // The order list is updated after sessionLock is released; pumpAll tolerates the gap
        // because it skips keys with no map entry.
        if (bRemove) {
            this.orderLock.lock();
            try {
                this.sessionOrder.remove(Long.valueOf(sessionKey));
            } finally {
                this.orderLock.unlock();
            }
        }

        return buffer;
    }

    public int noop() {
        return 0;
    }

    public boolean isLinked() {
        return this.linked;
    }

    /**
     * The conference's events for file sharing: the file point logged in to the room (45000) or
     * lost (45003), an own file registered (45901, also replayed for unfinished uploads) or a file
     * deleted (45904), and the file server's data for a download (9051
     * [i64 key][i64 offset][i32 length][bytes]).
     */
    public int handleMessage(int code, byte[] data, int length) {
        ProtocolBuffer in = new ProtocolBuffer(data, length, true);
        switch (code) {
            case 45000:
            case 45003:
                in.readLong();
                // Only server type 4, the file point, affects linking; the long before it is
                // skipped.
                if (in.readShort() == 4) {
                    link(code == 45000);
                }
                break;
            case 45901:
                startUpload(in);
                break;
            case 45904: {
                in.readLong();
                long key = in.readLong();
                this.sessionLock.lock();
                try {
                    TransferSession session = this.sessions.get(key);
                    // Setting upload state 0 first makes cancelTask's mode-1 message remove the
                    // upload even while it was sending or paused.
                    if (session != null && session.isUpload) {
                        session.uploadState = 0; // the file is gone: its upload ends with it
                    }
                } finally {
                    this.sessionLock.unlock();
                }
                cancelTask(key);
                break;
            }
            case 9051: {
                long key = in.readLong();
                long at = in.readLong();
                int size = in.readInt();
                boolean written;
                this.sessionLock.lock();
                try {
                    TransferSession session = this.sessions.get(key);
                    // The chunk bytes start right after the header in data, at the reader's
                    // current position.
                    written = session != null && session.receiveChunk(at, data, in.getPosition(), size);
                } finally {
                    this.sessionLock.unlock();
                }
                // Status is sent only for an accepted chunk, and that message removes the session
                // once its download has finished or failed.
                if (written) {
                    sendStatus(key);
                }
                break;
            }
            default:
                break;
        }
        return 0;
    }

    /** The sessions may send once the file point is in; the downloads ask again from where they are. */
    private void link(boolean up) {
        // Stored before the loop, so sessions created meanwhile by startUpload or requestDownload
        // copy the new value.
        this.linked = up;
        this.sessionLock.lock();
        try {
            for (TransferSession session : this.sessions.values()) {
                session.running = up;
                // A running download resends its header so the transfer continues from transferred
                // after the link returns.
                if (up && session.downloadState == 6) {
                    session.sendHeader();
                }
            }
        } finally {
            this.sessionLock.unlock();
        }
        // When the link goes down nothing can send, so wakePump returns without starting a thread.
        wakePump();
    }

    /**
     * 9001's record [i32 room][i64 request][i64 key][str path][str][i64 size][i64 uploaded][bool]
     * [i16 result]: an unfinished own file gets an upload session that sends it from the uploaded
     * size on.
     */
    private void startUpload(ProtocolBuffer in) {
        // Fields are read in the record's order; the room, request, second string and boolean are
        // skipped.
        in.readInt();
        in.readLong();
        long key = in.readLong();
        String path = in.readString(false);
        in.readString(false);
        long size = in.readLong();
        long uploaded = in.readLong();
        in.readBoolean();
        CameraFrameCallback callback = this.callback;
        // Nothing starts for a nonzero result, for a file already fully uploaded (such as 100 of
        // 100), or when no callback is registered.
        if (in.readShort() != 0 || uploaded >= size || callback == null) {
            return;
        }
        this.sessionLock.lock();
        try {
            // A replayed registration for a key already in the map is ignored, and the early
            // return also skips the order update and the pump wake.
            if (this.sessions.containsKey(key)) {
                return;
            }
            // The uploaded size goes in as the resume offset, so sendNextChunk skips that many
            // bytes when it first opens the file. Because active is false, the session stays at
            // download state 4 and sends no header.
            TransferSession session = new TransferSession(callback, g.c(key), g.e(key), "", path, key, true, false, false, uploaded, 0L, size, new File(path), null, null, this);
            session.running = this.linked;
            this.sessions.put(key, session);
        } finally {
            this.sessionLock.unlock();
        }
        this.orderLock.lock();
        try {
            this.sessionOrder.remove(Long.valueOf(key));
            this.sessionOrder.add(Long.valueOf(key));
        } finally {
            this.orderLock.unlock();
        }
        wakePump();
    }

    /** Starts the thread that pumps the uploads, unless it runs; it ends when none sends. */
    private void wakePump() {
        // The check and the set of pumping share the manager's monitor with the thread's exit, so
        // at most one pump thread runs at a time.
        synchronized (this) {
            if (this.pumping || !hasSending()) {
                return;
            }
            this.pumping = true;
        }
        Thread pump = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    pumpAll();
                    synchronized (FileShareManager.this) {
                        // A wake that arrives while the thread is deciding to exit either sees
                        // pumping still true, or waits for it to clear and then starts a new
                        // thread.
                        if (FileShareManager.this.idle || !hasSending()) {
                            FileShareManager.this.pumping = false;
                            return;
                        }
                    }
                    g.a(1L);
                }
            }
        }, "file-pump");
        pump.setDaemon(true);
        pump.start();
    }

    /**
     * True when any upload session may send now, meaning it is linked and in state 1.
     */
    private boolean hasSending() {
        this.sessionLock.lock();
        try {
            for (TransferSession session : this.sessions.values()) {
                if (session.isUpload && session.running && session.uploadState == 1) {
                    return true;
                }
            }
            return false;
        } finally {
            this.sessionLock.unlock();
        }
    }
}
