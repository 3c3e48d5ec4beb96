/*
 * Fixed int ids for string resources; the private constructor prevents instances.
 */
package com.wh2007.oem;

public final class R$string {
    public static final int app_wh_mobile = 0x7f0d0070;
    public static final int app_wh_mobile_public = 0x7f0d0071;
    public static final int app_wh_tv = 0x7f0d0072;
    public static final int app_wh_tv_public = 0x7f0d0073;

    private R$string() {
    }
}
