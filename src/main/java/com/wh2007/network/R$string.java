/*
 * Holds a single integer resource ID, for the string app_name.
 */
package com.wh2007.network;

public final class R$string
{

    private R$string(){
    }

    public static final int app_name = 2131558510; // 0x7f0d006e
}
