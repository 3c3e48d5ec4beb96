package com.wh2007.conf.callback;

import com.wh2007.network.contract.NetworkContract;

/**
 * Callback used by the room manager to reach connections and to pass encoded messages upward.
 */
public interface IConfRoomCallback {
    long getLocalUserId();

    NetworkContract getConnection( short channel);
    void releaseConnection( short channel);
    int forward( char type, short segmentSize, short protocol, byte[] buffer, int length, boolean isRead);

    /**
     * The two overloads differ in argument order. This one takes the length before the buffer.
     */
    int sendMessage( int protocol, int length, byte[] buffer);
    int sendMessage( int protocol, int sessionId, byte[] buffer, int length);
}
