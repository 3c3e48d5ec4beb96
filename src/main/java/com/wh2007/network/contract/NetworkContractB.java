package com.wh2007.network.contract;

/**
 * Manager of the network points: creates them and sends packets through them.
 */
public interface NetworkContractB {
    NetworkContractA createPoint();

    void setSink(NetworkContractD sink);

    void clearQueues();

    int sendPacket(short who, short code, byte[] data, int len, boolean needcompress);
}
