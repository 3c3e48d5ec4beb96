/*
 * Lists the calls a network point makes back to its manager: packet receipt, status and code
 * reports, connect and disconnect events, acknowledgements, and posting or removing Runnable
 * tasks.
 */
package com.wh2007.network.contract;

import java.net.InetSocketAddress;

/**
 * What a network point reports to its manager.
 */
public interface NetworkContractC {
    int receivePacket(int handleResult, byte[] data, int dataLen, short protocolIndex, short errorCode, int len);

    int handleStatus(int index, short code);

    int connect(int index, InetSocketAddress socketAddress, short code);

    void removeTask(String name, Runnable command);

    int onConnected(short who, InetSocketAddress socketAddr);

    int markDisconnected(short who);

    int notifyCode(int index, short you);

    int onAck(short who, short code, byte[] data, int len);

    String postTask(Runnable r, char level);
}
