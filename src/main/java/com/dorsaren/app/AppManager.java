/*
 * Keeps a process-wide list of open Activities so that one call can finish every other screen, or
 * all of them. An Activity is tracked only after it is passed to addActivity. finishActivity both
 * removes it from the list and finishes it.
 */
package com.dorsaren.app;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Stack;

/**
 * 应用程序Activity管理类：用于Activity管理和应用程序退出
 */
public class AppManager {

	/**
	 * Static, so the list is shared no matter how many times getAppManager is called.
	 */
	private static Stack<Activity> activityStack = new Stack<Activity>();
	private static AppManager instance;

	private AppManager() {
	}

	public static AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	/**
	 * 添加Activity到堆栈
	 */
	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * 结束指定的Activity并移出堆栈
	 */
	public void finishActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * 结束除指定Activity以外的所有Activity
	 */
	public void finishAllOtherActivity(Activity activity) {
		// Iterates over a copy because finishActivity removes entries from activityStack, which
		// would otherwise throw ConcurrentModificationException inside the loop.
		for (Activity other : new ArrayList<Activity>(activityStack)) {
			if (other != activity) {
				finishActivity(other);
			}
		}
	}

	/**
	 * 退出应用程序：结束所有Activity
	 */
	public void AppExit(Context context) {
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			finishActivity(activity);
		}
	}
}
