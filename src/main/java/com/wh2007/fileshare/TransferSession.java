/*
 * Carries one upload or download and does its file I/O. An upload reads the source file in chunks
 * of up to 4000 bytes per sendNextChunk call, and a download writes incoming chunks to the part
 * file in receiveChunk. FileShareManager owns the sessions, calls them under its sessionLock and
 * closes them when it removes them. The session reports back through the manager's sendStatus and
 * sendTaskUpdate and sends its own frames through the callback.
 */
package com.wh2007.fileshare;

import com.wh2007.fileshare.callback.CameraFrameCallback;
import com.wh2007.open.handler.ProtocolBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One transfer's state. Upload states: 0 error, 1 sending, 2 paused, 3 done. Download states: 4
 * idle, 5 failed, 6 running, 7 paused, 8 done. running: the file point is in, so it may send.
 */
class TransferSession
{
    long sessionId;
    String path;
    boolean isUpload;
    boolean active;
    int uploadState;
    int downloadState;
    boolean running;
    /**
     * Download bytes received so far, which is also the offset the next chunk must carry.
     */
    long transferred;
    CameraFrameCallback callback;
    FileShareManager manager;
    File sourceFile;
    File partFile;
    FileInputStream input = null;
    FileOutputStream output = null;
    /**
     * Upload position, counted in bytes already sent from the source file.
     */
    long offset;
    long totalSize;
    /**
     * Where the next opened upload stream starts; reset to 0 once the stream has skipped to it.
     */
    long resumeOffset;

    /**
     * Rejects a null callback or manager. Upload sessions start in upload state 1 and others in 3.
     * An active session starts downloading (6) and sends its header at once, while an inactive one
     * is idle (4).
     */
    TransferSession(CameraFrameCallback callback, long userNumber, long fileId, String nickName, String fileName, long sessionId, boolean isUpload, boolean active, boolean isDownload, long resumeOffset, long transferred, long totalSize, File sourceFile, File partFile, String path, FileShareManager manager) {
        if (callback == null) {
            throw new NullPointerException("IFileShareCallback can't be null !");
        }
        if (manager == null) {
            throw new NullPointerException("FileShareManager can't be null in session !");
        }
        this.callback = callback;
        this.sourceFile = sourceFile;
        this.partFile = partFile;
        this.path = path;
        this.sessionId = sessionId;
        this.isUpload = isUpload;
        this.resumeOffset = resumeOffset;
        this.transferred = transferred;
        this.totalSize = totalSize;
        this.active = active;
        this.manager = manager;
        this.running = false;
        if (isUpload) {
            this.uploadState = 1;
        }
        else {
            this.uploadState = 3;
        }

        if (active) {
            this.downloadState = 6;
            sendHeader();
        }
        else {
            this.downloadState = 4;
        }
    }

    /**
     * Sends frame 9053 with the session id, active flag and transferred count without checking
     * running; returns the callback's result, or -5494 once close has dropped it.
     */
    int sendHeader() {
        byte[] buffer = new byte[256];
        ProtocolBuffer protocolBuffer = new ProtocolBuffer(buffer, buffer.length, false);
        protocolBuffer.writeLong(this.sessionId);
        protocolBuffer.writeBoolean(this.active);
        protocolBuffer.writeLong(this.transferred);
        CameraFrameCallback callback = this.callback;
        if (callback == null)
            return -5494;
        int result = callback.onFrame((char) 4, (short)0, (short)9053, buffer, protocolBuffer.getPosition(), true);
        return result;
    }

