package com.wh2007.conf.callback;

import com.wh2007.network.contract.NetworkContract;

/**
 * Network request function
 *
 */
public interface ConfNetworkHandler {
	/**
	 * Overloads send either a bare typed request on a channel or a prepared contract, optionally
	 * with a level.
	 */
	int sendContract(short channel, char type, short dataId);
	
	int sendData(short channel, short dataId, byte[] body, int length);
	
	int sendContract(NetworkContract contract);

	int sendContract(NetworkContract contract, int level);

	int sendCommand(int iChannel, short dataId);
}
