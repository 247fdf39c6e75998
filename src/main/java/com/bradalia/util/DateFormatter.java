/*
 * Formats a date relative to the current day, in the default locale and time zone, as a day label
 * plus a time. formatPrettyDateImpl does the work and returns both parts; formatPrettyDate joins
 * them into one string, and formatPrettyDateRange builds a start and end pair that shows the day
 * part once when both ends share it.
 */
package com.bradalia.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFormatter {
    public static final long MILLIS_IN_DAY = 24 * 60 * 60 * 1000;

    public static String formatPrettyDate(Date d) {
        String[] str = formatPrettyDateImpl(d);
        String retval = "";

        // Each part gets a leading space, and day labels end with a space, so a time today reads "
        // TODAY  3:00 PM" with two spaces in the middle.
        for (String s : str)
            retval += " " + s;

        return retval;
    }


    /**
     * Compares d with midnight today, midnight tomorrow, the midnight after that, and the start of
     * this and next week: today and tomorrow get fixed labels, other days of this week (earlier
     * ones included) get the short day name, and all else gets month/day/year. Slot 0 is the day
     * part with a trailing space, slot 1 the time, such as 3:00 PM.
     */
    protected static String[] formatPrettyDateImpl(Date d) {
        Calendar now = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        // Builds midnight of the current day; seconds and milliseconds are cleared separately
        // because this set call leaves them untouched.
        today.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(today.getTimeInMillis() + MILLIS_IN_DAY);
        Calendar followingDay = Calendar.getInstance();
        followingDay.setTimeInMillis(today.getTimeInMillis() + 2*MILLIS_IN_DAY);

        Calendar thisWeek = Calendar.getInstance();
        thisWeek.setTimeInMillis(today.getTimeInMillis());
        // Moves back to the locale's first day of the week, so the weekly window depends on the
        // locale.
        thisWeek.set(Calendar.DAY_OF_WEEK, thisWeek.getFirstDayOfWeek());
        Calendar nextWeek = Calendar.getInstance();
        nextWeek.setTimeInMillis(thisWeek.getTimeInMillis() + 7*MILLIS_IN_DAY);

        SimpleDateFormat df = new SimpleDateFormat();

        String[] parts = new String[2];

        if (today.getTimeInMillis() <= d.getTime() && tomorrow.getTimeInMillis() > d.getTime()) {
            df.applyPattern("h:mm a");
            parts[0] = "TODAY ";
        }
        else
        if (tomorrow.getTimeInMillis() <= d.getTime() && followingDay.getTimeInMillis() > d.getTime()) {
            df.applyPattern("h:mm a");
            parts[0] = "TOMORROW ";
        }
        // This week, but not today or tomorrow: use the day name
        else
        if (thisWeek.getTimeInMillis() <= d.getTime() && nextWeek.getTimeInMillis() > d.getTime()) {
            df.applyPattern("E ");
            parts[0] = df.format(d);
            df.applyPattern("h:mm a");
        }
        else {
            df.applyPattern("M/d/yyyy ");
            parts[0] = df.format(d);
            df.applyPattern("h:mm a");
        }

        parts[1] = df.format(d);

        return parts;
    }


    /**
     * Returns the start day and time in slot 0 and the end time in slot 1, preceded by the end day
     * only when the day parts differ: e.g. "TODAY 3:00 PM" with " 5:00 PM", or "TODAY 3:00 PM"
     * with "TOMORROW  9:00 AM". The returned array is the start array, changed in place.
     */
    public static String []formatPrettyDateRange(Date d1, Date d2) {
        String[] start = formatPrettyDateImpl(d1);
        String[] end = formatPrettyDateImpl(d2);
        String[] retval = start;

        // Same day part on both ends: show it only once
        boolean bOverlap = false;
        if (start[0].equals(end[0])) bOverlap = true;
        retval[0] += retval[1];
        retval[1] = "";

        if (!bOverlap) {
            retval[1] = end[0];
        }
        retval[1] += " " + end[1];

        return retval;
    }
}
