/*
 * Interface constant set by calling init when the interface is initialized; init reads three
 * Locale constants and always returns true.
 */
package com.wh2007.mvp.locale;

import java.util.Locale;

public interface Locales {
    boolean initialized = init();

    /**
     * 语言
     */
    static boolean init() {
        Locale simplifiedChinese = Locale.SIMPLIFIED_CHINESE;
        Locale traditionalChinese = Locale.TRADITIONAL_CHINESE;
        Locale english = Locale.ENGLISH;
        return true;
    }
}
