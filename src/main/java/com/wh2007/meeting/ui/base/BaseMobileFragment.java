/*
 * Base for the app's fragments: it builds a dependency component from the app-wide one and shows
 * its own short toasts. Message, loading and finish requests are handed to the host activity,
 * which must implement MvpView because several methods cast getActivity() to it. The fields
 * started and context come from BaseFragment; started gates the fragment toast and context backs
 * it.
 */
package com.wh2007.meeting.ui.base;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.wh2007.common.contract.Reloadable;
import com.wh2007.common.ui.BaseFragment;
import com.wh2007.meeting.di.module.FragmentModule;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.meeting.component.FragmentComponent;
import com.wh2007.meeting.component.FragmentComponentImpl;
import com.wh2007.meeting.listener.ControlEvents;
import com.wh2007.meeting.listener.MeetingEvents;
import com.wh2007.meeting.listener.MeetingLifecycle;
import com.wh2007.meeting.listener.SchemeConfig;
import com.wh2007.mvp.base.MvpView;
import com.wh2007.mvp.base.Presenter;

/**
 * Fragment基类
 * ClassName:BaseMobileFragment
 */
public abstract class BaseMobileFragment<T extends Presenter> extends BaseFragment<T> implements MeetingEvents, MeetingLifecycle,
        SchemeConfig, ControlEvents, Reloadable {

    /**
     * 短toast
     */
    protected Toast toast = null;
    /**
     * 内部对话框
     */
    protected AlertDialog dialog = null;

    public BaseMobileFragment(int layoutResId) {
        super(layoutResId);
    }

    /**
     * @param targetFragment class of the target fragment
     * @param arguments      arguments to set
     * @param <T>            Target fragment type
     * @return A targetFragment instance
     */
    public static <T extends Fragment> T newFragment(Class targetFragment, Bundle arguments) {
        // Created through Class.newInstance, so the target needs an accessible no-argument
        // constructor; if creation fails, the stack trace is printed and null is returned.
        Fragment target = null;
        try {
            target = (Fragment) targetFragment.newInstance();
            target.setArguments(arguments);
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Unchecked cast: a caller expecting another fragment type gets a ClassCastException at
        // its assignment.
        return (T) target;
    }

    /**
     * Toast
     */
    public void makeToast(String message, int duration) {
        // The toast is shown only while the fragment is started, as BaseMobileActivity's are.
        if (!started) {
            return;
        }
        // Cancelling the previous toast keeps only the newest one on screen.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, message, duration);
        if (toast != null) {
            toast.show();
        }
    }

    /**
     * 短暂显示一条toast
     */
    @Override
    public void showWarning(String msg) {
        showShortToast(msg);
    }

    public void showShortToast(String message) {
        makeToast(message, Toast.LENGTH_SHORT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, while BaseMobileActivity dismisses its loading dialog before
        // its super call.
        dismissLoading();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelled on stop, so a toast does not linger once the fragment leaves the screen.
        if (toast != null) {
            toast.cancel();
        }
    }

    /**
     * see {@link WHApp#getAppComponent} and {@link FragmentComponent}
     */
    protected FragmentComponent tryLazyLoad() {
        // Same wiring as BaseMobileActivity.buildComponent, but with a FragmentModule built from
        // this fragment.
        FragmentComponentImpl.Builder builder = FragmentComponentImpl.builder();
        builder.setServiceComponent(WHApp.getAppComponent());
        builder.setFragmentModule(createFragmentModule());
        return builder.build();
    }

    protected FragmentModule createFragmentModule() {
        return new FragmentModule(this);
    }

    @Override
    public void dismissLoading() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when not showing, so no stale dialog reference remains.
        dialog = null;
    }

    @Override
    public boolean isFastClick() {
        // Uses the host activity's own check; the cast fails if the host is not an MvpView.
        return ((MvpView) getActivity()).isFastClick();
    }

    @Override
    public Intent getIntentData() {
        // Returns the host activity's intent, so any extras read through it are the activity's,
        // not this fragment's arguments.
        return getActivity().getIntent();
    }

    @Override
    public void showMessage(String msg) {
        ((MvpView) getActivity()).showMessage(msg);
    }

    @Override
    public void showToast(String msg) {
        ((MvpView) getActivity()).showToast(msg);
    }

    @Override
    public void finishView() {
        ((MvpView) getActivity()).finishView();
    }
}
