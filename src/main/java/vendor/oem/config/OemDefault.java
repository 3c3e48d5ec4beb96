/*
 * Supplies a device profile from five fixed values. The public constructor fills in the default
 * brand and its drawables, and subclasses pass their own through the protected constructor.
 * Several getters return one of these values under another name, and the device id, model and app
 * key are empty.
 */
package vendor.oem.config;

import com.example.wanghuimeeting.R;

/**
 * pid 0: the default mobile build, with the splash icon and the copyright line.
 */
public class OemDefault implements OemDevice {
    private final String brand;
    private final int flavor;
    private final int loginLogo;
    private final int splash;
    private final boolean iconSplash;

    public OemDefault() {
        this("wh2007", 0, R.drawable.ic_login_logo_wh2007, R.drawable.ic_splash_wh2007, true);
    }

    protected OemDefault(String brand, int flavor, int loginLogo, int splash, boolean iconSplash) {
        this.brand = brand;
        this.flavor = flavor;
        this.loginLogo = loginLogo;
        this.splash = splash;
        this.iconSplash = iconSplash;
    }

    @Override
    public String getDeviceId() {
        return "";
    }

    @Override
    public String getBrand() {
        return brand;
    }

    @Override
    public String getModel() {
        return "";
    }

    @Override
    public String getServerUrl() {
        // The brand with ".apk" appended, "wh2007.apk" by default.
        return brand + ".apk";
    }

    @Override
    public String getAppKey() {
        return "";
    }

    @Override
    public int getPlatform() {
        // Returns the login logo drawable id given to the constructor.
        return loginLogo;
    }

    @Override
    public int getFlavor() {
        return flavor;
    }

    @Override
    public int getSdkLevel() {
        // Returns the splash drawable id given to the constructor.
        return splash;
    }

    /** A full-screen splash background covers the holder. */
    @Override
    public boolean isHolderHidden() {
        return !iconSplash;
    }

    @Override
    public boolean isIconSplash() {
        return iconSplash;
    }

    @Override
    public boolean isShowCopyRight() {
        return iconSplash;
    }

    /** No build has a website to open. */
    @Override
    public boolean isOfficialAccessEnabled() {
        return false;
    }

    @Override
    public boolean isUpdatePromptDisabled() {
        return false;
    }
}
