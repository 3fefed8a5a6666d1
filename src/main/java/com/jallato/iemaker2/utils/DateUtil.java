/*
 * Formats millisecond timestamps as text in the default locale. Every fixed-pattern helper and the
 * older branch of getDisTime go through formatDate(String, long).
 */
package com.jallato.iemaker2.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 日期转换帮助类
 */
public class DateUtil {
	/**
	 * 格式化日期
	 * 
	 * @param format
	 *            格式化的正则，类似 yyyy-MM-dd HH:mm:ss
	 * @param date
	 *            时间毫秒
	 */
	public static String formatDate(String format, long date) {
		// A new formatter is built on each call, because SimpleDateFormat instances are not safe
		// to share across threads.
		SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
		return formatter.format(date);
	}

	/**
	 * 格式化日期
	 * 
	 * @param date
	 *            时间毫秒
	 */
	public static String formatDate(long date) {
		String format = "yyyy-MM-dd HH:mm:ss";
		return formatDate(format, date);
	}

	/**
	 * yyyy-MM-dd
	 */
	public static String getDate(long date) {
		String format = "yyyy-MM-dd";
		return formatDate(format, date);
	}

	/**
	 * HH:mm:ss
	 */
	public static String getTime(long date) {
		String format = "HH:mm:ss";
		return formatDate(format, date);
	}

	/**
	 * 换算时间间隔
	 */
	public static String getDisTime(long date) {
		String disTime;
		long distance = System.currentTimeMillis() - date;
		// Worked cases: 26 hours ago gives "1天前", and 90 minutes ago gives "1小时前". Exactly 3 days
		// matches neither day test, so it falls to the hour branch as "72小时前". A future time makes
		// distance negative, which gives "刚刚".
		if (distance > 3 * 24 * 60 * 60 * 1000l) {
			disTime = formatDate("yyyy-MM-dd kk:mm", date);
		} else if (distance > 1 * 24 * 60 * 60 * 1000l && distance < 3 * 24 * 60 * 60 * 1000l) {
			disTime = distance / (1 * 24 * 60 * 60 * 1000) + "天前";
		} else if (distance > 1 * 60 * 60 * 1000l) {
			disTime = distance / (1 * 60 * 60 * 1000) + "小时前";
		} else if (distance > 1 * 60 * 1000l) {
			disTime = distance / (1 * 60 * 1000) + "分钟前";
		} else {
			disTime = "刚刚";
		}
		return disTime;
	}
}
