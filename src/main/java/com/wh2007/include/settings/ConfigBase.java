/*
 * An empty interface with no methods, extended by ConfigAccess and ConfigStore.
 */
package com.wh2007.include.settings;

public interface ConfigBase {
}
