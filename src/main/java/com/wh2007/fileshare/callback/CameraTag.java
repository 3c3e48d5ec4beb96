/*
 * Declares an empty interface with no methods, used only as a type tag.
 */
package com.wh2007.fileshare.callback;

public interface CameraTag {
}
