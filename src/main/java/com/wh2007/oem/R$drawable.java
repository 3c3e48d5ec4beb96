/*
 * Holds fixed int ids for drawable resources, one constant each; the private constructor keeps the
 * class from being instantiated.
 */
package com.wh2007.oem;

/**
 * 获取R.drawable。。。
 */
public final class R$drawable {
    public static final int bg_splash_whmeeting = 0x7f070060;
    public static final int bg_splash_yunhuiyi = 0x7f070061;
    public static final int ic_login_logo_wh2007 = 0x7f0700b1;
    public static final int ic_login_logo_whpublic = 0x7f0700b2;
    public static final int ic_splash_wh2007 = 0x7f0700db;
    public static final int ic_splash_wh2007_tv = 0x7f0700dc;

    private R$drawable() {
    }
}
