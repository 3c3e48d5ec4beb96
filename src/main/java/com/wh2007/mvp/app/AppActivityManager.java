/*
 * Keeps one shared stack of open activities and uses it to find the top screen, finish groups of
 * screens, or check whether a screen class is open. IBaseMvpActivity pushes itself in onCreate,
 * removes itself in finish and calls popAbove in onResume, so the resumed screen becomes the top
 * entry. Two helpers start screens: one with a fade, one by restarting the process.
 */
package com.wh2007.mvp.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Stack;

/**
 * App活动管理器
 */
@SuppressWarnings({"unused", "deprecation"})
public class AppActivityManager {
	// Volatile so the double-checked locking in getInstance never publishes a partly constructed
	// manager to another thread.
	private static volatile AppActivityManager instance;
	// 维护一个Activity堆栈
	private Stack<Activity> activityStack = new Stack<>();

	/**
	 * 单例
	 */
	public static AppActivityManager getInstance() {
		if (instance == null) {
			synchronized (AppActivityManager.class) {
				if (instance == null) {
					instance = new AppActivityManager();
				}
			}
		}
		return instance;
	}

	private AppActivityManager() {
	}

	/**
	 * 推出直到目标Activity
	 */
	public void popAbove(final Activity activity) {
		// Drops the top entry, without finishing it, and recurses until the top is the given
		// activity or the stack is empty. Example: [A, B, C] with A leaves [A]; an activity not in
		// the stack empties it.
		Activity current = getCurrentActivity();
		if (current != null && current != activity && activityStack.size() > 0) {
			activityStack.remove(activityStack.size() - 1);
			popAbove(activity);
		}
	}

	/**
	 * 移除Activity
	 */
	public boolean removeActivity(final Activity activity) {
		// The activity must not be null, because its toString is logged before the removal.
		Log.e("AppActManager", "activity--: " + activity.toString());
		for (int i = 0; i < activityStack.size(); i++) {
			Activity currentActivity = activityStack.get(i);
			Log.e("AppActManager", "activity------1: " + currentActivity.toString());
		}
		synchronized (AppActivityManager.class) {
			return activityStack.remove(activity);
		}
	}

	/**
	 * 结束当前Activity之上的所有Activity
	 */
	public void finishActivitiesAbove(final Activity activity) {
		if (activity == null) {
			return;
		}
		synchronized (ActivityManager.class) {
			int size = activityStack.size();
			// Walks down from the top, finishing and removing entries until the given activity is
			// met, so [A, B, C] with A finishes C and B and keeps A; if the activity is absent,
			// every entry is finished.
			for (int i = size; i > 0; i--) {
				Activity curActivity = activityStack.get(i - 1);
				if (curActivity == activity) {
					break;
				}
				curActivity.finish();
				activityStack.remove(curActivity);
			}
		}
	}

	/**
	 * 结束其他Activity（只留下当前的Activity）
	 */
	public void finishOthers(final Activity activity) {
		if (activity == null) {
			synchronized (ActivityManager.class) {
				int size = activityStack.size();
				for (int i = size; i > 0; i--) {
					Activity curActivity = activityStack.get(i - 1);
					curActivity.finish();
					activityStack.remove(curActivity);
				}
			}
		} else {
			synchronized (ActivityManager.class) {
				int size = activityStack.size();
				// Counting down keeps the loop valid, since removing index i - 1 shifts only
				// entries already visited; [A, B, C] with B leaves [B].
				for (int i = size; i > 0; i--) {
					Activity curActivity = activityStack.get(i - 1);
					if (curActivity != activity) {
						curActivity.finish();
						activityStack.remove(curActivity);
					}
				}
			}
		}
	}

	/**
	 * 获取当前Activity
	 */
	public Activity getCurrentActivity() {
		for (int i = 0; i < activityStack.size(); i++) {
			Activity currentActivity = activityStack.get(i);
			Log.e("AppActManager", "currentActivity------1: " + currentActivity.toString());
		}
		Activity activity = null;
		synchronized (AppActivityManager.class) {
			// Top entry, or null when the stack is empty.
			if (!activityStack.empty())
				activity = activityStack.lastElement();
		}
		return activity;
	}

	/**
	 * 添加Activity到堆栈
	 */
	public void pushActivity(final Activity activity) {
		// Null is ignored, so the stack never holds null.
		if (activity == null) {
			return;
		}
		synchronized (AppActivityManager.class) {
			activityStack.add(activity);
		}
	}

	/**
	 * 结束所有Activity
	 */
	public void finishAllActivities() {
		finishActivitiesExcept(null);
	}

	/**
	 * 结束所有Activity，除了指定类
	 */
	public void finishActivitiesExcept(final Class<?> cls) {
		Stack<Activity> remainStack = new Stack<>();
		synchronized (ActivityManager.class) {
			int size = activityStack.size();
			// Takes the bottom entry size times, finishing each whose exact class differs from cls
			// and setting matches aside, then restores the matches in their old order; with null
			// cls every entry is finished.
			for (int i = size; i > 0; i--) {
				Activity curActivity = activityStack.firstElement();
				if (curActivity != null) {
					if (!curActivity.getClass().equals(cls)) {
						curActivity.finish();
					} else {
						remainStack.add(curActivity);
					}
				}
				activityStack.remove(curActivity);
			}
			activityStack.addAll(remainStack);
		}
	}

	/**
	 * 启动另一个Activity
	 *
	 * <p>动画
	 */
	public void startActivityWithFade(final Context context, final Class<?> cls, final Bundle bundle) {
		Intent intent = new Intent(context, cls);
		// Brings an existing instance of cls to the front of its task instead of creating another.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		// Started from the application, with no activity left, the screen needs a task of its own
		// and gets no fade.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return;
		}
		Activity activity = (Activity) context;
		activity.startActivity(intent);
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * 重启应用
	 */
	public void restartApp(final Context context, final Class<?> cls, final Bundle bundle) {
		Intent mStartActivity = new Intent(context, cls);
		// The second setFlags replaces the first, so the flags in effect are NEW_TASK | CLEAR_TOP |
		// CLEAR_TASK.
		mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		if (bundle != null) {
			mStartActivity.putExtras(bundle);
		}
		context.startActivity(mStartActivity);
		// Kills this process right after the launch request, so in-memory state, this stack
		// included, is lost.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * 查找界面是否存在
	 */
	public boolean hasActivity(final Class<?> cls) {
		// Exact class match only: subclasses of cls are not found, and a null cls returns false.
		for (int i = 0; i < activityStack.size(); i++) {
			Activity curActivity = activityStack.get(i);
			if (curActivity.getClass().equals(cls)) {
				return true;
			}
		}
		return false;
	}
}
