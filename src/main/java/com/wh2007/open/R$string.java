/*
 * One fixed int string resource id; instances are blocked.
 */
package com.wh2007.open;

public final class R$string {
    public static final int app_name = 0x7f0d006e;

    private R$string() {
    }
}
