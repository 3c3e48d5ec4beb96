package com.wh2007.conf.callback;

import com.wh2007.network.contract.NetworkContractA;

/**
 * Network request function
 *
 */
public interface ConfNetworkHandler {
	/**
	 * Status of a point of server type 3, 4 or 5, reported through the manager's handleStatus.
	 */
	int onStatus(short channel, char type, short dataId);

	/** A packet (cmd dataId) other than the login reply arrived on point channel. */
	int onPacket(short channel, short dataId, byte[] body, int length);

	/** The point's connection closed. */
	int onComplete(NetworkContractA contract);

	/** Login result of a point (263's result masked to 16 bits), or its connect failure code. */
	int onResult(NetworkContractA contract, int level);

	int onCode(int iChannel, short dataId);
}
