/*
 * Base custom view whose every constructor runs layout, ButterKnife binding, initViews and
 * initData, and which attaches its presenter while the view is in a window and detaches it, along
 * with the ButterKnife binding, when it leaves.
 */
package com.wh2007.mvp.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * 内容视图基类
 */
@SuppressWarnings("WeakerAccess")
public abstract class IRootView<T extends Presenter> extends View implements MvpView {
    // 业务逻辑层
    protected T presenter;
    // ButterKnife框架
    protected Unbinder unbinder = null;

    public IRootView(Context context) {
        super(context);
        // initView runs inside this constructor, before the subclass's own field initializers, so
        // values a subclass assigns in getLayout, initViews or initData to fields with
        // initializers are overwritten afterwards.
        initView();
    }

    public IRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public IRootView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 连接接口对象
        if (presenter != null) {
            // presenter must be set before the view is attached to be connected.
            presenter.attachView(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 解除接口对象连接
        if (presenter != null) {
            presenter.detachView();
        }
        unbinder.unbind(); // 解除绑定
    }

    /**
     * 绑定布局
     */
    protected abstract void getLayout();

    /**
     * 初始化数据
     */
    protected abstract void initData();

    /**
     * 初始化View
     */
    protected abstract void initViews();

    /**
     * 初始化自定义View
     */
    protected void initView() {
        Context context = getContext();

        // 绑定layout
        getLayout();

        // 绑定layout里面所有的views，参数为rootview
        unbinder = ButterKnife.bind(this);

        // 初始化View
        initViews();

        // 初始化数据
        initData();
    }

}
