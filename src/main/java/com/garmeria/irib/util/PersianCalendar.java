/*
 * Converts between Jalali and Gregorian dates through a day number, so the two calendars never
 * meet directly. toGregorian and toJalali both go through jalaliCalendar, which finds where a
 * Jalali year starts in March and whether it is a leap year. The object itself only wraps a
 * GregorianCalendar: the constructor converts a Jalali date once, and get converts back on every
 * read of YEAR, MONTH or DAY_OF_MONTH. Years outside the BREAKS range throw
 * IllegalArgumentException from either direction.
 */
package com.garmeria.irib.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A point in time read in the Persian (Jalali) calendar. YEAR, MONTH (zero-based, 0 = Farvardin)
 * and DAY_OF_MONTH are Jalali; every other field (hour, minute, ...) is the same as in the
 * Gregorian calendar of the default time zone.
 * The conversion is the Borkowski algorithm, with the leap-year breaks valid from Jalali year
 * -61 to 3177.
 */
public class PersianCalendar {

    /**
     * These are the Jalali years at which the leap pattern shifts. The first and last entries also
     * bound the accepted years, as checked in jalaliCalendar.
     */
    private static final int[] BREAKS = {-61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210,
            1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178};

    /**
     * This Gregorian calendar in the default time zone is the only state; Jalali fields are
     * recomputed from it on each read.
     */
    private final GregorianCalendar calendar;

    /**
     * The current time.
     */
    public PersianCalendar() {
        calendar = new GregorianCalendar();
    }

    /**
     * A Jalali date and time in the default time zone; month is zero-based like Calendar.MONTH.
     */
    public PersianCalendar(int year, int month, int dayOfMonth, int hourOfDay, int minute, int second, int millis) {
        int[] gregorian = toGregorian(year, month + 1, dayOfMonth);
        // The Jalali month is made 1-based for toGregorian and the result made zero-based again
        // for GregorianCalendar. Milliseconds are set separately because this constructor takes
        // none.
        calendar = new GregorianCalendar(gregorian[0], gregorian[1] - 1, gregorian[2], hourOfDay, minute, second);
        calendar.set(Calendar.MILLISECOND, millis);
    }

    public long getTimeInMillis() {
        return calendar.getTimeInMillis();
    }

    public void setTimeInMillis(long millis) {
        calendar.setTimeInMillis(millis);
    }

