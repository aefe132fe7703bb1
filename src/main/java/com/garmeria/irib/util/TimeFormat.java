/*
 * Turns timestamps into Persian relative-age labels or into formatted date and time strings.
 * relativeTime and formatTimestamp take a fixed-width YYYYMMDDhhmmss string, which parseTimestamp
 * splits by position. relativeTimeOrDate takes epoch milliseconds as text instead. Ages under a
 * week become a count of seconds, minutes, hours or days with a Persian "ago" suffix, and older
 * times fall back to a full date and time.
 */
package com.garmeria.irib.util;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class TimeFormat {
    public static String relativeTime(String timestamp) {
        Calendar nowCalendar = Calendar.getInstance();

        PersianCalendar calendar = parseTimestamp(timestamp);
        long now = nowCalendar.getTimeInMillis();
        long calendarTime = calendar.getTimeInMillis();
        // The difference is made absolute, so a timestamp ahead of the device clock still gets an
        // age label. For example, a diff of 90,000 ms fails the under-60,000 test and shows as 1
        // in the minutes branch.
        long diff = Math.abs(now - calendarTime);
        if (diff < (1000 * 60)) {
            return String.valueOf(TimeUnit.MILLISECONDS.toSeconds(diff)) + " ثانیه قبل";
        } else if (diff >= (1000 * 60) && diff < (1000 * 60 * 60)) {
            return String.valueOf(TimeUnit.MILLISECONDS.toMinutes(diff)) + " دقیقه قبل";
        } else if (diff >= (1000 * 60 * 60) && diff < ((1000 * 60 * 60) * 24)) {
            return String.valueOf(TimeUnit.MILLISECONDS.toHours(diff)) + " ساعت قبل";
        } else if (diff >= ((1000 * 60 * 60) * 24) && diff < (((1000 * 60 * 60) * 24) * 7)) {
            return String.valueOf(TimeUnit.MILLISECONDS.toDays(diff)) + " روز قبل";
        } else {
            // Parses the raw string again instead of reusing the calendar built above.
            return formatTimestamp(timestamp);
        }
    }

    private static String formatHourMinute(PersianCalendar calendar) {
        // Pads only the minute: hour 9 and minute 5 give 9:05.
        return String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + (calendar.get(Calendar.MINUTE) < 10 ? "0" + String.valueOf(calendar.get(Calendar.MINUTE)) : String.valueOf(calendar.get(Calendar.MINUTE)));
    }

    private static String joinPaddedTime(String hour, String minute) {
        return hour + ":" + (Integer.valueOf(minute) < 10 ? "0" + minute : minute);
    }

    public static String relativeTimeOrDate(String dateTime) {
        Calendar nowCalendar = Calendar.getInstance();
        PersianCalendar persianCalendar = new PersianCalendar();
        // dateTime must be epoch milliseconds written as decimal text; anything else throws
        // NumberFormatException.
        persianCalendar.setTimeInMillis(Long.valueOf(dateTime));
        PersianCalendar.PersianDate persianDate;
        long dateAndTime = persianCalendar.getTimeInMillis();
        long now = nowCalendar.getTimeInMillis();
        // Positive when dateTime lies in the past; the thresholds below match those in
        // relativeTime.
        long diff = now - dateAndTime;
        if (diff < (1000 * 60)) {
            return String.valueOf(TimeUnit.MILLISECONDS.toSeconds(diff)) + " ثانیه قبل";
        } else if (diff >= (1000 * 60) && diff < (1000 * 60 * 60)) {
            return String.valueOf(TimeUnit.MILLISECONDS.toMinutes(diff)) + " دقیقه قبل";
        } else if (diff >= (1000 * 60 * 60) && diff < ((1000 * 60 * 60) * 24)) {
            return String.valueOf(TimeUnit.MILLISECONDS.toHours(diff)) + " ساعت قبل";
        } else if (diff >= ((1000 * 60 * 60) * 24) && diff < (((1000 * 60 * 60) * 24) * 7)) {
            return String.valueOf(TimeUnit.MILLISECONDS.toDays(diff)) + " روز قبل";
        } else {
            // Calendar months are zero-based, hence the +1 in the date that is shown.
            persianDate = new PersianCalendar.PersianDate(persianCalendar.get(Calendar.YEAR), persianCalendar.get(Calendar.MONTH) + 1, persianCalendar.get(Calendar.DAY_OF_MONTH));
        }
        return persianDate.toString() + " " + formatHourMinute(persianCalendar);
    }

    public static PersianCalendar parseTimestamp(String timestamp) {
        // Fields are cut by position: four year digits, then two digits each for month, day, hour
        // and minute, and the seconds take whatever remains from index 12. A string shorter than
        // 13 characters fails with an exception.
        int year = Integer.valueOf(timestamp.substring(0, 4));
        int month = Integer.valueOf(timestamp.substring(4, 6));
        int day = Integer.valueOf(timestamp.substring(6, 8));
        int hour = Integer.valueOf(timestamp.substring(8, 10));
        int minute = Integer.valueOf(timestamp.substring(10, 12));
        int second = Integer.valueOf(timestamp.substring(12));

        // month - 1 turns the one-based month into Calendar's zero-based index; milliseconds are
        // set to zero.
        return new PersianCalendar(year, month - 1, day, hour, minute, second, 0);
    }

    public static String formatTimestamp(String timestamp) {
        int year = Integer.valueOf(timestamp.substring(0, 4));
        int month = Integer.valueOf(timestamp.substring(4, 6));
        int day = Integer.valueOf(timestamp.substring(6, 8));
        int hour = Integer.valueOf(timestamp.substring(8, 10));
        int minute = Integer.valueOf(timestamp.substring(10, 12));
        int second = Integer.valueOf(timestamp.substring(12));
        // Month and day are printed without padding; only the minute is padded.
        return year + "/" + month + "/" + day + " " + joinPaddedTime(String.valueOf(hour), String.valueOf(minute));
    }
}
