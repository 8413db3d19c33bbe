package com.alvoria.phone.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time formatting in Beijing time (UTC+8), whatever the device's zone. Timestamps are in
 * milliseconds; a duration in ms formatted with "mm:ss" reads as minutes and seconds because the
 * zone offset is a whole number of hours.
 */
public class TimeUtil {
    private static final TimeZone BEIJING = TimeZone.getTimeZone("GMT+08:00");

    public static String unixTimestamp2BeijingTime(long timestampMs, String pattern) {
        return unixTimestamp2BeijingTime(new Date(timestampMs), pattern);
    }

    public static String unixTimestamp2BeijingTime(Date date, String pattern) {
        return formatter(pattern).format(date);
    }

    public static String getCurrentTime(String pattern) {
        return unixTimestamp2BeijingTime(System.currentTimeMillis(), pattern);
    }

    /**
     * Returns 1 when date1 is later than date2, -1 when earlier and 0 when equal or when either
     * does not parse with pattern (so an empty or malformed date never counts as later).
     */
    public static int compareDate(String date1, String date2, String pattern) {
        try {
            SimpleDateFormat format = formatter(pattern);
            return Integer.signum(format.parse(date1).compareTo(format.parse(date2)));
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    private static SimpleDateFormat formatter(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(BEIJING);
        format.setLenient(false);
        return format;
    }
}
