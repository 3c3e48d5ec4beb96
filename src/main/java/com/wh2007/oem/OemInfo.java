/*
 * Process-wide OEM settings facade. initialize picks one OemDevice implementation by pid and
 * stores the Application, then each static getter checks that both are set and forwards to that
 * device. All methods lock on the class, so initialization, reset and reads never interleave.
 * Calls must run initialize, then reset, then initialize again; a second initialize without reset
 * throws.
 */
package com.wh2007.oem;

import android.app.Application;

import vendor.oem.config.OemDefault;
import vendor.oem.config.OemDevice;
import vendor.oem.config.OemPidOne;
import vendor.oem.config.OemPidThree;
import vendor.oem.config.OemPidTwo;

public class OemInfo implements OemProvider {

    /**
     * Read only by the null checks in checkInitialized and isInitialized.
     */
    private static Application application;
    private static OemDevice delegate;

    /**
     * Maps pid 0 to OemDefault, 1 to OemPidOne, 2 to OemPidTwo and 3 to OemPidThree. Any other
     * pid, for example 4, throws IllegalArgumentException after application has already been
     * stored, leaving delegate as it was.
     */
    public static synchronized void initialize(int pid, Application application) {
        // Both fields must be set for this to throw, so an earlier call that failed on a bad pid
        // does not block a retry.
        if (delegate != null && OemInfo.application != null) {
            throw new IllegalStateException("Oem info already initialize!");
        }
        OemInfo.application = application;
        switch (pid){
            case 0:
                delegate = new OemDefault();
                break;

            case 1:
                delegate = new OemPidOne();
                break;

            case 2:
                delegate = new OemPidTwo();
                break;

            case 3:
                delegate = new OemPidThree();
                break;

            default:
                throw new IllegalArgumentException("Initialize failed, wrong pid!");
        }
    }

    /**
     * Guards each getter; throws IllegalStateException unless both delegate and application are
     * non-null.
     */
    private static synchronized void checkInitialized() {
        if (delegate == null || application == null) {
            throw new IllegalStateException("Oem info must initialize first!");
        }
    }

    /**
     * Clears both fields so initialize may run again; getters throw until it does.
     */
    public static synchronized void reset() {
        application = null;
        delegate = null;
    }

    public static synchronized String getDeviceId() {
        checkInitialized();
        return delegate.getDeviceId();
    }

    public static synchronized String getBrand() {
        checkInitialized();
        return delegate.getBrand();
    }

    public static synchronized String getModel() {
        checkInitialized();
        return delegate.getModel();
    }

    public static synchronized int getPlatform() {
        checkInitialized();
        return delegate.getPlatform();
    }

    public static synchronized int getFlavor() {
        checkInitialized();
        return delegate.getFlavor();
    }

    public static synchronized int getSdkLevel() {
        checkInitialized();
        return delegate.getSdkLevel();
    }

    public static synchronized String getServerUrl() {
        checkInitialized();
        return delegate.getServerUrl();
    }

    public static synchronized String getAppKey() {
        checkInitialized();
        return delegate.getAppKey();
    }

    public static synchronized boolean isHolderHidden() {
        checkInitialized();
        return delegate.isHolderHidden();
    }

    public static synchronized boolean isIconSplash() {
        checkInitialized();
        return delegate.isIconSplash();
    }

    public static synchronized boolean isShowCopyRight() {
        checkInitialized();
        return delegate.isShowCopyRight();
    }

    public static synchronized boolean isOfficialAccessEnabled() {
        checkInitialized();
        return delegate.isOfficialAccessEnabled();
    }

    public static synchronized boolean isUpdatePromptDisabled() {
        checkInitialized();
        return delegate.isUpdatePromptDisabled();
    }

    public static synchronized boolean isInitialized() {
        return delegate != null && application != null;
    }
}
