/*
 * Checks three utilities against fixed dates. It tests Jalali-to-Gregorian construction and
 * parsing, Gregorian-to-Jalali field reads, the wording TimeFormat picks for a timestamp's age,
 * and VersionUtils' comparison. Expected instants come from the gregorian helper, so they are in
 * the JVM's default time zone. The relative-time tests build their inputs from the current clock,
 * so each case lands in its branch whenever the suite runs.
 */
package com.garmeria.irib.util;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * PersianCalendar conversions, TimeFormat's relative-time branches and VersionUtils ordering.
 * Plain JUnit: these classes use no Android API.
 */
public class TimeFormatTest {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * Calendar months are zero-based, hence month - 1; for example (2020, 3, 20, 0, 0) is local
     * midnight of 20 March 2020.
     */
    private static long gregorian(int year, int month, int day, int hour, int minute) {
        return new GregorianCalendar(year, month - 1, day, hour, minute).getTimeInMillis();
    }

    private static void assertJalali(int year, int month, int day, long millis) {
        PersianCalendar calendar = new PersianCalendar();
        calendar.setTimeInMillis(millis);
        // Comparing one "y/m/d" string puts the whole wrong date in a failure message; MONTH is
        // read zero-based, so 1 is added.
        assertEquals(year + "/" + month + "/" + day, calendar.get(Calendar.YEAR) + "/"
                + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH));
    }

    /** The Jalali yyyyMMddHHmmss stamp TimeFormat reads, for a moment given in epoch millis. */
    private static String stamp(long millis) {
        PersianCalendar c = new PersianCalendar();
        c.setTimeInMillis(millis);
        // Locale.US keeps the digits ASCII whatever the default locale, so the result has the same
        // 14-character form as the fixed stamps below.
        return String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    @Test
    public void jalaliToGregorian() {
        // Month arguments are zero-based: (1403, 11, 30) is the 30th of the twelfth month, and
        // (1402, 6, 1) is the first of the seventh.
        assertEquals(gregorian(2020, 3, 20, 0, 0), new PersianCalendar(1399, 0, 1, 0, 0, 0, 0).getTimeInMillis());
        assertEquals(gregorian(2025, 3, 20, 0, 0), new PersianCalendar(1403, 11, 30, 0, 0, 0, 0).getTimeInMillis());
        assertEquals(gregorian(2023, 9, 23, 9, 30), new PersianCalendar(1402, 6, 1, 9, 30, 0, 0).getTimeInMillis());
        // "14020315093007" is 1402/03/15 09:30:07; the 7000 ms adds the seconds, which gregorian
        // cannot express.
        assertEquals(gregorian(2023, 6, 5, 9, 30) + 7000, TimeFormat.parseTimestamp("14020315093007").getTimeInMillis());
    }

    @Test
    public void gregorianToJalali() {
        assertJalali(1399, 1, 1, gregorian(2020, 3, 20, 12, 0));
        assertJalali(1402, 6, 31, gregorian(2023, 9, 22, 12, 0));
        assertJalali(1402, 7, 1, gregorian(2023, 9, 23, 12, 0));
        // 1402 is a common year: Esfand ends on the 29th; 1403 is leap: it has a 30th
        assertJalali(1402, 12, 29, gregorian(2024, 3, 19, 12, 0));
        assertJalali(1403, 1, 1, gregorian(2024, 3, 20, 12, 0));
        assertJalali(1403, 12, 30, gregorian(2025, 3, 20, 12, 0));
        assertJalali(1404, 1, 1, gregorian(2025, 3, 21, 12, 0));
    }

    @Test
    public void relativeTimeBranches() {
        long now = System.currentTimeMillis();
        // Only the suffix is checked, because relativeTime reads the clock itself and the count
        // may differ by a second from this one.
        assertTrue(TimeFormat.relativeTime(stamp(now - 10 * 1000)).endsWith(" ثانیه قبل"));
        assertEquals("5 دقیقه قبل", TimeFormat.relativeTime(stamp(now - 5 * MINUTE)));
        assertEquals("3 ساعت قبل", TimeFormat.relativeTime(stamp(now - 3 * HOUR)));
        assertEquals("2 روز قبل", TimeFormat.relativeTime(stamp(now - 2 * DAY)));
        // A stamp years old falls past the day branch to a plain Jalali date, with month, day and
        // hour unpadded but the minutes in two digits.
        assertEquals("1399/1/1 9:05", TimeFormat.relativeTime("13990101090500"));
    }

    @Test
    public void relativeTimeOrDateBranches() {
        long now = System.currentTimeMillis();
        // This variant takes epoch milliseconds as a decimal string instead of a Jalali stamp.
        assertEquals("5 دقیقه قبل", TimeFormat.relativeTimeOrDate(String.valueOf(now - 5 * MINUTE)));
        assertEquals("2 روز قبل", TimeFormat.relativeTimeOrDate(String.valueOf(now - 2 * DAY)));
        assertEquals("1399/1/1 9:05", TimeFormat.relativeTimeOrDate(String.valueOf(gregorian(2020, 3, 20, 9, 5))));
        // 23:59 on 20 March 2025 still maps to 1403/12/30, the leap day, and not to the next
        // year's first day.
        assertEquals("1403/12/30 23:59", TimeFormat.relativeTimeOrDate(String.valueOf(gregorian(2025, 3, 20, 23, 59))));
    }

    @Test
    public void versionOrdering() {
        // MainActivity.checkForUpdate offers the update when the server's version is newer
        assertTrue(VersionUtils.parse("1.10").isNewerThan(VersionUtils.parse("1.9")));
        // Components compare as numbers, not text: 10 > 9, although "1.10" sorts before "1.9" as a
        // string.
        assertFalse(VersionUtils.parse("1.9").isNewerThan(VersionUtils.parse("1.10")));
        assertFalse(VersionUtils.parse("1.2").isNewerThan(VersionUtils.parse("1.2")));
        // A trailing zero component does not count as newer, so 1.2.0 and 1.2 rank equal.
        assertFalse(VersionUtils.parse("1.2.0").isNewerThan(VersionUtils.parse("1.2")));
        // The first component that differs decides, so 2 beats 1 however large the later parts
        // are.
        assertTrue(VersionUtils.parse("2.0").isNewerThan(VersionUtils.parse("1.99.9")));
    }
}
