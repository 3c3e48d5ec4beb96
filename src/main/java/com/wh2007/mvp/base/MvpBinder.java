/*
 * Static helpers that store a presenter in an activity's or fragment's presenter field; they must
 * run before onCreate finishes or before onCreateView for that presenter to be attached.
 */
package com.wh2007.mvp.base;

import binding.PresenterBinder;

/**
 * Presenter绑定到Activity或者Fragment
 */
public final class MvpBinder<T extends Presenter> implements PresenterBinder<IBaseMvpActivity<T>> {

    /**
     * 绑定 Activity
     */
    public static <T extends Presenter> void bindPresenter(final IBaseMvpActivity<T> activity, T presenter) {
        activity.presenter = presenter;
    }

    /**
     * 绑定 Fragment
     */
    public static <T extends Presenter> void bindPresenter(IBaseMvpFragment<T> fragment, T presenter) {
        fragment.presenter = presenter;
    }
}
