/*
 * Time helpers that use the default time zone and locale. They give the current epoch seconds,
 * format seconds or millis with a pattern, build today at a given hour and minute, number the
 * weekday from Monday, and compare calendar days.
 */
package cn.dradeno.like3phone.helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    public static long currentSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public static String formatSeconds(int seconds, String pattern) {
        // Multiplying by 1000L widens to long first, so large second counts don't overflow int.
        return formatMillis(seconds * 1000L, pattern);
    }

    public static String formatMillis(long millis, String pattern) {
        Date date = new Date(millis);
        // A new formatter is made on each call, because SimpleDateFormat instances are not
        // thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        return format.format(date);
    }

    public static String formatDateTime(long millis) {
        Date date = new Date(millis);
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return format.format(date);
    }

    /**
     * Expects hour and minute strings: {"8","30"} gives today at 08:30:00. Milliseconds keep their
     * current value, and fewer than two elements or non-numbers throw.
     */
    public static Calendar parseTimeOfDay(String[] time) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(time[1]));
        calendar.set(Calendar.SECOND, 0);
        return calendar;
    }

    public static String getWeekDay() {
        Calendar calendar = Calendar.getInstance();
        // Calendar numbers Sunday as 1, so subtracting 1 gives Monday 1 through Saturday 6 and
        // Sunday 0, which becomes 7.
        int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        return String.valueOf(day > 0 ? day : 7);
    }

    public static boolean isSameDay(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);
        // Compares year, month and day in the default time zone, and ignores the time of day.
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
                calendar1.get(Calendar.DATE) == calendar2.get(Calendar.DATE);
    }
}
