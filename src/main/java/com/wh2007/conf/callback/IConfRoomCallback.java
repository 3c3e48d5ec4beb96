package com.wh2007.conf.callback;

import com.wh2007.network.contract.NetworkContractA;

/**
 * Callback used by the room manager to reach connections and to pass encoded messages upward.
 */
public interface IConfRoomCallback {
    long getSelfId();

    NetworkContractA getRequest( short channel);
    void removeRequest( short channel);
    int forward( char type, short segmentSize, short protocol, byte[] buffer, int length, boolean isRead);

    /**
     * A message for the UI (45xxx, 47xxx, 65000); takes the length before the buffer.
     */
    int sendMessage( int protocol, int length, byte[] buffer);

    /**
     * An event for an engine part: target 0 media, 1 screen share, 2 file share.
     */
    int sendEvent( int target, int protocol, byte[] buffer, int length);
}
