/*
 * Converts between Unix milliseconds and UTP seconds, and formats durations, times and dates for
 * display. Both conversion directions use the one offset constant, and the formatting methods wrap
 * Calendar, SimpleDateFormat and Android's date helpers with either an explicit or the default
 * time zone.
 */
package eu.lanmetix.aal.utils;

import android.content.Context;
import android.text.format.DateFormat;

import eu.lanmetix.aal.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    // UTP time counts seconds from Jan. 1, 2002 UTC instead of the Unix epoch
    private static final long MILLISECONDS_FROM_UNIX_TIMESTAMP_TO_UTP_TIMESTAMP = 1009843200000L;

    private DateUtils() {
        // nothing
    }

    /**
     * @return The seconds elapsed from Jan. 1, 2002 UTC to the given
     * Unix timestamp in milliseconds
     */
    public static long convertUnixTimestampToUtpTime(long unixTimestamp) {
        // Integer division truncates toward zero: 1009843260000 gives 60, and 1009843199500 gives
        // 0 rather than -1.
        return (unixTimestamp - MILLISECONDS_FROM_UNIX_TIMESTAMP_TO_UTP_TIMESTAMP) / 1000;
    }

    public static long getSecondsFromLanmetixEpochToDate(Date date) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);
        // GregorianCalendar returns the date's own millisecond value, so this equals
        // convertUnixTimestampToUtpTime(date.getTime()).
        return (gc.getTimeInMillis() - MILLISECONDS_FROM_UNIX_TIMESTAMP_TO_UTP_TIMESTAMP) / 1000;
    }

    public static String getMinutesFormated(int minutes) {
        String result;
        if (minutes < 60) {
            // Values below 10 get a leading zero and negative values clamp to zero: 7 gives
            // "00:07" and -5 gives "00:00".
            result = "00:" + ((minutes < 10)
                ? "0" + String.valueOf(Math.max(minutes, 0)) : minutes);
        } else {
            // 135 gives hours 2 and minutes 15, so "02:15"; hours of 100 or more are neither
            // padded nor capped, so 6000 gives "100:00".
            int hours = minutes / 60;
            minutes = minutes % 60;
            result = ((hours < 10) ? "0" + String.valueOf(hours) : hours)
                + ":" + ((minutes < 10) ? "0" + String.valueOf(minutes) : minutes);
        }

        return result;
    }

    /**
     * @return The date and time formatted according to Android guidelines.
     * Date will be Today or Yesterday. Time will be the long version like 20:23
     */
    public static CharSequence convertUtpTimeToTodayYesterdayDateTimeFormat(
        Context context, long utpTime) {
        // The UTP seconds become Unix milliseconds for Android's relative formatter, which uses
        // minute resolution and switches to an absolute date for times more than a week away.
        long unixTimestamp = convertUtpTimeToUnixTimestamp(utpTime);
        return android.text.format.DateUtils
            .getRelativeDateTimeString(context,
                unixTimestamp,
                android.text.format.DateUtils.MINUTE_IN_MILLIS,
                android.text.format.DateUtils.WEEK_IN_MILLIS, 0);
    }

    /**
     * Rest of dates work as Today or a Date format
     */
    public static CharSequence getTodayOrDateTimeFormat(
        Context context, long unixTimestamp) {
        // isToday compares against the current day in the device's default time zone; other days
        // use the locale's long date format.
        if (android.text.format.DateUtils.isToday(unixTimestamp)) {
            return context.getString(R.string.today);
        } else {
            return DateFormat.getLongDateFormat(context).format(new Date(unixTimestamp));
        }
    }

    public static String getFormattedStringFromDateAsHourMinuteAndDate(Date date) {
        return new SimpleDateFormat("HH:mm dd-MM-yyyy", Locale.getDefault()).format(date);
    }

    public static String getFormattedStringFromDateAsHourMinute(
        Date date, boolean is24HourFormat, TimeZone timeZone) {
        // The 12-hour pattern is the default and is replaced for 24-hour output: 20:23 in the
        // given zone gives "8:23 PM" or "20:23", with the AM/PM marker depending on the locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
        if (is24HourFormat) {
            dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        }

        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(date);
    }

    public static String getFormattedStringFromDateAsDateAndHourMinute(Date date, TimeZone timeZone) {
        SimpleDateFormat dateFormat;
        dateFormat = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(date);
    }

    public static boolean areDatesSameDay(long timestampFirstDate, long timestampSecondDate) {
        Calendar calendarDate1 = Calendar.getInstance();
        Calendar calendarDate2 = Calendar.getInstance();
        calendarDate1.setTime(new Date(timestampFirstDate));
        calendarDate2.setTime(new Date(timestampSecondDate));
        // Both calendars use the default time zone, so two instants on the same calendar day there
        // match even if their UTC dates differ.
        return calendarDate1.get(Calendar.YEAR) == calendarDate2.get(Calendar.YEAR) &&
            calendarDate1.get(Calendar.DAY_OF_YEAR) == calendarDate2.get(Calendar.DAY_OF_YEAR);
    }

    public static int getZoneOffset(long timestamp, TimeZone timeZone) {
        Calendar calendar = createCalendar(timestamp, timeZone);
        // Returns milliseconds: a zone one hour ahead of UTC gives 3600000 whether or not summer
        // time applies at that instant.
        return calendar.get(Calendar.ZONE_OFFSET);
    }

    public static int getDstOffset(long timestamp, TimeZone timeZone) {
        Calendar calendar = createCalendar(timestamp, timeZone);
        // Returns the daylight saving shift in effect at that instant in milliseconds, 0 outside
        // summer time and, for example, 3600000 for a one-hour shift.
        return calendar.get(Calendar.DST_OFFSET);
    }

    private static Calendar createCalendar(long timestamp, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.setTimeInMillis(timestamp);
        return calendar;
    }

    public static long convertUtpTimeToUnixTimestamp(long utpTime) {
        // Reverses convertUnixTimestampToUtpTime except for the dropped sub-second part: 60 gives
        // 1009843260000.
        return utpTime * 1000 + MILLISECONDS_FROM_UNIX_TIMESTAMP_TO_UTP_TIMESTAMP;
    }
}
