package com.wh2007.network.contract;

/**
 * Empty marker interface with no members; implementers gain no methods from it.
 */
public interface NetworkContractC {
}
