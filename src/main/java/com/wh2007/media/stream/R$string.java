/*
 * Single resource id constant for app_name; cannot be instantiated.
 */
package com.wh2007.media.stream;

public final class R$string {
    public static final int app_name = 2131558510;

    private R$string() {}
}
