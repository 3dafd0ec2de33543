/*
 * Stand-in for the Sina Weibo sign-in and share SDK, a sign-in service that cannot be had here.
 * There is no Weibo account to sign in to, so authorize tells the user that sharing to Weibo is
 * not available and nothing is ever shared.
 */
package com.zendavex.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

public class SinaWeiboHelper {

	public static ProgressDialog progressDialog;

	private static Object weibo;

	public static boolean isWeiboNull() {
		return weibo == null;
	}

	public static void initWeibo() {
		weibo = new Object();
	}

	public static void setAccessToken(String accessToken, String accessSecret, long expiresIn) {
	}

	/**
	 * Nothing can be shared without a signed-in account: the spinner closes and the user is told.
	 */
	public static void shareMessage(final Activity activity, String message) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Toast.makeText(activity, "无法登录新浪微博，分享失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Weibo sign-in cannot be reached, so authorization is refused.
	 */
	public static void authorize(Activity activity, String message) {
		Toast.makeText(activity, "无法登录新浪微博，不能分享", Toast.LENGTH_SHORT).show();
	}
}
