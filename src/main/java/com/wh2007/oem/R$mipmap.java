/*
 * Fixed int ids for mipmap resources; the private constructor prevents instances.
 */
package com.wh2007.oem;

/**
 * 获取R.mipmap。。。
 */
public final class R$mipmap {
    public static final int ic_login_bg = 0x7f0c0000;
    public static final int ic_splash_yunhuiyi = 0x7f0c0001;
    public static final int ic_whmeeting = 0x7f0c0002;
    public static final int ic_whpublic = 0x7f0c0003;

    private R$mipmap() {
    }
}
