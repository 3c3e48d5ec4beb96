/*
 * Holds the app_name string resource id; the private constructor prevents any instance.
 */
package com.wh2007.hardware;

public final class R$string {
    public static final int app_name = 2131558510;

    private R$string() {
    }
}