    /**
     * Sends one chunk per call, and only for a running upload in state 1. With totalSize 10000 and
     * offset 0, three calls send 4000, 4000 and 2000 bytes; the fourth finds offset equal to
     * totalSize and marks the upload finished. A missing file gives -5535, a directory or
     * unreadable file -5534, and an I/O failure or short read -5533.
     */
    void sendNextChunk() {
        if (!this.isUpload)
            return;
        if ((!this.running) || (this.uploadState != 1))
            return;
        int nErrCode = 0;
        if ((this.sourceFile == null) || (!this.sourceFile.exists())) {
            nErrCode = -5535;
        }
        else if ((this.sourceFile.isDirectory()) || (!this.sourceFile.canRead())) {
            nErrCode = -5534;
        }
        else {
            nErrCode = -5533;
            try {
                if (this.input == null) {
                    this.input = new FileInputStream(this.sourceFile);
                    // A fresh stream with no resume point takes the current offset, so the file
                    // reopens where sending stopped.
                    if (this.resumeOffset <= 0L)
                        this.resumeOffset = (this.offset + 0L);
                }
                if (this.resumeOffset > 0L) {
                    // Skipping once and then zeroing resumeOffset keeps later calls reading
                    // sequentially from the open stream.
                    this.input.skip(this.resumeOffset);
                    this.offset = this.resumeOffset;
                    this.resumeOffset = 0L;
                }
                int nSendLen;
                // A total size of zero or less, or an offset that reaches it exactly, goes to the
                // else branch and finishes the upload.
                if ((this.totalSize > 0L) && (this.offset != this.totalSize))
                {
                    int nHeadLen = 128;
                    long lRemain = this.totalSize - this.offset;

                    nSendLen = lRemain > 4000L ? 4000 : (int)lRemain;
                    // Reached only when offset has passed totalSize; for example, offset 10500 of
                    // 10000 gives a negative remainder.
                    if (nSendLen <= 0) {
                        if (this.input != null) {
                            this.input.close();
                            this.input = null;
                        }

                        markFinished();
                        return;
                    }
                    // The ProtocolBuffer is limited to the first 128 bytes. The data is read in
                    // right after the header's written end, and the frame length is that position
                    // plus the bytes read.
                    byte[] buffer = new byte[nHeadLen + nSendLen];
                    ProtocolBuffer protocolBuffer = new ProtocolBuffer(buffer, 128, false);
                    protocolBuffer.writeLong(this.sessionId);
                    protocolBuffer.writeLong(this.offset);
                    protocolBuffer.writeInt(nSendLen);

                    int bytesRead = this.input.read(buffer, protocolBuffer.getPosition(), nSendLen);
                    if (bytesRead != nSendLen)
                    {
                        // a short read is reported as an error below
                        if (this.input != null) {
                            this.input.close();
                            this.input = null;
                        }
                    }
                    else
                    {
                        CameraFrameCallback callback = this.callback;
                        if (callback != null) {
                            callback.onFrame((char) 4, (short)0, (short)9051, buffer, protocolBuffer.getPosition() + bytesRead, true);
                        }

                        this.offset += bytesRead;
                        nErrCode = 0;
                    }
                }
                else
                {
                    if (this.input != null) {
                        this.input.close();
                        this.input = null;
                    }

                    markFinished();
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    if (this.input != null) {
                        this.input.close();
                        this.input = null;
                    }
                    nErrCode = -5533;
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        if (nErrCode != 0) {
            // Any error stops the upload in state 0 and clears both offsets, so a later resume
            // restarts from byte 0.
            this.uploadState = 0;
            this.offset = 0L;
            this.resumeOffset = 0L;
            if (this.manager == null)
                return;
            this.manager.sendTaskUpdate(this.sessionId, nErrCode);
        }
    }

    /**
     * Writes a chunk of the download at its offset while the download runs (state 6), opening the
     * output on the first one (appending when it resumes); a chunk for another offset, sent
     * before a pause or a resume, is left out. The last byte closes the output (state 8), an error
     * ends the download (state 5). Returns whether the chunk was taken.
     */
    boolean receiveChunk(long at, byte[] data, int start, int length) {
        // A chunk whose offset differs from transferred, such as one at 4000 when 6000 bytes are
        // already written, is refused, and the manager then sends no status.
        if ((this.downloadState != 6) || (at != this.transferred) || (this.partFile == null)) {
            return false;
        }
        try {
            if (this.output == null) {
                this.output = new FileOutputStream(this.partFile, this.transferred > 0L);
            }
            this.output.write(data, start, length);
            this.transferred += length;
            // With totalSize 10000, a 4000-byte chunk at 6000 brings transferred to 10000 and ends
            // the download in state 8.
            if (this.transferred >= this.totalSize) {
                this.output.close();
                this.output = null;
                this.downloadState = 8;
            }
        } catch (IOException e) {
            e.printStackTrace();
            this.downloadState = 5;
        }
        // Also true after an I/O error, so the manager reports the failed state and removes the
        // session.
        return true;
    }

    /**
     * Clearing isUpload stops sendNextChunk and hasSending from treating this session as a sending
     * upload. sendStatus then removes it when its download state is neither 6 nor 7.
     */
    void markFinished() {
        this.uploadState = 3;
        this.resumeOffset = (this.offset = this.totalSize);
        this.isUpload = false;
        if (this.manager == null)
            return;
        this.manager.sendStatus(this.sessionId);
    }

    /**
     * Releases the streams, then drops callback and manager so that later frames and reports
     * through them are skipped. The part file is deleted only if an output stream was still open
     * and closed cleanly. receiveChunk nulls output after the last byte, so a finished file stays.
     */
    void close() {
        boolean result = false;
        try {
            if (this.input != null) {
                this.input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (this.output != null) {
                this.output.close();
                result = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if ((result) && (this.partFile != null))
                this.partFile.delete();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        this.callback = null;
        this.manager = null;
    }

    /**
     * Returns 0, or -5494 when resuming an upload without a callback. Case 1 ignores a session
     * already in state 1; for an upload it sends frame 2 and falls through to case 2, which
     * assigns the same state again. Case 4 resets the download and deletes the part file unless
     * the session was already idle. Case 6 sends the header and falls through to 7, which stores 6
     * again. Other values change nothing.
     */
    int changeState(int state) {
        int result = 0;
        switch (state)
        {
            case 1:
                if (1 == this.uploadState)
                    break;
                this.uploadState = state;
                if (this.isUpload) {
                    CameraFrameCallback callback = this.callback;
                    if (callback == null) {
                        result = -5494;
                        break;
                    }
                    result = callback.onFrame((char) 4, (short)0, (short)2, null, 0, false);
                }
            case 2:
                this.uploadState = state;
                break;
            case 4:
                this.transferred = 0L;
                this.active = false;
                if (this.downloadState != 4)
                {
                    if (this.partFile != null)
                        this.partFile.delete();
                }
                this.downloadState = state;
                break;
            case 6:
                this.downloadState = state;
                sendHeader();
            case 7:
                this.downloadState = state;
                break;
        }
        return result;
    }
}
