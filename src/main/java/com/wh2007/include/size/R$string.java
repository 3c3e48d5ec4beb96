/*
 * Holds one int constant, app_name, in a class whose private constructor blocks instantiation.
 */
package com.wh2007.include.size;

public final class R$string {
    public static final int app_name = 2131558510;
    private R$string() {
    }
}
