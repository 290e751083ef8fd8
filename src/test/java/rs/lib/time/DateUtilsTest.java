/*
 * Checks DateUtils with the default time zone set to India, together with the offset the class
 * holds. getNow returns a Date whose local fields show UTC, and getNowOffset shows the time at
 * another offset. Days are counted from local midnight, and a parsed date keeps its written
 * fields. The saved zone and offset are put back after each test because both are static.
 */
package rs.lib.time;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs with the device in India (UTC+5:30), where DateUtils.timezoneOffset is -330 minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    private TimeZone mySavedZone;
    /**
     * DateUtils.timezoneOffset is static, so it is saved here and restored in tearDown.
     */
    private long mySavedOffset;

    @Before
    public void setUp() {
        mySavedZone = TimeZone.getDefault();
        mySavedOffset = DateUtils.timezoneOffset;
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // The offset is set to match the zone: -330 minutes is the negative of India's +5:30.
        DateUtils.timezoneOffset = -330;
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mySavedZone);
        DateUtils.timezoneOffset = mySavedOffset;
    }

    @Test
    public void nowShowsUtcInLocalFieldsAndNowOffsetShowsTheLocationsTime() {
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat newYork = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        newYork.setTimeZone(TimeZone.getTimeZone("GMT-05:00"));
        String expectedUtc;
        String expectedNewYork;
        String now;
        String nowNewYork;
        // The samples are taken again if the minute changed while they were being read, so all
        // four strings come from the same minute.
        do {
            long t = System.currentTimeMillis();
            expectedUtc = utc.format(new Date(t));
            expectedNewYork = newYork.format(new Date(t));
            // Formatted with the India zone, the fields of getNow read as the current UTC time.
            now = local.format(DateUtils.getNow());
            // getNowOffset(-5) gives local fields that read as the time at UTC-5.
            nowNewYork = local.format(DateUtils.getNowOffset(-5));
        } while (!expectedUtc.equals(utc.format(new Date())));
        assertEquals(expectedUtc, now);
        assertEquals(expectedNewYork, nowNewYork);
    }

    @Test
    public void daysStartAtLocalMidnight() {
        // 00:30 on 5 Jan in India is 19:00 UTC on 4 Jan.
        Date halfPastMidnight = new Date(2013 - 1900, 0, 5, 0, 30, 0);
        Date midnight = new Date(2013 - 1900, 0, 5, 0, 0, 0);
        // Taking the start of day from 00:30 on 5 Jan gives local midnight on 5 Jan.
        assertEquals(midnight.getTime(), DateUtils.startOfDayMillis(halfPastMidnight));
        // The two times are an hour apart but on either side of local midnight, so they count as
        // one day apart.
        assertEquals(1, DateUtils.daysBetween(halfPastMidnight, new Date(2013 - 1900, 0, 4, 23, 30, 0)));
    }

    @Test
    public void parsedDateKeepsItsFieldsWithoutApplyingTheOffset() {
        DateWithOffset d = DateUtils.parseDateWithOffset("2013-01-05T10:20:30+05:30");
        // The fields 10:20:30 come back as they were written, with a Z, so the +05:30 in the
        // string is not applied.
        assertEquals("2013-01-05T10:20:30Z", DateUtils.formatIsoDateTime(d.getDate()));
    }
}
