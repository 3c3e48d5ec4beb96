/*
 * Base activity for screens that pair a layout with a presenter: onCreate registers the screen
 * with AppActivityManager, sets up the window, inflates layoutId, binds views with ButterKnife,
 * runs initData and then attaches the presenter. Start, restart, resume, pause and stop are logged
 * and forwarded to the presenter when MVP is on, and onDestroy detaches and drops it. The
 * presenter must be assigned, for example through MvpBinder, by the end of initData to be
 * attached. finish also removes the screen from the manager's stack.
 */
package com.wh2007.mvp.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.wh2007.mvp.app.AppActivityManager;

import app.log.Logger;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.lang.reflect.Field;

/**
 * Activity 基类
 */
@SuppressWarnings("WeakerAccess")
public abstract class IBaseMvpActivity<T extends Presenter> extends FragmentActivity implements MvpView {
    public final String tag = getClass().getSimpleName();
    protected int layoutId = 0;
    // 状态栏颜色
    protected int statusBarColor = 0;
    // 控制点击事件
    protected long lastClickTime = 0;
    // 是否设置状态栏颜色
    protected boolean useStatusBarColor = false;
    // 为false时禁止截屏
    protected boolean showStatusBar = true;
    // 是否使用mvp，默认开启
    private boolean useMvp = true;
    // 是否纳入activity管理
    private boolean useActivityStack = true;
    // 业务逻辑层
    public T presenter;
    // 用于获取intent传输的值
    protected Intent intent = null;
    /**
     * Set to this in initWindow, so it stays null when useMvp is false.
     */
    protected Activity activity = null;
    // ButterKnife框架
    private Unbinder unbinder = null;

    public IBaseMvpActivity(int layoutId) {
        this.layoutId = layoutId;
    }

    public IBaseMvpActivity(int layoutId, boolean showStatusBar) {
        this.layoutId = layoutId;
        this.showStatusBar = showStatusBar;
    }

    /**
     * Sets useStatusBarColor, yet a statusBarColor of 0 is still skipped by initWindow; the value
     * is a color resource ID.
     */
    public IBaseMvpActivity(int layoutId, int statusBarColor) {
        this.layoutId = layoutId;
        this.statusBarColor = statusBarColor;
        this.useStatusBarColor = true;
    }

    /**
     * The only constructor that sets useActivityStack; all others keep stack tracking on.
     */
    public IBaseMvpActivity(int layoutId, int statusBarColor, boolean showStatusBar, boolean useActivityStack) {
        this.layoutId = layoutId;
        this.statusBarColor = statusBarColor;
        this.useStatusBarColor = true;
        this.showStatusBar = showStatusBar;
        this.useActivityStack = useActivityStack;
    }

    /**
     * cd时间
     */
    protected final static long MIN_CLICK_DELAY_TIME = 300;

    /**
     * 防止重复点击
     */
    @Override
    public boolean isFastClick() {
        // Example: with lastClickTime 1000, a tap at 1200 is 200 ms later and returns true without
        // updating the time; a tap at 1350 is 350 ms later, returns false and becomes the new
        // reference.
        long curClickTime = System.currentTimeMillis();
        long timeD = curClickTime - lastClickTime;
        if (timeD >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = curClickTime;
            return false;
        }
        return true;
    }

    @Override
    public Intent getIntentData() {
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(tag + "------>" + "onCreate");
        // Runs before the useMvp check, so screens without MVP are still tracked.
        if (useActivityStack) {
            AppActivityManager.getInstance().pushActivity(this);
        }
        // setUseMvp must run before onCreate to matter; with MVP off, window setup, layout,
        // intent, binding and initData are all skipped.
        if (!useMvp) return;
        initWindow();
        // 设置布局
        setContentView(layoutId);
        // 数据转递
        initIntent();
        // 绑定layout里面所有的views，参数为rootview
        unbinder = ButterKnife.bind(this);
        // 初始化数据
        initData();
        // 连接视图对象
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (useMvp) {
            if (presenter != null) {
                // 解除连接
                presenter.detachView();
                // Detached before super.onDestroy, so any proxy calls the presenter still makes
                // return null from here on.
                presenter = null;
            }
        }
        super.onDestroy();
        Logger.debug(tag + "------>" + "onDestroy");
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug(tag + "------>" + "onPause");
        if (useMvp) {
            if (presenter != null) {
                presenter.onPause();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.debug(tag + "------>" + "onRestart");
        if (useMvp) {
            if (presenter != null) {
                presenter.onRestart();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(tag + "------>" + "onResume");
        // Drops stack entries above this screen, without finishing them, so it becomes the top.
        // This runs even when useActivityStack is false, and a screen that was never pushed
        // empties the stack.
        AppActivityManager.getInstance().popAbove(this);
        if (useMvp) {
            if (presenter != null) {
                presenter.onResume();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug(tag + "------>" + "onStart");
        if (useMvp) {
            if (presenter != null) {
                presenter.onStart();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug(tag + "------>" + "onStop");
        if (useMvp) {
            if (presenter != null) {
                presenter.onStop();
            }
        }
    }

    @Override
    public void finish() {
        Logger.debug(tag + "------>" + "finish");
        // Removed before super.finish, so the manager's finish loops find this entry already gone.
        AppActivityManager.getInstance().removeActivity(this);
        super.finish();
    }

    /**
     * 设置竖屏显示
     */
    protected void setPortrait() {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * 布局组件前的配置项
     */
    protected abstract void initPreLayout();

    /**
     * 初始化视图以及数据
     */
    protected abstract void initData();

    /**
     * 接收传输过来的值
     */
    protected void initIntent() {
        intent = getIntent();
    }

    /**
     * 窗口设置
     */
    protected void initWindow() {
        // Applies only on API 21 and up, and only when a non-zero color resource was given.
        if (statusBarColor != 0 && useStatusBarColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // From API 24 the DecorView field mSemiTransparentStatusBarColor is set to transparent
            // by reflection; any failure is printed and the rest of the setup still runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {// android 7.0开始 反射
                try {
                    Class<?> decorViewClazz = Class.forName("com.android.internal.policy.DecorView");
                    Field field = decorViewClazz.getDeclaredField("mSemiTransparentStatusBarColor");
                    field.setAccessible(true);
                    field.setInt(window.getDecorView(), Color.TRANSPARENT);  //改为透明
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }
            window.setStatusBarColor(getResources().getColor(statusBarColor));
        }
        // 禁止截屏
        if (!showStatusBar) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        activity = this;

        // Subclass setup runs before setContentView, and then every screen is locked to portrait.
        initPreLayout();
        // 设置竖屏显示(禁止横屏)
        setPortrait();
    }

    /**
     * 默认使用mvp
     */
    protected void setUseMvp(boolean useMvp) {
        this.useMvp = useMvp;
    }

}
