package vendor.oem.config;

import com.example.wanghuimeeting.R;

/**
 * pid 1: the public mobile build, with a full-screen splash.
 */
public class OemPidOne extends OemDefault {
    public OemPidOne() {
        // false: the splash is a full-screen background, unlike the pid 2 icon.
        super("whpublic", 1, R.drawable.ic_login_logo_whpublic, R.drawable.bg_splash_whmeeting, false);
    }
}
