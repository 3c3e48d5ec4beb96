package vendor.oem.config;

/**
 * One OEM build's branding, picked by OemInfo from the build's pid.
 */
public interface OemDevice {
    /** Default conference service address, added to the address list on first start; "" for none. */
    String getDeviceId();

    /** Brand folder name: storage folder, log tag and update download folder. */
    String getBrand();

    /** Default login address list; "" when the user must enter one. */
    String getModel();

    /** File name of the update APK on the update server. */
    String getServerUrl();

    /** Official website URL; "" for none. */
    String getAppKey();

    /** Login-screen logo drawable. */
    int getPlatform();

    /** Build flavor 0..3; the notification id is 2007 + flavor. */
    int getFlavor();

    /** Splash drawable. */
    int getSdkLevel();

    /**
     * These four flags have no default body, so every implementation, or the OemDefault base the
     * pid classes extend, must answer them.
     */
    boolean isHolderHidden();

    /** The splash drawable is an icon shown small, not a full-screen background. */
    boolean isIconSplash();

    boolean isShowCopyRight();

    boolean isOfficialAccessEnabled();

    boolean isUpdatePromptDisabled();
}