    /**
     * YEAR, MONTH and DAY_OF_MONTH give the Jalali values; other fields come from the Gregorian
     * calendar.
     */
    public int get(int field) {
        switch (field) {
            case Calendar.YEAR:
            case Calendar.MONTH:
            case Calendar.DAY_OF_MONTH:
                // The Gregorian month is shifted to 1-based for toJalali and the Jalali month back
                // to zero-based, so Farvardin reads as 0. Each of the three fields does the whole
                // conversion again.
                int[] jalali = toJalali(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
                if (field == Calendar.YEAR) return jalali[0];
                if (field == Calendar.MONTH) return jalali[1] - 1;
                return jalali[2];
            default:
                return calendar.get(field);
        }
    }

    /**
     * A Jalali date; month is 1-based here.
     */
    public static class PersianDate {
        private final int year;
        private final int month;
        private final int day;

        public PersianDate(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        /**
         * Not padded, like TimeFormat.formatTimestamp: "1402/3/15".
         */
        @Override
        public String toString() {
            return year + "/" + month + "/" + day;
        }
    }

    /**
     * Jalali year, month (1-12), day to Gregorian year, month (1-12), day.
     */
    private static int[] toGregorian(int jy, int jm, int jd) {
        return dayToGregorian(jalaliToDay(jy, jm, jd));
    }

    /**
     * Gregorian year, month (1-12), day to Jalali year, month (1-12), day.
     */
    private static int[] toJalali(int gy, int gm, int gd) {
        return dayToJalali(gregorianToDay(gy, gm, gd));
    }

    /**
     * For a Jalali year: {leap, gregorian year of its start, March day of its first day}. leap is 0
     * for a leap year, as in the algorithm's own numbering.
     */
    private static int[] jalaliCalendar(int jy) {
        // A Jalali year starts in March of Gregorian year jy + 621.
        int gy = jy + 621;
        int leapJ = -14;
        int jp = BREAKS[0];
        int jump = 0;
        if (jy < jp || jy >= BREAKS[BREAKS.length - 1]) {
            throw new IllegalArgumentException("Jalali year out of range: " + jy);
        }
        for (int i = 1; i < BREAKS.length; i++) {
            int jm = BREAKS[i];
            jump = jm - jp;
            if (jy < jm) break;
            // Each finished segment between breaks adds 8 leap days per full 33 years plus one per
            // 4 leftover years. For the segment from -61 to 9, jump is 70, so it adds 2 * 8 + 4 /
            // 4 = 17.
            leapJ = leapJ + jump / 33 * 8 + (jump % 33) / 4;
            jp = jm;
        }
        int n = jy - jp;
        leapJ = leapJ + n / 33 * 8 + (n % 33 + 3) / 4;
        // A segment whose length leaves 4 over a 33-year multiple, entered with exactly 4 years
        // left, gets one more leap day.
        if (jump % 33 == 4 && jump - n == 4) leapJ += 1;
        int leapG = gy / 4 - (gy / 100 + 1) * 3 / 4 - 150;
        // march is the day of March on which 1 Farvardin falls; jalaliToDay and dayToJalali count
        // from it.
        int march = 20 + leapJ - leapG;
        if (jump - n < 6) n = n - jump + (jump + 4) / 33 * 33;
        int leap = ((n + 1) % 33 - 1) % 4;
        // For n = 32, (33 % 33 - 1) % 4 is -1, because Java's % keeps the sign. That is mapped to
        // 4, which is not a leap year.
        if (leap == -1) leap = 4;
        return new int[]{leap, gy, march};
    }

    private static int jalaliToDay(int jy, int jm, int jd) {
        int[] r = jalaliCalendar(jy);
        // The month offset gives 31 days for months 1 to 6 and 30 after. For month 7 it is 6 * 31
        // - 1 * 0 = 186, and for month 8 it is 7 * 31 - 1 * 1 = 216.
        return gregorianToDay(r[1], 3, r[2]) + (jm - 1) * 31 - jm / 7 * (jm - 7) + jd - 1;
    }

    private static int[] dayToJalali(int jdn) {
        int gy = dayToGregorian(jdn)[0];
        int jy = gy - 621;
        int[] r = jalaliCalendar(jy);
        // k counts days from 1 Farvardin of jy. A negative k means the date falls before that
        // start and belongs to the previous Jalali year.
        int k = jdn - gregorianToDay(gy, 3, r[2]);
        if (k >= 0) {
            if (k <= 185) {
                // For k from 0 to 185 the date is in the six 31-day months: k = 185 gives month 6,
                // day 31, and k = 186 goes on to month 7, day 1.
                return new int[]{jy, 1 + k / 31, k % 31 + 1};
            }
            k -= 186;
        } else {
            jy -= 1;
            k += 179;
            // Adding 179 counts from month 7 of the previous year, so k = -1 becomes 178, which is
            // month 12, day 29. When r[0] is 1, the year stepped back into was a leap year, and
            // the extra 1 makes the same k give day 30.
            if (r[0] == 1) k += 1;
        }
        return new int[]{jy, 7 + k / 30, k % 30 + 1};
    }

    /**
     * Julian day number of a Gregorian date.
     */
    private static int gregorianToDay(int gy, int gm, int gd) {
        // (gm + 9) % 12 counts months from March: March gives 0 and January gives 10.
        int d = (gy + (gm - 8) / 6 + 100100) * 1461 / 4
                + (153 * ((gm + 9) % 12) + 2) / 5
                + gd - 34840408;
        return d - (gy + 100100 + (gm - 8) / 6) / 100 * 3 / 4 + 752;
    }

    private static int[] dayToGregorian(int jdn) {
        // Turns a day number like those from gregorianToDay back into {year, month 1-12, day}.
        int j = 4 * jdn + 139361631;
        j = j + (4 * jdn + 183187720) / 146097 * 3 / 4 * 4 - 3908;
        int i = j % 1461 / 4 * 5 + 308;
        int gd = i % 153 / 5 + 1;
        int gm = i / 153 % 12 + 1;
        int gy = j / 1461 - 100100 + (8 - gm) / 6;
        return new int[]{gy, gm, gd};
    }
}
