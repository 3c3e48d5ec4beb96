/*
 * Base MVP fragment that passes its layout id to IBaseMvpFragment and leaves initViews empty.
 */
package com.wh2007.common.ui;

import com.wh2007.mvp.base.IBaseMvpFragment;
import com.wh2007.mvp.base.Presenter;

public abstract class BaseFragment<T extends Presenter> extends IBaseMvpFragment<T> {
    public BaseFragment(int layoutId) {
        super(layoutId);
    }

    @Override
    protected void initViews() {
    }
}
