package vendor.oem.config;

import com.example.wanghuimeeting.R;

/**
 * pid 2: the TV build, with the TV splash icon.
 */
public class OemPidTwo extends OemDefault {
    public OemPidTwo() {
        // true: the splash drawable is a small icon, as isIconSplash describes.
        super("wh2007_tv", 2, R.drawable.ic_login_logo_wh2007, R.drawable.ic_splash_wh2007_tv, true);
    }
}
