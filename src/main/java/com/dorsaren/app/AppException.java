/*
 * Wraps a failure from a network, HTTP, JSON, XML or missing-data step in a checked exception
 * tagged with a one-byte kind. The constructor is private, so it is built only through the static
 * factories. makeToast later turns that kind into a short message for the user.
 */
package com.dorsaren.app;

import android.content.Context;
import android.widget.Toast;

/**
 * An error of one of five kinds, each shown to the user by makeToast with its own message.
 */
public class AppException extends Exception {

	private static final long serialVersionUID = -7268271850958283612L;

	public final static byte TYPE_NETWORK = 1;
	public final static byte TYPE_HTTP = 2;
	public final static byte TYPE_JSON = 3;
	public final static byte TYPE_XML = 4;
	public final static byte TYPE_NULL = 5;

	/**
	 * Set once by the private constructor; since only the factories call it, it always holds one
	 * of the five TYPE_ constants.
	 */
	private byte type;

	private AppException(byte type, Exception cause) {
		super(cause);
		this.type = type;
	}

	/**
	 * 显示异常信息
	 */
	public void makeToast(Context ctx) {
		String msg;
		switch (type) {
		case TYPE_NETWORK:
			msg = "网络连接失败，请检查网络设置";
			break;
		case TYPE_HTTP:
			msg = "网络异常，请稍后重试";
			break;
		// JSON and XML share one message, and TYPE_NULL falls to the default branch.
		case TYPE_JSON:
		case TYPE_XML:
			msg = "数据解析异常";
			break;
		default:
			msg = "没有获取到数据";
		}
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	public static AppException network(Exception e) {
		return new AppException(TYPE_NETWORK, e);
	}

	public static AppException http(Exception e) {
		return new AppException(TYPE_HTTP, e);
	}

	public static AppException json(Exception e) {
		return new AppException(TYPE_JSON, e);
	}

	public static AppException xml(Exception e) {
		return new AppException(TYPE_XML, e);
	}

	public static AppException _null(Exception e) {
		return new AppException(TYPE_NULL, e);
	}
}
