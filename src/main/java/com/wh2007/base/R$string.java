/*
 * Holds one integer resource identifier; the private constructor blocks instantiation.
 */
package com.wh2007.base;

public final class R$string {
    public static final int app_name = 2131558510;

    private R$string() {
    }
}
