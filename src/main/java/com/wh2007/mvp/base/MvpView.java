package com.wh2007.mvp.base;

import android.content.Context;
import android.content.Intent;

/**
 * MVP View 层
 */
public interface MvpView {
    /**
     * 获取此view.class对应的context
     *
     * @return context
     */
    Context getContext();

    /**
     * 获取action intent中所有可用数据
     * Get all available data included in the intent of action
     *
     * @return data
     */
    Intent getIntentData();

    /**
     * Closes the progress dialog, if one shows.
     */
    void dismissLoading();

    /**
     * 显示消息
     */
    void showMessage(String msg);

    /**
     * 显示警告
     */
    void showWarning(String msg);

    /**
     * 显示提示
     */
    void showToast(String msg);

    /**
     * Closes this screen.
     */
    void finishView();

    /**
     * 是否为快速重复点击
     */
    boolean isFastClick();
}
