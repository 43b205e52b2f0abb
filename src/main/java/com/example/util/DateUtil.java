/*
 * Converts between Calendar values and a pair of ints, a Julian day number plus milliseconds since
 * midnight, and formats dates as text. toJulianDay and getMillisOfDay produce the pair, and
 * toCalendar rebuilds a Calendar from it, using jodd's JDateTime for the date part.
 */
package com.example.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jodd.datetime.JDateTime;

public class DateUtil {
    public static String formatDateTime(Date time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(time);
    }

    public static Calendar toCalendar(int julianDay, int millisOfDay) {
        JDateTime jDateTime = new JDateTime(julianDay * 1.0);

        // Splits the milliseconds into whole hours, minutes and seconds: 45296000 ms gives 45296
        // s, then 12 h, 34 min and 56 s. Leftover milliseconds are dropped.
        int second = millisOfDay / 1000;
        int hour = second / 60 / 60;
        int minute = (second % (60 * 60)) / 60;
        second = (second % (60 * 60)) % 60;

        Calendar time = Calendar.getInstance();
        // Calendar months count from 0 and JDateTime months from 1. set does not touch
        // MILLISECOND, so it keeps the value taken from getInstance().
        time.set(jDateTime.getYear(), jDateTime.getMonth() - 1, jDateTime.getDayOfMonth(), hour, minute, second);

        return time;
    }

    public static int toJulianDay(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        // The +1 turns the 0-based Calendar month into the 1-to-12 month that the day-number
        // formulas use.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        return julianDayNumber(year, month, day);
    }

    public static int getMillisOfDay(Calendar calendar) {
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // Milliseconds within the current second are left out, so the result is always a multiple
        // of 1000.
        return (hour * 60 * 60 + minute * 60 + second) * 1000;
    }

    /**
     * Julian day number: Julian calendar up to 1582-10-04, Gregorian from 1582-10-15,
     * 0 for the dates in between.
     */
    private static int julianDayNumber(int y, int m, int d) {

        // tweak for changed year 0
        if (y < 0) y++;

        if (y > 1582 ||
                (y == 1582 && m > 10) ||
                (y == 1582 && m == 10 && d >= 15)) {
            return gregorianJulianDay(y, m, d);
        } else if (y < 1582 ||
                (y == 1582 && m < 10) ||
                (y == 1582 && m == 10 && d <= 4)) {
            // Julian-calendar formula using integer division. For 1582-10-04, a = 0, y2 = 6382 and
            // m2 = 7, giving 4 + 214 + 2329430 + 1595 - 32083 = 2299160.
            int a = (14 - m) / 12;
            int y2 = y + 4800 - a;
            int m2 = m + 12 * a - 3;
            return d +
                    ((153 * m2 + 2) / 5) +
                    (365 * y2) +
                    (y2 / 4) -
                    32083;
        } else {
            return 0;
        }
    }

    private static int gregorianJulianDay(int y, int m, int d) {
        // Java integer division truncates toward zero, so a is -1 for January and February and 0
        // otherwise. For 1582-10-15 this gives 2331025 + 244 - 48 + 15 - 32075 = 2299161, the day
        // after the Julian branch's 1582-10-04.
        int a = (m - 14) / 12;
        return (y + 4800 + a) * 1461 / 4 +
                (m - 2 - a * 12) * 367 / 12 -
                (y + 4900 + a) / 100 * 3 / 4 +
                d -
                32075;
    }

}
