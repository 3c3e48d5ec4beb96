package com.wh2007.base.b;

/**
 * 内存池的入口
 */
public interface PoolEntry {

}
