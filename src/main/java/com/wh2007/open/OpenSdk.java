/*
 * Static holder for the Application and two debug flags used by the SDK. initialize must run
 * first: getContext, getResources, getAssets and getString throw IllegalStateException until an
 * Application is stored. The two mode flags default to false and are set independently of
 * initialization.
 */
package com.wh2007.open;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

/**
 * Open Sdk
 */
public class OpenSdk {
    private static Application application;

    //测试
    private static boolean testMode;

    private static boolean debugMode;

    /**
     * 初始化
     * @param application content
     */
    public static synchronized void initialize(Application application) {
        // A repeated call with a non-null Application replaces the stored one; only null is
        // refused.
        if(application == null)
            throw new IllegalStateException("init failed, Application can not be null !");

        OpenSdk.application = application;
    }

    public static synchronized void setDebugMode(boolean debugMode) {
        OpenSdk.debugMode = debugMode;
    }

    /**
     * context
     * @return context
     */
    public static synchronized Context getContext() {
        if(application != null){
            return application;
        }else{
            throw new IllegalStateException("getContext failed, SDK has not been initialed !");
        }
    }

    /**
     * resources
     * @return resources
     */
    public static synchronized Resources getResources() {
        if(application != null){
            return application.getResources();
        }else{
            throw new IllegalStateException("getResources failed, SDK has not been initialed !");
        }
    }

    public static synchronized boolean isTestMode() {
        return testMode;
    }

    public static synchronized boolean isDebugMode() {
        return debugMode;
    }

    /**
     * 检查是否失效
     * @return 始终返回 false
     */
    public static boolean isDisabled() {
        // The empty block only waits for any thread holding the class lock; the result is always
        // false.
        synchronized (OpenSdk.class) {
        }
        return false;
    }

    /**
     * 获取内置assets
     * @return assets
     */
    public static synchronized AssetManager getAssets() {
        if(application != null){
            return application.getAssets();
        }else{
            throw new IllegalStateException("getAssets failed, SDK has not been initialed !");
        }
    }

    public static synchronized boolean isInitialized() {
        return application != null;
    }

    public static synchronized void setTestMode(boolean testMode) {
        OpenSdk.testMode = testMode;
    }

    /**
     * 获取资源文件String
     * @param id 主键
     * @return String
     */
    public static synchronized String getString(int id){
        // Goes through getResources, so it throws IllegalStateException before initialize; an
        // unknown id makes Resources throw NotFoundException.
        return getResources().getString(id);
    }

    /**
     * Not synchronized itself, but takes the class lock through getString.
     */
    public static String getString3(int id) {
        return getString(id);
    }
}
