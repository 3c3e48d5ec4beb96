package com.wh2007.common.callback;

/**
 * Declares no members, so implementing it adds no methods.
 */
public interface Tracker {
}
