/*
 * Helpers that turn strings into friendly times, numbers, checks and displayable text, returning a
 * fallback value instead of throwing on bad input.
 */
package com.zendavex.common;

import android.text.Html;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * 字符串操作工具包
 */
public class StringUtils {

	/**
	 * Compiled once; matches() requires the whole input to fit the pattern, so any surrounding
	 * text makes isEmail false.
	 */
	private final static Pattern emailer = Pattern
			.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");

	/**
	 * 以友好的方式显示时间，sdate形如"2012-06-18 12:30:00"
	 */
	public static String friendly_time(String sdate) {
		Date time;
		try {
			time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sdate);
		} catch (ParseException e) {
			return "";
		} catch (NullPointerException e) {
			return "";
		}
		// Example: a time 90 minutes ago gives minutes = 90, which falls in the hour branch and
		// yields 90 / 60 = 1 hour ago. Future times give negative minutes and count as just now.
		long minutes = (System.currentTimeMillis() - time.getTime()) / 60000;
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes < 24 * 60) {
			return minutes / 60 + "小时前";
		} else if (minutes < 30 * 24 * 60) {
			return minutes / (24 * 60) + "天前";
		}
		// From 30 days on, only the date part is shown.
		return new SimpleDateFormat("yyyy-MM-dd").format(time);
	}

	/**
	 * 判断给定字符串是否空白串：null、空串或只有空白字符
	 */
	public static boolean isEmpty(String input) {
		return input == null || input.trim().length() == 0;
	}

	/**
	 * 两个字符串是否相等，两个null也算相等
	 */
	public static boolean isEquals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * 判断是不是一个合法的电子邮件地址
	 */
	public static boolean isEmail(String email) {
		if (isEmpty(email)) {
			return false;
		}
		return emailer.matcher(email).matches();
	}

	/**
	 * 字符串转整数，不能转换时返回defValue
	 */
	public static int toInt(String str, int defValue) {
		try {
			// trim lets " 42 " parse as 42; a null str throws NullPointerException, which the
			// catch also turns into defValue.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return defValue;
		}
	}

	/**
	 * 对象转整数，不能转换时返回0
	 */
	public static int toInt(Object obj) {
		if (obj == null) {
			return 0;
		}
		return toInt(obj.toString(), 0);
	}

	/**
	 * 字符串转长整数，不能转换时返回0
	 */
	public static long toLong(String str) {
		try {
			return Long.parseLong(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 把HTML文本转为可显示的文字，null时为空串
	 */
	public static CharSequence fromHtml(String html) {
		if (html == null) {
			return "";
		}
		return Html.fromHtml(html);
	}
}
