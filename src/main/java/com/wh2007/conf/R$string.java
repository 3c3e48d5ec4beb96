/*
 * Holds one constant integer identifier, app_name, in a class nobody can instantiate.
 */
package com.wh2007.conf;

public final class R$string {
    public static final int app_name = 2131558510;

    private R$string() {
    }
}
