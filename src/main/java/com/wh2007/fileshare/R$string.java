/*
 * Holds one int constant, app_name, in a class whose private constructor blocks instances.
 */
package com.wh2007.fileshare;

public final class R$string
{
    public static final int app_name = 2131558510;
    
    private R$string() {
    }
}
