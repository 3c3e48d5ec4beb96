package com.wh2007.common.contract;

/**
 * Declares no members, so implementing it adds only the type itself.
 */
public interface Marker {
}
