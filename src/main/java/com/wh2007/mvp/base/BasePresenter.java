/*
 * Gives presenters empty lifecycle hooks and a view proxy that forwards each call to the attached
 * view. Calls made through viewProxy after detachView return null instead of reaching the released
 * view.
 */
package com.wh2007.mvp.base;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 逻辑层 基类
 */
public abstract class BasePresenter<T extends MvpView> implements Presenter<T>, InvocationHandler {
    // 接口视图对象
    public T viewProxy;
    // 试图对象
    protected T view;

    /**
     * onStart() 实现视图接口对象服用
     */
    @Override
    public void onStart() {

    }

    /**
     * onRestart() 实现视图接口对象服用
     */
    @Override
    public void onRestart() {

    }

    /**
     * onResume() 实现视图接口对象服用
     */
    @Override
    public void onResume() {

    }

    /**
     * onPause() 实现视图接口对象服用
     */
    @Override
    public void onPause() {

    }

    /**
     * onStop() 实现视图接口对象服用
     */
    @Override
    public void onStop() {

    }

    /**
     * 连接视图
     * <p>
     * 对视图接口对象进行代理，
     * 代理后的对象调用里面的任意方法，
     * 都会执行其 invoke 方法
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attachView(T view) {
        this.view = view;
        // The proxy implements only the interfaces returned by getInterfaces on the view's runtime
        // class, and every call on it goes to invoke.
        viewProxy = (T) Proxy.newProxyInstance(
                view.getClass().getClassLoader(),
                view.getClass().getInterfaces(),
                this);
    }

    /**
     * 解除视图连接
     * <p>
     * 解除后业务层执行视图方法，
     * 会返回空对象方法，
     * 多个过程方法一起执行，不会终止
     */
    @Override
    public void detachView() {
        // viewProxy stays set, so later calls through it reach invoke and return null.
        this.view = null;
    }

    /**
     * Presenter作为代理类，拦截mView的所有方法
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (view == null) {
            //P 层不和 V 层绑定，或 V 层销毁解绑后，不执行 view 所有方法
            return null;
        }

        if (method == null) {
            return null;
        }
        try {
            // An exception thrown by the view method is printed and swallowed, and the caller gets
            // null.
            return method.invoke(view, args);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

}
