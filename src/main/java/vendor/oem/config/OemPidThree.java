package vendor.oem.config;

import com.example.wanghuimeeting.R;

/**
 * pid 3: the public TV build, with a full-screen splash.
 */
public class OemPidThree extends OemDefault {
    public OemPidThree() {
        // Shares the pid 1 login logo but has its own full-screen splash.
        super("whpublic_tv", 3, R.drawable.ic_login_logo_whpublic, R.drawable.bg_splash_yunhuiyi, false);
    }
}
