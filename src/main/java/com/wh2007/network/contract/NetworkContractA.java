package com.wh2007.network.contract;

/**
 * 网络接口
 */
public interface NetworkContractA {
}
