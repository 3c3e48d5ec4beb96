/*
 * Holds the generated resource id of the app name string.
 */
package com.wh2007.media;

public final class R$string {
    public static final int app_name = 2131558510;

    private R$string() {
    }
}
