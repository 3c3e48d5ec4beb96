/*
 * Extends BlockCanaryContext without overrides, so every library default applies.
 */
package com.wh2007.mvp.app;

import com.github.moduth.blockcanary.BlockCanaryContext;

public class AppBCContext extends BlockCanaryContext {
}
