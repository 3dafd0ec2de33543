/*
 * Reads and writes string settings in the private SharedPreferences file "config". Each
 * getAppConfig call builds a new wrapper over that same file, so every instance sees the same
 * values.
 */
package com.dorsaren.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorsaren.entity.AccessInfo;

/**
 * 应用程序配置类：用于保存用户相关信息及设置
 */
public class AppConfig {

	private final static String APP_CONFIG = "config";

	public final static String CONF_ACCESSTOKEN = "accessToken";
	public final static String CONF_ACCESSSECRET = "accessSecret";
	public final static String CONF_EXPIRESIN = "expiresIn";

	private SharedPreferences mPreferences;

	private AppConfig(Context context) {
		// Uses the application context, so the wrapper holds no reference to an activity passed
		// in.
		mPreferences = context.getApplicationContext().getSharedPreferences(APP_CONFIG,
				Context.MODE_PRIVATE);
	}

	public static AppConfig getAppConfig(Context context) {
		return new AppConfig(context);
	}

	public String get(String key) {
		// Returns null for a key that was never set or has been removed.
		return mPreferences.getString(key, null);
	}

	public void set(String key, String value) {
		// commit writes synchronously before returning.
		mPreferences.edit().putString(key, value).commit();
	}

	/**
	 * All keys are removed through one editor and written in one commit.
	 */
	public void remove(String... keys) {
		SharedPreferences.Editor editor = mPreferences.edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.commit();
	}

	/**
	 * 读取保存的微博授权信息，没有时返回null
	 */
	public AccessInfo getAccessInfo() {
		String token = get(CONF_ACCESSTOKEN);
		String secret = get(CONF_ACCESSSECRET);
		String expiresIn = get(CONF_EXPIRESIN);
		if (token == null || secret == null) {
			return null;
		}
		// A token and a secret are both required; a missing expiry becomes 0, and a non-numeric
		// one throws NumberFormatException.
		return new AccessInfo(token, secret, expiresIn == null ? 0 : Long.parseLong(expiresIn));
	}
}
