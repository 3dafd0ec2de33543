/*
 * Stand-in for the Umeng analytics SDK, which no package registry serves. Analytics only reports
 * page visits to Umeng's servers, so this stand-in records nothing: each call returns at once.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
