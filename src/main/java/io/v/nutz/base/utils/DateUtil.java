/*
 * Formats the current time and parses time text, both with one pattern, so a string such as
 * 2026-05-01 09:00:00 round-trips to the second.
 */
package io.v.nutz.base.utils;

import java.util.Date;

import org.nutz.lang.Times;

public class DateUtil {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    /**
     * 当前时间，yyyy-MM-dd HH:mm:ss
     */
    public static String getDateTime() {
        return Times.format(DATE_TIME, new Date());
    }

    /**
     * yyyy-MM-dd HH:mm:ss 格式的时间转为毫秒时间戳
     */
    public static long formatDate(String dateTime) {
        return Times.parseq(DATE_TIME, dateTime).getTime();
    }
}
