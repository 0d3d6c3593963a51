/*
 * Formats a millisecond duration as one count in the largest unit it reaches, from days down to
 * seconds; anything under a second is shown as 0s.
 */
package com.valnetra.server.utils;

public final class DateTimeUtils {

	public static final long MSEC_IN_SECOND = 1000;
	public static final long MSEC_IN_MINUTE = 60000;
	public static final long MSEC_IN_HOUR = 3600000;
	public static final long MSEC_IN_DAY = 86400000;

	public static String humanReadableDateTime(long msec) {
		// Truncating division plus one: 90000 ms gives 1+1 = 2m, and exactly 86400000 ms gives 2d.
		if (msec >= MSEC_IN_DAY) {
			return (msec / MSEC_IN_DAY + 1) + "d";
		} else if (msec >= MSEC_IN_HOUR) {
			return (msec / MSEC_IN_HOUR + 1) + "h";
		} else if (msec >= MSEC_IN_MINUTE) {
			return (msec / MSEC_IN_MINUTE + 1) + "m";
		} else if (msec >= MSEC_IN_SECOND) {
			return (msec / MSEC_IN_SECOND + 1) + "s";
		} else {
			return "0s";
		}
	}

	private DateTimeUtils() {
		throw new UnsupportedOperationException(
				"This is a utility class and cannot be instantiated");
	}
}
