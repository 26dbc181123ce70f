/*
 * Static helpers that format, parse and compare dates, and that turn a past time into a short
 * Chinese relative label such as minutes, hours or days ago. Each Calendar and SimpleDateFormat is
 * created per call with the default time zone and locale, so results follow the device settings
 * and no instance is shared. Most methods return an empty string, false, 0 or null for a null
 * date. The month comparisons feed isBetween, and the nested TimeSpan splits a millisecond
 * duration into days, hours, minutes and seconds.
 */
package com.draviza.sdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil
{
    /**
     * SimpleDateFormat patterns for format, parseDate and parseAndFormat; DATE_FORMAT is the one
     * the relative-time methods below use for older dates.
     */
    public static final String MONTH_FORMAT = "yyyy-MM";

    public static final String DATE_FORMAT = "yyyy-MM-dd";

    public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String DATETIME_MINUTE_FORMAT = "yyyy-MM-dd HH:mm";

    public static final String MONTH_DAY_FORMAT = "MM月dd日";

    public static final String MONTH_DAY_TIME_FORMAT = "MM月dd日 HH:mm";

    public static final String DAY_TIME_FORMAT = "dd日 HH:mm";

    public static final String TIME_FORMAT = "HH:mm";

    public static final String SECOND_FORMAT = "ss";

    public static final String DOTTED_MINUTE_FORMAT = "yyyy.MM.dd HH:mm";

    public static final String HOUR_ID_FORMAT = "yyyyMMddHH";

    /**
     * 获取时间间隔字符串
     *
     * @param dateTime 开始时间
     * @return 时间间隔的描述字符串
     */
    public static String getRelativeTime(Date dateTime) {
        if (dateTime == null) {
            return "";
        }
        long now = Calendar.getInstance().getTime().getTime();
        long time = dateTime.getTime();

        // Days are whole 24-hour blocks since the epoch in the default time zone, so the day
        // boundary is local midnight. dayCount is the number of such boundaries crossed between
        // the two times.
        long timeDay = (time + TimeZone.getDefault().getOffset(time)) / 1000 / 60 / 60 / 24;
        long nowDay = (now + TimeZone.getDefault().getOffset(now)) / 1000 / 60 / 60 / 24;
        int dayCount = (int) (nowDay - timeDay);

        String result;

        if (dayCount == 0) {
            // Same local day: whole hours elapsed, truncated, so 2 h 59 min gives 2 hours.
            long relativeHour = (now - time) / 1000 / 60 / 60;
            if (relativeHour == 0) {
                long relativeMinute = (now - time) / 1000 / 60;
                // Clamped so that a time less than a minute ago still reads as 1 minute rather
                // than 0.
                relativeMinute = Math.max(relativeMinute, 1);
                result = relativeMinute + "分钟前";
            } else {
                result = relativeHour + "小时前";
            }

        } else if (dayCount == 1) {
            // Any time on the previous local day counts here, so 23:50 yesterday seen at 00:10
            // today is labelled yesterday even though only 20 minutes passed.
            result = "昨天";
        } else if (dayCount == 2) {
            result = "前天";
        } else if (dayCount > 2 && dayCount < 7) {
            result = dayCount + "天前";
        } else {
            // From 7 days on, weeks are dayCount / 7 truncated, so days 7 to 27 give 1 to 3 weeks.
            long relativeWeek = dayCount / 7;
            if (relativeWeek < 4) {
                result = relativeWeek + "周前";
            } else {
                // Months are taken as 4 weeks: 100 days gives 14 weeks and then 3 months.
                long relativeMonth = relativeWeek / 4;
                if (relativeMonth < 6) {
                    result = relativeMonth + "个月前";
                } else if (relativeMonth == 6) {
                    // A month value of 6 covers weeks 24 to 27, that is 168 to 195 days.
                    result = "半年前";
                } else {
                    // Anything older falls back to the absolute yyyy-MM-dd date.
                    result = DateUtil.format(dateTime, DATE_FORMAT);
                }
            }
        }
        return result;
    }

    /**
     * Counts days as whole elapsed 24-hour periods rather than local calendar days, so 30 hours
     * ago gives 1 day and 20 minutes across midnight stays in minutes; 1 to 3 days show a day
     * count and anything older shows the yyyy-MM-dd date.
     */
    public static String getShortRelativeTime(Date dateTime) {
        if (dateTime == null) {
            return "";
        }

        long time = dateTime.getTime();
        long now = Calendar.getInstance().getTime().getTime();
        int dayCount = (int) ((now - time) / 1000 / 60 / 60 / 24);

        String result;

        if (dayCount == 0) {
            long relativeHour = (now - time) / 1000 / 60 / 60;
            if (relativeHour == 0) {
                long relativeMinute = (now - time) / 1000 / 60;
                relativeMinute = Math.max(relativeMinute, 1);
                result = relativeMinute + "分钟前";
            } else {
                result = relativeHour + "小时前";
            }
        } else if (dayCount >= 1 && dayCount <= 3) {
            result = dayCount + "天前";
        } else {
            result = DateUtil.format(dateTime, DATE_FORMAT);
        }
        return result;
    }

    public static Date now() {
        return new Date();
    }

    /**
     * Moves to day 1 at 00:00:00.000 in the default time zone.
     */
    public static Date startOfMonth(Date date) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime();
    }

    /**
     * Compares calendar year and month only and ignores the day, so 31 Jan to 1 Feb gives 1; plus
     * true adds 1 so both end months are counted. The result is negative when endDate's month
     * comes first.
     */
    public static int monthsBetween(Date startDate, Date endDate, boolean plus) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        int startYear = calendar.get(Calendar.YEAR);
        int startMonth = calendar.get(Calendar.MONTH);
        calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        int endYear = calendar.get(Calendar.YEAR);
        int endMonth = calendar.get(Calendar.MONTH);

        return (endYear - startYear) * 12 + (endMonth - startMonth) + ((plus) ? 1 : 0);
    }

    /**
     * Difference of calendar years only, plus 1 when plus is true; a null date gives 0 whatever
     * plus is.
     */
    public static int yearsBetween(Date startDate, Date endDate, boolean plus) {
        if (endDate == null || startDate == null) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        int startYear = calendar.get(Calendar.YEAR);
        calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        int endYear = calendar.get(Calendar.YEAR);

        return endYear - startYear + ((plus) ? 1 : 0);
    }

    /**
     * A new formatter is built on each call, so no formatter is shared between threads; a null
     * date gives an empty string instead of an exception.
     */
    public static String format(Date date, String format) {
        return date == null ? "" : new SimpleDateFormat(format).format(date);
    }

    /**
     * millis is epoch milliseconds, unlike toDate, which takes seconds.
     */
    public static String formatMillis(long millis, String format) {
        return format(new Date(millis), format);
    }

    /**
     * Returns null when parsing fails, whereas format returns an empty string for a null date.
     */
    public static String parseAndFormat(String datetimeString, String parseFormat, String format) {
        Date date = parseDate(datetimeString, parseFormat);
        if(date != null) {
            return format(date, format);
        }
        return null;
    }

    /**
     * Picks the shortest label. The same day shows only date1's month and day with a trailing
     * space. The same year shows start-end with the year left off the end date. Different years
     * show both years. In the first two cases the year is put before date1 only when date1 is not
     * in the current year.
     */
    public static String describeRange(Date date1, Date date2) {
        StringBuilder sb = new StringBuilder();
        if (date1 == null || date2 == null) {
            return "";
        }
        if (isSameDay(date1, date2)) {
            if (isThisYear(date1)) {
                sb.append(format(date1, MONTH_DAY_FORMAT + " "));
            } else {
                sb.append(format(date1, "yyyy年" + MONTH_DAY_FORMAT + " "));
            }
        } else if (isSameYear(date1, date2)) {
            if (isThisYear(date1)) {
                sb.append(format(date1, MONTH_DAY_FORMAT + "-"));
            } else {
                sb.append(format(date1, "yyyy年" + MONTH_DAY_FORMAT + "-"));
            }
            sb.append(format(date2, MONTH_DAY_FORMAT));
        } else {
            sb.append(format(date1, "yyyy年" + MONTH_DAY_FORMAT + "-"));
            sb.append(format(date2, "yyyy年" + MONTH_DAY_FORMAT));
        }
        return sb.toString();
    }

    public static boolean isToday(Date date) {
        return isSameDay(now(), date);
    }

    /**
     * Same midnight-on-day-1 computation as startOfMonth, returned as epoch milliseconds, with 0
     * for a null date.
     */
    public static long startOfMonthMillis(Date date) {
        long res = 0;
        if (date != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.DATE, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            res = cal.getTimeInMillis();
        }
        return res;
    }

    public static boolean isSameYear(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR));
    }

    /**
     * 是否是今年
     *
     * @param date 时间
     */
    public static boolean isThisYear(Date date) {
        if (date == null)
            return false;
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date);
        Calendar cal2 = Calendar.getInstance();
        // The current year comes from the device clock at call time.
        cal2.setTime(new Date());
        return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR));
    }

    public static boolean isSameMonth(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }

        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);

        return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH));
    }

    public static boolean isSameDay(Date date1, Date date2) {
        if ((date1 == null) || (date2 == null)) {
            return false;
        }
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);

        // Year plus day-of-year pins a calendar day in the default time zone, so two times on
        // either side of local midnight are different days.
        return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2
                .get(Calendar.DAY_OF_YEAR) && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH));
    }

    /**
     * Works at month level and excludes both ends: with startDate in March and endDate in June,
     * dates in April or May pass, but any date in March or June does not.
     */
    public static boolean isBetween(Date checkDate, Date startDate, Date endDate) {
        boolean res = false;
        if (checkDate == null || startDate == null || endDate == null) {
            return false;
        }
        if (isMonthBefore(checkDate, endDate) && isMonthAfter(checkDate, startDate)) {
            res = true;
        }
        return res;
    }

    /**
     * True only when checkDate's year-month is strictly earlier than endDate's; the day of the
     * month is ignored.
     */
    public static boolean isMonthBefore(Date checkDate, Date endDate) {
        if (checkDate == null || endDate == null) {
            return false;
        }
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(checkDate);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(endDate);
        if (calendar1.get(Calendar.YEAR) > calendar2.get(Calendar.YEAR)) {
            return false;
        } else if (calendar1.get(Calendar.YEAR) < calendar2.get(Calendar.YEAR)) {
            return true;
        } else {
            return (calendar1.get(Calendar.MONTH) < calendar2.get(Calendar.MONTH));
        }
    }

    /**
     * Strictly later year-month: the same month gives false, and otherwise the result is the
     * negation of isMonthBefore.
     */
    public static boolean isMonthAfter(Date checkDate, Date startDate) {
        if (checkDate == null || startDate == null) {
            return false;
        }
        if (isSameMonth(checkDate, startDate)) {
            return false;
        } else {
            return !isMonthBefore(checkDate, startDate);
        }
    }

    /**
     * parse the date string,
     *
     * @param dateStr date string
     * @param format  date format as
     * @return Date or null if parse failed
     */
    public static Date parseDate(String dateStr, String format) {
        Date date = null;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(format);
            date = formatter.parse(dateStr);
        } catch (ParseException e) {
            // Failure shows only as the printed stack trace and a null return, so callers must
            // check for null.
            e.printStackTrace();
        }
        return date;
    }

    public static TimeSpan timeSpanOf(long millis) {
        return new TimeSpan(millis);
    }

    /**
     * Takes seconds since the epoch; the multiplication is done in long arithmetic.
     */
    public static Date toDate(long seconds) {
        return new Date(seconds * 1000);
    }

    /**
     * timestamp is in seconds because it goes through toDate. DAY_OF_WEEK runs from 1 for Sunday
     * to 7 for Saturday, so subtracting 1 indexes the names array starting at Sunday.
     */
    public static String getWeekdayName(long timestamp) {
        String[] names = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(toDate(timestamp));
        int idx = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (idx < 0) {
            idx = 0;
        }
        return names[idx];
    }

    /**
     * Mutable duration in milliseconds that addMillis adds to; for example 90,061,000 ms reports 1
     * day, 1 hour, 1 minute and 1 second through the getters below.
     */
    public static class TimeSpan
    {
        private long millis;

        private TimeSpan(long millis) {
            this.millis = millis;
        }

        public void addMillis(long millis) {
            this.millis += millis;
        }

        public long getMillis() {
            return millis;
        }

        public long getDays() {
            return millis / (24 * 60 * 60 * 1000);
        }

        public int getHours() {
            // Remainder after whole days, so for a non-negative span the value is 0 to 23.
            return (int) (millis % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
        }

        public int getMinutes() {
            // Remainder after whole hours, so the value is 0 to 59.
            return (int) (millis % (60 * 60 * 1000)) / (60 * 1000);
        }

        public int getSeconds() {
            return (int) (millis % (60 * 1000)) / 1000;
        }

        public int getTotalSeconds() {
            // Cast to int, so only spans up to about 68 years of seconds fit.
            return (int) (millis / 1000);
        }

        /**
         * Uses only the hour-within-day and minute fields, so whole days are left out and a span
         * under one minute gives an empty string; 90,061,000 ms gives 1 hour and then 1 minute,
         * each with its suffix.
         */
        public String formatDuration() {
            StringBuilder builder = new StringBuilder();
            if (getHours() > 0) {
                builder.append(getHours()).append("小时");
            }
            if (getMinutes() > 0) {
                builder.append(getMinutes()).append("分钟");
            }
            return builder.toString();
        }
    }

    /**
     * Calendar in the default zone and locale, set to the given instant.
     */
    public static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
