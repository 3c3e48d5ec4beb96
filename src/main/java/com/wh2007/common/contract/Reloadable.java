package com.wh2007.common.contract;

/**
 * Declares no methods; implementing it adds only the type, no behaviour.
 */
public interface Reloadable {
}
