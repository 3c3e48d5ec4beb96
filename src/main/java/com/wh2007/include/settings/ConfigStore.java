/*
 * Extends ConfigBase with key lookup by index, key removal, and commit by key.
 */
package com.wh2007.include.settings;

public interface ConfigStore extends ConfigBase {
    int indexOf(String key);

    void remove(String key);
    void commit(String key);
}
