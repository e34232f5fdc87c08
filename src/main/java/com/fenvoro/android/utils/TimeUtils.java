package com.fenvoro.android.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time helpers for the date strings the server expects.
 */
public class TimeUtils {

	public static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
			Locale.CHINA);

	public static long getCurrentTimeInLong() {
		return System.currentTimeMillis();
	}

	public static String getTime(long timeInMillis, SimpleDateFormat dateFormat) {
		return dateFormat.format(new Date(timeInMillis));
	}

	/**
	 * @return the current time in DEFAULT_DATE_FORMAT
	 */
	public static String getCurrentTimeInString() {
		return getTime(getCurrentTimeInLong(), DEFAULT_DATE_FORMAT);
	}
}
