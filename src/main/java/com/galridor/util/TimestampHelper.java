/*
 * Builds a timestamp from the current local time for use in file names, and keeps the last one in
 * static fields for getTimestamp.
 */
package com.galridor.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class TimestampHelper {
    static Calendar calendar;
    static SimpleDateFormat dateFormat;
    static SimpleDateFormat timeFormat;
    static String dateString;
    static String timeString;

    private static String timestamp = "timestamp";

    public static String generateTimestamp() {
        calendar = Calendar.getInstance();
        dateFormat = new SimpleDateFormat("yyyy_MM_dd");
        dateString = dateFormat.format(calendar.getTime());

        // The time is taken from the same reading as the date.
        timeFormat = new SimpleDateFormat("HH_mm_ss");
        timeString = timeFormat.format(calendar.getTime());

        // The pattern is yyyy_MM_dd_HH_mm_ss on a 24-hour clock, 19 characters long. getTimestamp
        // returns the initial placeholder until this method first runs.
        timestamp = dateString + "_" + timeString;

        return timestamp;
    }

    public static String getTimestamp() {
        return timestamp;
    }

}
