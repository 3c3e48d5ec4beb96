/*
 * Holds one int resource identifier constant; the private constructor blocks instantiation.
 */
package com.wh2007.scrshare;

public final class R$string {
    public static final int app_name = 2131558510;

    private R$string() {
    }
}
