/*
 * Adds no members of its own; it only extends Marker.
 */
package com.wh2007.common.contract;

public interface CommonContract extends Marker {
}
