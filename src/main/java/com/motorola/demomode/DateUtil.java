/*
 * Turns free-form English text into schedule and time values: durations in milliseconds,
 * timestamps in epoch milliseconds, repetition rules as TimeRepetition, and weekday, month and
 * week-of-month words as Calendar numbers. Plain word lookups go through resolveInt on the
 * exact-key maps. Durations, timestamps and repetitions go through resolveValue on maps keyed by
 * Pattern, whose values are ValueProcesser callbacks. Every map is built once when the class loads
 * and is shared static state. The repetition and timestamp processors call back into weekDayValue,
 * whichWeekValue, monthValue and weekDayList. Those lookups match the lower-case keys only because
 * resolveLong and resolveRepetition lower-case the input first.
 */
package com.motorola.demomode;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtil {
    /**
     * These are shared, mutable HashMaps filled by their constructors at class load, so anything
     * put into them later changes lookups for every caller.
     */
    public final static DurationMap durationMap = new DurationMap();
    public final static WhichWeekMap whichWeekMap = new WhichWeekMap();
    public final static WeekDayMap weekDayMap = new WeekDayMap();
    public final static MonthMap monthMap = new MonthMap();
    public final static TimeStampMap timeStampMap = new TimeStampMap();
    public final static TimeRepetitionMap timeRepetitionMap = new TimeRepetitionMap();

    /**
     * Walks the entries, skips keys that are not a Pattern, and requires the whole string to match
     * (matches, not find). The first processor that returns non-null wins, taken in HashMap
     * iteration order, which is unspecified, so if two patterns accept the same text, that order
     * decides which one is used. A null result keeps the search going, and no match or an empty
     * map yields defaultValue.
     */
    static Object resolveValue(HashMap hashMap, String readableValue, Object defaultValue) {
        boolean usedefault = true;

        Object resValue = defaultValue;

        Set set = hashMap.entrySet();

        Iterator i = set.iterator();

        while (usedefault && i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();

            Object mkey = me.getKey();

            if (mkey instanceof Pattern) {
                Matcher matcher = ((Pattern) mkey).matcher(readableValue);

                Object processer = me.getValue();

                if (matcher.matches() && (processer instanceof ValueProcesser)) {
                    Object matchingValue = ((ValueProcesser) processer).onMatching(matcher);
                    if (matchingValue != null) {
                        resValue = matchingValue;
                        usedefault = false;
                    }
                }

            }
        }

        return resValue;
    }

    static long resolveLong(HashMap hashMap, String readableValue, long defaultValue) {
        // Lower-cases the text because every pattern is written in lower case. The default is
        // boxed so that a miss comes back as a Long, like a hit. A null readableValue throws
        // NullPointerException here.
        Object value = resolveValue(hashMap, readableValue.toLowerCase(), new Long(defaultValue));
        long longValue = defaultValue;

        // A result that is not a Long falls back to the default.
        if (value != null && value instanceof Long) {
            longValue = (Long) value;
        }

        return longValue;
    }

    /**
     * Does an exact, case-sensitive lookup with no trimming, so "Monday" or " monday" miss, and
     * null or unknown text returns defaultvalue. The cast relies on the map holding Integer
     * values, as every shown map does.
     */
    public static int resolveInt(String readableValue, HashMap map, int defaultvalue) {
        Integer iValue = (Integer) map.get(readableValue);

        int value = defaultvalue;

        if (iValue != null) {
            value = iValue.intValue();
        }

        return value;
    }

    public static int whichWeekValue(String readableWhichWeek) {
        // "2nd" gives 2, "last" gives -1 and unknown text gives 1.
        return resolveInt(readableWhichWeek, whichWeekMap, 1);
    }

    public static int weekDayValue(String ReadableWeekDay) {
        // Returns a Calendar weekday (SUNDAY = 1 ... SATURDAY = 7); unknown text gives 1, which is
        // Calendar.SUNDAY.
        return resolveInt(ReadableWeekDay, weekDayMap, 1);
    }

    /**
     * Collects every weekday whose map key occurs anywhere in the text as a substring, so
     * separators do not matter, and "monday" also hits "mon". All keys for one day share a number,
     * and the set keeps it once. Example: "mon, fri." gives 2 and 6. The array follows HashSet
     * order, not text order, and text with no weekday gives an empty array.
     */
    public static int[] weekDayList(String ReadableWeekDayList) {
        HashSet<Integer> list = new HashSet();

        Set set = weekDayMap.entrySet();

        Iterator i = set.iterator();

        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();

            Object value = me.getValue();

            if (value instanceof Integer) {

                // Skips the substring test for a day that has already been collected.
                if (!list.contains(value)) {
                    Object mkey = me.getKey();

                    if (mkey instanceof String) {

                        String weekday = (String) mkey;

                        if (ReadableWeekDayList.contains(weekday)) {
                            list.add((Integer) value);
                        }
                    }
                }
            }
        }

        Object[] iarray = list.toArray();

        int array[] = new int[list.size()];

        for (int index = 0; index < list.size(); index++) {
            if (iarray[index] instanceof Integer) {
                array[index] = (Integer) iarray[index];
            }
        }

        return array;
    }

    public static int monthValue(String ReadableMonth) {
        // Returns a zero-based Calendar month (JANUARY = 0); unknown text gives 1, which is
        // Calendar.FEBRUARY.
        return resolveInt(ReadableMonth, monthMap, 1);
    }

    static long resolveDuration(String readablesDuration) {
        // Text that matches no DurationMap pattern gives 0 ms.
        return resolveLong(durationMap, readablesDuration, 0);
    }

    static long resolveTimeStamp(String readableTimeStamp) {
        // The fallback is the current time, read before any matching.
        return resolveLong(timeStampMap, readableTimeStamp, System.currentTimeMillis());
    }

    static TimeRepetition resolveRepetition(String readableRepetition) {
        // Lower-cases first, because the pattern and the word lookups its processor makes are all
        // lower-case.
        Object value = resolveValue(timeRepetitionMap, readableRepetition.toLowerCase(), null);
        TimeRepetition timeRepetition = null;

        if (value != null && value instanceof TimeRepetition) {
            timeRepetition = (TimeRepetition) value;
        } else {
            timeRepetition = new TimeRepetition();
            timeRepetition.setType(TimeRepetitionMap.ONE_TIME);
            timeRepetition.setDay(1);
        }

        return timeRepetition;
    }

    /**
     * Reads time in the default time zone, overwrites one Calendar field and returns the new epoch
     * millis, keeping all other fields. Calendar is lenient by default, so out-of-range results
     * roll over: setting DATE to 31 in a 30-day month gives the 1st of the next month.
     */
    public static long adjustCalendar(long time, int field, int value) {

        Calendar calendar = Calendar.getInstance();
        Calendar now = (Calendar) calendar.clone();
        now.setTimeInMillis(time);
        now.set(field, value);

        long timestamp = now.getTimeInMillis();

        return timestamp;
    }

    public static long adjustDay(long time, int day) {
        // day is a day of the month, counted from 1.
        return adjustCalendar(time, Calendar.DATE, day);
    }

    public static long adjustWeekDay(long time, int day) {
        // day is a Calendar weekday (SUNDAY = 1); the date moves within the week that contains
        // time, as the locale's first weekday defines it.
        return adjustCalendar(time, Calendar.DAY_OF_WEEK, day);
    }

    public static long adjustWeekInMonth(long time, int week) {
        // week counts from 1; -1, which whichWeekValue gives for "last", selects the last
        // occurrence in the month of the weekday time falls on.
        return adjustCalendar(time, Calendar.DAY_OF_WEEK_IN_MONTH, week);
    }

    public static long adjustMonth(long time, int month) {
        // month is zero-based, as monthValue returns it.
        return adjustCalendar(time, Calendar.MONTH, month);
    }

    /**
     * Keys are lower case and values are zero-based Calendar months; a full name and its
     * three-letter form share a value.
     */
    public static class MonthMap extends HashMap {
        public MonthMap() {
            put("january", new Integer(Calendar.JANUARY));
            put("february", new Integer(Calendar.FEBRUARY));
            put("march", new Integer(Calendar.MARCH));
            put("april", new Integer(Calendar.APRIL));
            put("may", new Integer(Calendar.MAY));
            put("june", new Integer(Calendar.JUNE));
            put("july", new Integer(Calendar.JULY));
            put("august", new Integer(Calendar.AUGUST));
            put("september", new Integer(Calendar.SEPTEMBER));
            put("october", new Integer(Calendar.OCTOBER));
            put("november", new Integer(Calendar.NOVEMBER));
            put("december", new Integer(Calendar.DECEMBER));

            put("jan", new Integer(Calendar.JANUARY));
            put("feb", new Integer(Calendar.FEBRUARY));
            put("mar", new Integer(Calendar.MARCH));
            put("apr", new Integer(Calendar.APRIL));
            put("may", new Integer(Calendar.MAY));
            put("jun", new Integer(Calendar.JUNE));
            put("jul", new Integer(Calendar.JULY));
            put("aug", new Integer(Calendar.AUGUST));
            put("sep", new Integer(Calendar.SEPTEMBER));
            put("oct", new Integer(Calendar.OCTOBER));
            put("nov", new Integer(Calendar.NOVEMBER));
            put("dec", new Integer(Calendar.DECEMBER));
        }
    }

    /**
     * Full names, short forms and short forms with a trailing dot all map to the same Calendar
     * weekday. The same spellings are repeated inside the TimeRepetitionMap and TimeStampMap
     * patterns, so a form added here is parsed there only if those patterns also list it.
     */
    public static class WeekDayMap extends HashMap {
        public WeekDayMap() {
            put("monday", new Integer(Calendar.MONDAY));
            put("tuesday", new Integer(Calendar.TUESDAY));
            put("wednesday", new Integer(Calendar.WEDNESDAY));
            put("thursday", new Integer(Calendar.THURSDAY));
            put("friday", new Integer(Calendar.FRIDAY));
            put("saturday", new Integer(Calendar.SATURDAY));
            put("sunday", new Integer(Calendar.SUNDAY));

            put("mon", new Integer(Calendar.MONDAY));
            put("tue", new Integer(Calendar.TUESDAY));
            put("tues", new Integer(Calendar.TUESDAY));
            put("wed", new Integer(Calendar.WEDNESDAY));
            put("wedn", new Integer(Calendar.WEDNESDAY));
            put("thu", new Integer(Calendar.THURSDAY));
            put("thur", new Integer(Calendar.THURSDAY));
            put("fri", new Integer(Calendar.FRIDAY));
            put("sat", new Integer(Calendar.SATURDAY));
            put("sun", new Integer(Calendar.SUNDAY));

            put("mon.", new Integer(Calendar.MONDAY));
            put("tue.", new Integer(Calendar.TUESDAY));
            put("tues.", new Integer(Calendar.TUESDAY));
            put("wed.", new Integer(Calendar.WEDNESDAY));
            put("wedn.", new Integer(Calendar.WEDNESDAY));
            put("thu.", new Integer(Calendar.THURSDAY));
            put("thur.", new Integer(Calendar.THURSDAY));
            put("fri.", new Integer(Calendar.FRIDAY));
            put("sat.", new Integer(Calendar.SATURDAY));
            put("sun.", new Integer(Calendar.SUNDAY));
        }
    }

    /**
     * Maps ordinals to weeks 1 to 5 of the month and accepts "forth" as well as "fourth". "last"
     * maps to -1, which is the value Calendar's DAY_OF_WEEK_IN_MONTH uses for the last week.
     */
    public static class WhichWeekMap extends HashMap {
        public WhichWeekMap() {
            put("first", new Integer(1));
            put("1st", new Integer(1));
            put("second", new Integer(2));
            put("2nd", new Integer(2));
            put("third", new Integer(3));
            put("3rd", new Integer(3));
            put("forth", new Integer(4));
            put("fourth", new Integer(4));
            put("4th", new Integer(4));
            put("fifth", new Integer(5));
            put("5th", new Integer(5));
            put("last", new Integer(-1));
        }
    }

    /**
     * Each processor returns milliseconds as a Long. A number too large for int makes
     * Integer.parseInt throw NumberFormatException, and that escapes resolveDuration.
     */
    public static class DurationMap extends HashMap {
        /**
         * Both patterns are anchored and allow spaces and an optional plural "s". Hours are not
         * accepted, so "1 hour" gives resolveDuration's 0.
         */
        public DurationMap() {
            // minutes
            put(Pattern.compile("\\A\\s*((\\d+)\\s*(min|minute)s?)\\s*((\\d+)\\s*(sec|second)s?)?\\s*\\z"), new ValueProcesser() {
                        public Object onMatching(java.util.regex.Matcher matcher) {
                            // Group 2 holds the minutes; group 4 is the optional seconds clause,
                            // and group 5 holds its number. Example: "2 mins 30 sec" gives 60000*2
                            // + 1000*30 = 150000 ms.
                            int mn = Integer.parseInt(matcher.group(2));

                            int sec = 0;

                            if (matcher.group(4) != null)
                                sec = Integer.parseInt(matcher.group(5));

                            // The long factors keep the products from overflowing int.
                            return new Long(60000L * mn + 1000L * sec);
                        }
                    });

            // second
            put(Pattern.compile("\\A\\s*(\\d+)\\s*(sec|second)s?\\s*\\z"), new ValueProcesser() {
                        public Object onMatching(java.util.regex.Matcher matcher) {
                            // Accepts seconds alone; minutes with seconds go through the pattern
                            // above. Example: "90 seconds" gives 90000 ms.
                            int sec = Integer.parseInt(matcher.group(1));

                            return new Long(1000L * sec);
                        }
                    });

        }
    }

    public static class TimeRepetitionMap extends HashMap {
        /**
         * These are the values stored in TimeRepetition.mType.
         */
        public final static int ONE_TIME = 1;
        public final static int DAILY = 2;
        public final static int EVERY_WEEKDAY = 3;
        public final static int WEEKLY = 4;
        public final static int MONTHLY_PER_WEEKDAY = 5;
        public final static int MONTHLY_PER_DAY = 6;
        public final static int YEARLY = 7;

        /**
         * One pattern covers every form, and the processor tells the forms apart by which
         * top-level group is non-null. The group numbers in the pattern comments therefore have to
         * be kept in step with any change to the regex.
         */
        public TimeRepetitionMap() {

            put(Pattern.compile("\\A\\s*((one(-|\\s*)time(\\s+event)?)|(daily)|(every weekday\\s*(\\(\\s*mo(n(day)?)?\\s*-\\s*fr(i(day)?)?\\s*\\))?)|"
                    // (2) , (5), (6)
                    + "(weekly(\\s*\\(\\s*(every\\s+)?"
                    // (12), (13), (15)
                    + "((monday|tuesday|wednesday|thursday|friday|saturday|sunday|mon|tue|tues|wed|wedn|thu|thur|fri|sat|sun|mon\\.|tue\\.|tues\\.|wed\\.|wedn\\.|thu\\.|thur\\.|fri\\.|sat\\.|sun\\.)"
                    + "((\\s*,\\s*|\\s+)(monday|tuesday|wednesday|thursday|friday|saturday|sunday|mon|tue|tues|wed|wedn|thu|thur|fri|sat|sun|mon\\.|tue\\.|tues\\.|wed\\.|wedn\\.|thu\\.|thur\\.|fri\\.|sat\\.|sun\\.))*)\\s*\\))?)|"
                    // (20), (22), (23)
                    + "(monthly\\s*\\(\\s*(every\\s+)?(first|last|second|third|forth|fourth|fifth|1st|2nd|3rd|4th|5th)\\s+(monday|tuesday|wednesday|thursday|friday|saturday|sunday|mon|tue|tues|wed|wedn|thu|thur|fri|sat|sun|mon\\.|tue\\.|tues\\.|wed\\.|wedn\\.|thu\\.|thur\\.|fri\\.|sat\\.|sun\\.)\\s*\\))|"
                    // (24), (25)
                    + "(monthly(\\s*\\(\\s*(on\\s+)?day\\s*(\\d+)\\s*\\))?)|"
                    // (28), (29), (31), (32)
                    + "(yearly(\\s*\\(\\s*(on\\s+)?(january|february|march|april|may|june|july|august|september|october|november|december|jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)\\s*(\\d+)\\s*\\))?))\\s*\\z"), new ValueProcesser() {
                        // Fills a TimeRepetition from the groups; for example, "daily" gives DAILY
                        // and "every weekday (mon - fri)" gives EVERY_WEEKDAY.
                        public Object onMatching(java.util.regex.Matcher matcher) {
                            TimeRepetition timeRepetition = new TimeRepetition();

                            if (matcher.group(2) != null) {
                                timeRepetition.setType(ONE_TIME);
                            } else if (matcher.group(5) != null) {
                                timeRepetition.setType(DAILY);
                            } else if (matcher.group(6) != null) {
                                timeRepetition.setType(EVERY_WEEKDAY);
                            } else if (matcher.group(12) != null) {
                                int day = 0;
                                // Group 13 is the parenthesised day list and group 15 is its text.
                                // "weekly (friday)" gives mDay 6 and an mDayList holding 6. With
                                // several days, as in "weekly (mon, fri)", the whole list text is
                                // not a weekDayMap key, so mDay gets weekDayValue's default 1
                                // while mDayList holds 2 and 6. Bare "weekly" leaves mDay 0 and
                                // mDayList null.
                                if (matcher.group(13) != null) {
                                    day = DateUtil.weekDayValue(matcher.group(15));
                                    timeRepetition.setDayList(DateUtil.weekDayList(matcher.group(15)));
                                }

                                timeRepetition.setType(WEEKLY);
                                timeRepetition.setDay(day);
                            } else if (matcher.group(20) != null) {
                                // Example: "monthly (last friday)" gives week -1 and day 6
                                // (Calendar.FRIDAY).
                                int week = DateUtil.whichWeekValue(matcher.group(22));
                                int day = DateUtil.weekDayValue(matcher.group(23));

                                timeRepetition.setType(MONTHLY_PER_WEEKDAY);
                                timeRepetition.setWeek(week);
                                timeRepetition.setDay(day);
                            } else if (matcher.group(24) != null) {
                                int day = 0;

                                // Bare "monthly" lands here because the alternative above needs a
                                // parenthesised weekday, and it keeps day 0. "monthly (on day 15)"
                                // gives 15 from group 27. A number too large for int throws
                                // NumberFormatException out of resolveRepetition.
                                if (matcher.group(25) != null) {
                                    day = Integer.parseInt(matcher.group(27));
                                }

                                timeRepetition.setType(MONTHLY_PER_DAY);
                                timeRepetition.setDay(day);

                            } else if (matcher.group(28) != null) {
                                int month = 0;

                                int day = 0;

                                // Example: "yearly (on march 3)" gives month 2 (Calendar.MARCH)
                                // and day 3; bare "yearly" gives month -1 and day 0.
                                if (matcher.group(29) != null) {
                                    month = DateUtil.monthValue(matcher.group(31));
                                    day = Integer.parseInt(matcher.group(32));
                                } else {
                                    month = -1;
                                }

                                timeRepetition.setType(YEARLY);
                                timeRepetition.setMonth(month);
                                timeRepetition.setDay(day);

                            } else {
                                timeRepetition.setType(ONE_TIME);
                            }

                            return timeRepetition;
                        }
                    });

        }
    }

    /**
     * Result of resolveRepetition. mDay holds a Calendar weekday for WEEKLY and
     * MONTHLY_PER_WEEKDAY, and a day of month for MONTHLY_PER_DAY and YEARLY. mMonth is a zero-based
     * Calendar month, or -1 for none.
     */
    public static class TimeRepetition {
        public int mType = TimeRepetitionMap.ONE_TIME;

        public int mMonth = -1;

        /**
         * Holds the week of the month for MONTHLY_PER_WEEKDAY, 1 to 5 or -1 for the last, and 0
         * otherwise.
         */
        public int mWeek = 0;

        public int mDay = 0;

        /**
         * Set only for WEEKLY with a day list, in HashSet order; null otherwise.
         */
        public int mDayList[];

        public void setType(int type) {
            mType = type;
        }

        public void setMonth(int month) {
            mMonth = month;
        }

        public void setWeek(int week) {
            mWeek = week;
        }

        public void setDay(int day) {
            mDay = day;
        }

        public void setDayList(int daylist[]) {
            mDayList = daylist;
        }
    }

    /**
     * Each pattern turns one kind of phrase into epoch milliseconds: a bare day word, a day phrase
     * with a clock time, or a relative offset ending in "ago" or "later".
     */
    public static class TimeStampMap extends HashMap {

        public TimeStampMap() {
            put(Pattern.compile("\\A\\s*((today)|(yesterday)|(tomorrow))\\s*\\z"), new ValueProcesser() {
                // Keeps the current time of day and shifts by exactly 24 hours rather than a
                // calendar day. Group 3 ("yesterday") subtracts 86400000 ms, and group 4
                // ("tomorrow") adds it.
                public Object onMatching(java.util.regex.Matcher matcher) {
                    long now = System.currentTimeMillis();

                    long timeOffset = 0;

                    if (matcher.group(3) != null) {
                        timeOffset = 86400000;
                    } else if (matcher.group(4) != null) {
                        timeOffset = -86400000;
                    }

                    return new Long(now - timeOffset);
                }
            });

            // (2) (3) (4) (5) (6) (9) (11) (14) (15)
            put(Pattern.compile("\\A\\s*((today|yesterday|tomorrow|(last|this|next)\\s+(monday|tuesday|wednesday|thursday|friday|saturday|sunday|mon|tue|tues|wed|wedn|thu|thur|fri|sat|sun|mon\\.|tue\\.|tues\\.|wed\\.|wedn\\.|thu\\.|thur\\.|fri\\.|sat\\.|sun\\.)|(monday|tuesday|wednesday|thursday|friday|saturday|sunday|mon|tue|tues|wed|wedn|thu|thur|fri|sat|sun|mon\\.|tue\\.|tues\\.|wed\\.|wedn\\.|thu\\.|thur\\.|fri\\.|sat\\.|sun\\.)\\s+of\\s+(last|this|next)\\s+week)(:|\\s))?\\s*(0)*(\\d+)\\s*:\\s*(0)*(\\d+)\\s*(:\\s*(0)*(\\d+)\\s*)?(am|pm)?\\s*\\z"),
                    new ValueProcesser() {
                        // Parses an optional day phrase, then h:mm with optional seconds and
                        // am/pm, such as "tomorrow 9:05 pm" or "friday of next week 08:00". The
                        // day phrase moves the date first, compared against the current time, and
                        // only then are the clock fields set. Milliseconds are never reset, so the
                        // result keeps the current millisecond.
                        public Object onMatching(java.util.regex.Matcher matcher) {
                            String day = matcher.group(2);

                            String thisLastNext = matcher.group(3);

                            String targetWeekDay = matcher.group(4);

                            String targetWeekDayOfWeek = matcher.group(5);

                            String thisLastNextWeek = matcher.group(6);

                            // The (0)* groups eat leading zeros, so Integer.decode, which reads a
                            // leading 0 as octal, sees "9" rather than "09" for "09:05". For "00",
                            // one "0" is still left for the digit group.
                            int hours = Integer.decode(matcher.group(9));

                            int minutes = Integer.decode(matcher.group(11));

                            int seconds = 0;

                            String sseconds = matcher.group(14);
                            if (sseconds != null) {
                                seconds = Integer.decode(sseconds);
                            }

                            String halfday = matcher.group(15);

                            // calendar becomes the result, and now is a copy of the same instant
                            // used as the comparison point.
                            Calendar calendar = Calendar.getInstance();
                            Calendar now = (Calendar) calendar.clone();
                            {
                                if (day != null) {
                                    if (day.equals("tomorrow")) {
                                        calendar.add(Calendar.DATE, 1);
                                    } else if (day.equals("yesterday")) {
                                        calendar.add(Calendar.DATE, -1);
                                    } else {
                                        // For "<weekday> of last|this|next week", now is moved to
                                        // the locale's first day of the current week, and calendar
                                        // is moved to the target day in that same week. "last"
                                        // steps back 7 days if the target is not before that week
                                        // start, "next" adds 7 days, and "this" keeps the current
                                        // week.
                                        if (targetWeekDayOfWeek != null) {
                                            int targetDay = DateUtil.weekDayValue(targetWeekDayOfWeek);

                                            now.set(Calendar.DAY_OF_WEEK, now.getFirstDayOfWeek());
                                            calendar.set(Calendar.DAY_OF_WEEK, targetDay);
                                            if (!calendar.before(now) && thisLastNextWeek.equals("last")) {
                                                calendar.add(Calendar.DATE, -7);
                                            } else if (thisLastNextWeek.equals("next")) {
                                                calendar.add(Calendar.DATE, 7);
                                            }
                                        } else if (targetWeekDay != null) {
                                            // For "last|this|next <weekday>", the target is first
                                            // set within the current week and compared with the
                                            // present moment. "last" goes back 7 days if that is
                                            // now or later, and "next" goes forward 7 days if it
                                            // is already past. On a Wednesday, "next monday" gives
                                            // the following Monday and "next friday" gives this
                                            // week's Friday.
                                            int targetDay = DateUtil.weekDayValue(targetWeekDay);

                                            calendar.set(Calendar.DAY_OF_WEEK, targetDay);
                                            if (!calendar.before(now) && thisLastNext.equals("last")) {
                                                calendar.add(Calendar.DATE, -7);
                                            } else if (calendar.before(now) && thisLastNext.equals("next")) {
                                                calendar.add(Calendar.DATE, 7);
                                            }
                                        }
                                    }

                                }

                                // Without am/pm the hour is on a 24-hour clock. With am/pm the
                                // hour is taken modulo 12, so "12:30 pm" sets HOUR 0 with PM,
                                // which is 12:30, and "12:30 am" gives 00:30. Because Calendar is
                                // lenient, "25:00" rolls to 01:00 the next day.
                                if (halfday == null) {
                                    calendar.set(Calendar.HOUR_OF_DAY, hours);
                                } else {
                                    if (halfday.equals("pm")) {
                                        calendar.set(Calendar.HOUR, hours % 12);
                                        calendar.set(Calendar.AM_PM, Calendar.PM);
                                    } else if (halfday.equals("am")) {
                                        calendar.set(Calendar.HOUR, hours % 12);
                                        calendar.set(Calendar.AM_PM, Calendar.AM);
                                    }
                                }

                                calendar.set(Calendar.MINUTE, minutes);
                                calendar.set(Calendar.SECOND, seconds);
                            }

                            long timestamp = calendar.getTimeInMillis();

                            return new Long(timestamp);
                        }
                    });

            put(Pattern.compile(
                            // (1) (11) (12)
                            "\\A\\s*(?:((one|a)\\s+((sec|second)|(min|minute)|(hour)|(day)|(week)|(month)|(year)))|(an\\s+hour))\\s+(ago|later)\\s*\\z"),
                    new ValueProcesser() {
                        // The unit comes from whichever group matched, with group 11 standing for
                        // "an hour", and a week is added as 7 days. Calendar.add moves by calendar
                        // units, so "a month ago" on March 31 gives the last day of February.
                        public Object onMatching(java.util.regex.Matcher matcher) {

                            String agoorlater = matcher.group(12);

                            int what = -1;
                            int value = 1;

                            if (matcher.group(1) != null) {

                                if (matcher.group(4) != null) {
                                    what = Calendar.SECOND;
                                } else if (matcher.group(5) != null) {
                                    what = Calendar.MINUTE;
                                } else if (matcher.group(6) != null) {
                                    what = Calendar.HOUR;
                                } else if (matcher.group(7) != null) {
                                    what = Calendar.DATE;
                                } else if (matcher.group(8) != null) {
                                    what = Calendar.DATE;
                                    value = 7;
                                } else if (matcher.group(9) != null) {
                                    what = Calendar.MONTH;
                                } else if (matcher.group(10) != null) {
                                    what = Calendar.YEAR;
                                }
                            } else if (matcher.group(11) != null) {
                                what = Calendar.HOUR;
                            }

                            Calendar calendar = Calendar.getInstance();

                            if (what != -1) {
                                if (agoorlater.equals("ago")) {
                                    calendar.add(what, -value);
                                } else {
                                    calendar.add(what, value);
                                }
                            }

                            return new Long(calendar.getTimeInMillis());
                        }
                    });

            put(Pattern.compile("\\A\\s*((\\d+)\\s*hours?)?\\s*((\\d+)\\s*(min|minute)s?)\\s*((\\d+)\\s*(sec|second)s?)?\\s*(ago|later)\\s*\\z"), new ValueProcesser() {
                        // Minutes are required here, while hours and seconds are optional, and the
                        // offset is fixed milliseconds rather than calendar units. Example: "1
                        // hour 30 min ago" gives 3600000 + 1800000 = 5400000 ms before now.
                        public Object onMatching(java.util.regex.Matcher matcher) {
                            String agoorlater = matcher.group(9);

                            int hours = 0;
                            if (matcher.group(1) != null) {
                                hours = Integer.parseInt(matcher.group(2));
                            }

                            int minutes = Integer.parseInt(matcher.group(4));

                            int seconds = 0;
                            if (matcher.group(6) != null) {
                                seconds = Integer.parseInt(matcher.group(7));
                            }

                            long timeOffset = 3600000L * hours + 60000L * minutes + 1000L * seconds;

                            if (agoorlater.equals("ago")) {
                                return new Long(System.currentTimeMillis() - timeOffset);
                            } else {
                                return new Long(System.currentTimeMillis() + timeOffset);
                            }
                        }
                    });

            // (1), (2) (4), (6)
            put(Pattern.compile("\\A\\s*(\\d+)\\s*((sec|second)|(hour)|(day)|(week)|(month)|(year))s?\\s*(ago|later)\\s*\\z"), new ValueProcesser() {
                        // Handles the counted form for every unit except minutes, which the
                        // pattern above covers, and a week becomes value * 7 days. Example: "2
                        // weeks later" adds 14 to DATE.
                        public Object onMatching(java.util.regex.Matcher matcher) {
                            String agoorlater = matcher.group(9);

                            int value = Integer.parseInt(matcher.group(1));

                            int what = -1;

                            if (matcher.group(3) != null) {
                                what = Calendar.SECOND;
                            } else if (matcher.group(4) != null) {
                                what = Calendar.HOUR;
                            } else if (matcher.group(5) != null) {
                                what = Calendar.DATE;
                            } else if (matcher.group(6) != null) {
                                what = Calendar.DATE;
                                value *= 7;
                            } else if (matcher.group(7) != null) {
                                what = Calendar.MONTH;
                            } else if (matcher.group(8) != null) {
                                what = Calendar.YEAR;
                            }

                            Calendar calendar = Calendar.getInstance();

                            if (what != -1) {
                                if (agoorlater.equals("ago")) {
                                    calendar.add(what, -value);
                                } else {
                                    calendar.add(what, value);
                                }
                            }

                            return new Long(calendar.getTimeInMillis());
                        }
                    });

        }
    }

    /**
     * Stored as the value under a Pattern key. onMatching receives a matcher whose matches() has
     * already succeeded, so its groups can be read; a null return makes resolveValue try the next
     * pattern.
     */
    interface ValueProcesser {
        Object onMatching(java.util.regex.Matcher matcher);
    }
}
