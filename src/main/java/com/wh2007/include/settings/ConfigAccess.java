/*
 * Extends ConfigBase with key-based int reads and writes, frame lookup by key, removal, and
 * queries for enabled, dirty and last-modified state.
 */
package com.wh2007.include.settings;

import com.wh2007.include.packet.MediaFrame;

public interface ConfigAccess extends ConfigBase {
    MediaFrame getFrame(String key);

    int getValue(String key);

    long getLastModified();

    void setValue(String key, int value);

    boolean isEnabled();

    boolean isDirty();

    void remove(String key);
}
