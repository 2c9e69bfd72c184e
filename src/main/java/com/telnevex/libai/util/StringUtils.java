/*
 * String helpers for emptiness, image-URL checks, relative time labels and summaries.
 * friendly_time compares the parsed time with now both in milliseconds and in calendar days, and
 * dayStart cuts both times to local midnight for the day count.
 */
package com.telnevex.libai.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public class StringUtils {
    private static final int SUMMARY_LENGTH = 36;
    private static final Pattern IMG_URL = Pattern.compile("^https?://\\S+\\.(jpg|jpeg|png|gif)$",
            Pattern.CASE_INSENSITIVE);

    /**
     * null 或长度为0时为空，空白字符串不算空
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 是否为 http(s) 图片地址（jpg、jpeg、png、gif）
     */
    public static boolean isImgUrl(String url) {
        return url != null && IMG_URL.matcher(url).matches();
    }

    /**
     * 以友好的方式显示时间，参数格式 yyyy-MM-dd HH:mm:ss；null 返回 ""，无法解析时原样返回
     */
    public static String friendly_time(String sdate) {
        if (sdate == null)
            return "";
        Date time;
        try {
            // A new formatter is made on each call, using the default locale and time zone.
            time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sdate);
        } catch (ParseException e) {
            return sdate;
        }
        long now = System.currentTimeMillis();
        long diff = now - time.getTime();
        // Covers one minute either side of now, so future times are included.
        if (Math.abs(diff) < 60 * 1000L)
            return "刚刚";
        if (diff > 0 && diff < 60 * 60 * 1000L)
            return diff / (60 * 1000L) + "分钟前";
        // Calendar-day difference; rounding absorbs days of 23 or 25 hours at daylight-saving
        // changes.
        long days = dayStart(now) - dayStart(time.getTime());
        days = Math.round(days / (24 * 60 * 60 * 1000.0));
        // Same day and in the past: e.g. 09:00 seen at 14:30 gives "5小时前", because the hours are
        // truncated.
        if (diff > 0 && days == 0)
            return diff / (60 * 60 * 1000L) + "小时前";
        // Counts calendar days, so 23:00 yesterday seen at 01:30 is "昨天" even though less than
        // three hours have passed.
        if (days == 1)
            return "昨天";
        if (days == 2)
            return "前天";
        if (days > 2 && days <= 10)
            return days + "天前";
        // Future times more than a minute ahead, and anything older than ten days, end here.
        return new SimpleDateFormat("yyyy-MM-dd").format(time);
    }

    private static long dayStart(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * 摘要：null 返回 ""，不超过36个字符原样返回，否则取前36个字符加 "..."
     */
    public static String FormatToSummary(String content) {
        if (content == null)
            return "";
        if (content.length() <= SUMMARY_LENGTH)
            return content;
        return content.substring(0, SUMMARY_LENGTH) + "...";
    }
}
