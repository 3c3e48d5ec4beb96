/*
 * Base fragment that inflates layoutId once and reuses that view, binds it with ButterKnife,
 * connects the presenter in onCreateView and disconnects it in onDetach, and forwards start, stop,
 * pause and resume to the presenter. It also loads data lazily: lazyFetchData runs once the view
 * exists and the fragment is visible to the user, and again after the view is recreated. Subclass
 * hooks run in this order: initViews and initArgs on attach, setupViews while creating the view,
 * initAfterActivityCreated once the host activity is created.
 */
package com.wh2007.mvp.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.log.Logger;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * 碎片基类
 */
@SuppressWarnings("WeakerAccess")
public abstract class IBaseMvpFragment<T extends Presenter> extends Fragment implements MvpView {
    public final String tag = getClass().getSimpleName();
    protected int layoutId = 0;
    // 根视图
    protected View rootView;
    // 业务逻辑层
    protected T presenter;

    protected Context context;
    private boolean viewCreated = false;
    private boolean dataLoaded = false;

    // ButterKnife框架
    protected Unbinder unbinder = null;

    protected boolean started = false;

    public IBaseMvpFragment(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug(tag + "------>" + "onActivityCreated");
        initAfterActivityCreated();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.debug(tag + "------>" + "onAttach");
        // Falls back to the host activity when the framework passes null.
        if (context != null) {
            this.context = context;
        } else {
            this.context = getActivity();
        }
        // 在绑定上下文时，初始化view
        initViews();
        // initViews runs before onCreateView, so rootView is still null here on a first attach.
        initArgs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(tag + "------>" + "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(tag + "------>" + "onCreateView");
        // Inflated only once; later view creations reuse the same root.
        if (rootView == null) {
            rootView = inflater.inflate(layoutId, container, false);
        }
        // 判断 rootview 是否已有parent，如果有，就需要将 rootview 从 parent 中移除
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A view can have only one parent, so the reused root is removed from its old container
        // before being returned.
        if (parent != null) {
            parent.removeView(rootView);
        }
        // 绑定layout里面所有的views，参数为rootview
        unbinder = ButterKnife.bind(this, rootView);
        // 可覆盖的视图设置
        setupViews(inflater);

        // 连接视图对象
        if (presenter != null) {
            presenter.attachView(this);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(tag + "------>" + "onDestroy");
        if (unbinder != null) {
            unbinder.unbind(); // 解除绑定
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.debug(tag + "------>" + "onDestroyView");
        // Resetting both flags makes the next view creation load data again.
        dataLoaded = false;
        viewCreated = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.debug(tag + "------>" + "onDetach");
        // Detaching here rather than in onDestroyView keeps the presenter attached across view
        // recreation, while attachView runs again each time the view is built.
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(tag + "------>" + "onPause");
        if (presenter != null) {
            presenter.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(tag + "------>" + "onResume");
        if (presenter != null) {
            presenter.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug(tag + "------>" + "onStart");
        // True between onStart and onStop.
        started = true;
        if (presenter != null) {
            presenter.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug(tag + "------>" + "onStop");
        started = false;
        if (presenter != null) {
            presenter.onStop();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.debug(tag + "------>" + "onViewCreated");
        viewCreated = true;
        tryLazyLoad();
    }

    protected void initArgs() {
        Intent activityIntent = getActivity().getIntent();
        // 更多的与view无关的初始化工作
    }

    protected void initAfterActivityCreated() {
        //当fragment所对应的activity已经执行完毕其onCreate方法的时候调用
    }

    /**
     * 设置当前Fragment是否在ViewPager中可见
     *
     * @param isVisibleToUser 对用户是否可见
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only a true hint can trigger loading; becoming hidden changes nothing.
        if (isVisibleToUser) {
            tryLazyLoad();
        }
    }

    private void tryLazyLoad() {
        // 对用户可见，并且未加载数据，并且view 已经创建，则加载数据
        if (getUserVisibleHint() && !dataLoaded && viewCreated) {
            // Set before the fetch so a repeat call during loading cannot start a second one.
            dataLoaded = true;
            lazyFetchData();
        }
    }

    /**
     * 在 onAttach 中调用，初始化view
     */
    protected abstract void initViews();

    /**
     * 只有当setUserVisibleHint为true时才会被调用的FetchData()
     */
    protected void lazyFetchData() {
        Logger.debug(tag + "------>" + "lazyFetchData");
    }

    /**
     * 在 onCreateView 中调用，子类可覆盖该方法设置视图
     */
    protected void setupViews(LayoutInflater inflater) {
    }

}
