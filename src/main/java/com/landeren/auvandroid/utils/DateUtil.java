/*
 * Static helpers around SimpleDateFormat: parse and format dates with a given pattern, compute
 * local midnight in seconds, map the weekday to a Chinese numeral character, and read the current
 * time. Most helpers build a new formatter per call, using the default locale and time zone.
 * ALL_TIME_FORMAT is one shared US-locale instance.
 */
package com.landeren.auvandroid.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
    //  年-月-日 时:分:秒
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";
    // 星期 月 日 时:分:秒 时区 年
    public static final String DATE_FORMAT = "EEE MMM dd HH:mm:ss zzz yyyy";
    // 时:分
    public static final String TIME_FORMAT = "HH:mm";
    /**
     * A single shared instance, so every dateFormat call goes through this one formatter.
     */
    public static final SimpleDateFormat ALL_TIME_FORMAT =
            new SimpleDateFormat(DATE_FORMAT, Locale.US);

    /**
     * 将字符串转为日期
     */
    public static Date str2Date(String date, String format) {
        Date result = null;
        if (date != null && date.length() != 0) {
            // A null or empty pattern falls back to yyyy-MM-dd HH:mm:ss.
            if (format == null || format.length() == 0) {
                format = FORMAT;
            }
            try {
                // Returns null both for empty input and for a parse failure.
                result = new SimpleDateFormat(format).parse(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 格式化日期，为空时使用当前日期
     */
    public static String dateFormat(Date datetime) {
        if (datetime == null) {
            datetime = new Date();
        }
        return ALL_TIME_FORMAT.format(datetime);
    }


    /**
     * 获取当天零点时间（秒）
     */
    public static Long getTodayTime() {
        long currentTime = System.currentTimeMillis();
        // The remainder is the milliseconds since local midnight, e.g. with a +8 h raw offset
        // (28800000). Only the raw offset is added, so daylight saving is ignored.
        long value = (currentTime + TimeZone.getDefault().getRawOffset()) % (1000 * 60 * 60 * 24);
        return (currentTime - value) / 1000;
    }

    /**
     * 获取当前周
     */
    public static String getWeek() {
        Date nowTime = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(nowTime);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). The returned characters are the ones
        // JobService looks for in a task's date string.
        int w = cal.get(Calendar.DAY_OF_WEEK);
        if (w == 1)
            return "日";
        if (w == 2)
            return "一";
        if (w == 3)
            return "二";
        if (w == 4)
            return "三";
        if (w == 5)
            return "四";
        if (w == 6)
            return "五";
        if (w == 7)
            return "六";
        return "";
    }

    /**
     * 获取system的当前时间
     */
    public static long getCurTimeLong() {

        // 获取系统当前时间
        return System.currentTimeMillis();

    }

    /**
     * 根据时间格式 获取当前的日期 ,时间
     */
    public static String getCurDate(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }

    /**
     * 根据传入的 long 和时间格式获取当前日期或当前时间
     */
    public static String getDateToString(long time, String format) {
        Date d = new Date(time);
        SimpleDateFormat sf = new SimpleDateFormat(format);
        return sf.format(d);
    }

    /**
     * 根据传入的 String 日期或时间，转换成时间戳
     */
    public static long getStringToDate(String s, String format) {
        SimpleDateFormat sf = new SimpleDateFormat(format);
        // On a parse failure the current time is kept, so the method returns now instead of
        // failing.
        Date d = new Date();
        try {
            d = sf.parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d.getTime();
    }
}
