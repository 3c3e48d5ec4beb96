package com.wh2007.mvp.base;

/**
 * Presenter层 接口
 */
public interface Presenter<T extends MvpView> {
    /**
     * activity执行此方法，实现 activity 实例服用
     */
    void onStart();

    /**
     * activity执行此方法，实现 activity 实例服用
     */
    void onRestart();

    /**
     * activity执行此方法，实现 activity 实例服用
     */
    void onResume();

    /**
     * activity执行此方法，实现 activity 实例服用
     */
    void onPause();

    /**
     * activity执行此方法，实现 activity 实例服用
     */
    void onStop();

    /**
     * 绑定视图
     */
    void attachView(T view);

    /**
     * 解绑视图
     */
    void detachView();

}
