/*
 * Seeds a device with demonstration content through Android content providers and the file system,
 * and clears it again. A Calendar value parses its repetition text when it is built;
 * insertCalendar then picks one insert helper per repetition type, and each helper builds an event
 * row with an RRULE and, for recurring events, an ISO-style duration. An optional reminder row is
 * added after the event. SMS, call log and calendar events are erased by provider deletes, and
 * images are copied from a system path into the public DCIM/Camera folder. backupFavoritesData
 * writes the home screen's favorites to a text file and sets a shared-preference flag, which
 * isHomeAppCleanRequired reads; updateHomeFavoritesData writes that file back into the home app's
 * provider.
 */
package com.motorola.demomode;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimeZone;

import libcore.io.IoUtils;

public class PreloadUtil {

    private static final String TAG = "PreloadUtil";

    static int mLocalTaskFolderId = -1;

    /**
     * Cached calendar id shared by every caller in the process; 0 means not yet resolved, so
     * getCalendarId keeps querying until it finds a calendar row.
     */
    static int mCalendarId = 0;


    /**
     * Returns false if the repetition type is unknown, if the event insert returns null, or if any
     * step throws; otherwise returns true. mRepetition is lowercased in place on the caller's
     * object, but the switch reads mTimeRepetition, which was parsed from the original text in the
     * constructor, so the lowercasing does not affect which branch runs.
     */
    public static boolean insertCalendar(Context context, Calendar calendarData) {
        try {
            int calendarId = getCalendarId(context);
            calendarData.mRepetition = calendarData.mRepetition.toLowerCase();
            Uri calenderEntry = null;
            // Each case picks a helper that sets DTSTART and the RRULE for that pattern; a type
            // not listed returns false before anything is written.
            switch (calendarData.mTimeRepetition.mType) {
                case DateUtil.TimeRepetitionMap.ONE_TIME:
                    calenderEntry = insertOneTimeDataIntoCalendar(context, calendarData, calendarId);
                    break;
                case DateUtil.TimeRepetitionMap.DAILY:
                    calenderEntry = insertDailyDataIntoCalendar(context, calendarData, calendarId);
                    break;
                case DateUtil.TimeRepetitionMap.EVERY_WEEKDAY:
                    calenderEntry = insertWeekdayDataIntoCalendar(context, calendarData, calendarId);
                    break;
                case DateUtil.TimeRepetitionMap.WEEKLY:
                    calenderEntry = insertWeeklyDataIntoCalendar(context, calendarData, calendarId);
                    break;
                case DateUtil.TimeRepetitionMap.MONTHLY_PER_WEEKDAY:
                    calenderEntry = insertMonthWeekDataIntoCalendar(context, calendarData, calendarId);
                    break;
                case DateUtil.TimeRepetitionMap.MONTHLY_PER_DAY:
                    calenderEntry = insertMonthlyDataIntoCalendar(context, calendarData, calendarId);
                    break;
                case DateUtil.TimeRepetitionMap.YEARLY:
                    calenderEntry = insertYearlyDataIntoCalendar(context, calendarData, calendarId);
                    break;
                default:
                    return false;
            }
            if (calenderEntry == null) {
                return false;
            }
            // A reminder is added only when mReminders is "yes" in any letter case. It alerts 10
            // minutes before the start and is tied to the id at the end of the inserted event URI,
            // for example .../events/42 gives 42. If this step throws, the method returns false
            // even though the event row already exists.
            if (calendarData.mReminders.equalsIgnoreCase("yes")) {
                long eventID = ContentUris.parseId(calenderEntry);
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Reminders.MINUTES, 10);
                values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                values.put(CalendarContract.Reminders.EVENT_ID, eventID);
                Uri remindersUri = Uri.parse("content://com.android.calendar/reminders");
                context.getContentResolver().insert(remindersUri, values);
            }
        } catch (Exception e) {
            Log.e(TAG, "insert calendar fail", e);
            return false;
        }
        return true;
    }

    /**
     * Deletes every event in the calendar chosen by getCalendarId, not just the events this class
     * added. Failures are only logged, and the caller is not told.
     */
    public static void eraseCalendar(Context context) {
        try {
            int calendarId = getCalendarId(context);
            context.getContentResolver().delete(Uri.parse("content://com.android.calendar/events"),
                    "calendar_id=?", new String[]
                    {
                        Integer.toString(calendarId)
                    });
        } catch (Exception e) {
            Log.e(TAG, "erase calendar fail", e);
        }
    }

    /**
     * A one-time event has fixed DTSTART and DTEND values from mFrom and mTo and no RRULE.
     * DURATION is set to null because the calendar provider takes an end time for non-recurring
     * events and a duration for recurring ones.
     */
    private static Uri insertOneTimeDataIntoCalendar(Context context, Calendar calendarData, int calendarId) {
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.TITLE, calendarData.mName);
        event.put(CalendarContract.Events.DESCRIPTION, calendarData.mDescription);
        event.put(CalendarContract.Events.EVENT_LOCATION, calendarData.mLocation);
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.DTSTART, DateUtil.resolveTimeStamp(calendarData.mFrom));
        event.put(CalendarContract.Events.DTEND, DateUtil.resolveTimeStamp(calendarData.mTo));
        // Every helper stores the device's current default time zone, so the same input text maps
        // to different instants on devices in different zones.
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        event.put(CalendarContract.Events.DURATION, (String)null);
        Uri uri = context.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), event);
        return uri;
    }

    /**
     * Weekly event: the duration in seconds is taken from mTo minus mFrom before DTSTART is moved,
     * so each occurrence keeps the same length. For example, 09:00 to 10:30 gives 5400 and
     * DURATION "P5400S". DTEND is null because recurring events carry a duration instead.
     */
    private static Uri insertWeeklyDataIntoCalendar(Context context, Calendar calendarData, int calendarId) {
        ContentValues event = new ContentValues();
        long dateStart = DateUtil.resolveTimeStamp(calendarData.mFrom);
        long dateEnd = DateUtil.resolveTimeStamp(calendarData.mTo);
        long duration = (dateEnd - dateStart) / 1000;
        // mDayList takes precedence over mDay. An mDay of 0 means no day was given, and the parsed
        // start is left unchanged.
        if (calendarData.mTimeRepetition.mDayList != null) {
            // Start from the earliest day in the list (days are 1..7)
            int minDay = 8;
            for (int day : calendarData.mTimeRepetition.mDayList) {
                if (day < minDay) {
                    minDay = day;
                }
            }
            // The start moves to the earliest listed day. For {4, 2} (Wednesday, Monday), minDay
            // is 2, so the first occurrence lands on a Monday.
            dateStart = DateUtil.adjustWeekDay(dateStart, minDay);
        } else if (calendarData.mTimeRepetition.mDay != 0) {
            dateStart = DateUtil.adjustWeekDay(dateStart, calendarData.mTimeRepetition.mDay);
        }
        event.put(CalendarContract.Events.TITLE, calendarData.mName);
        event.put(CalendarContract.Events.DESCRIPTION, calendarData.mDescription);
        event.put(CalendarContract.Events.EVENT_LOCATION, calendarData.mLocation);
        event.put(CalendarContract.Events.DTSTART, dateStart);
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        StringBuilder rrule = new StringBuilder("FREQ=WEEKLY");
        // WKST comes from the current locale's first day of the week, limited to the three values
        // that getFirstDayOfWeek returns.
        rrule.append(";WKST=" + getFirstDayOfWeek());
        if (calendarData.mTimeRepetition.mDayList != null) {
            // The delimiter is empty for the first day and a comma afterwards, so the list has no
            // leading comma. For {2, 4} the result is ";BYDAY=MO,WE", in list order.
            String delimeter = "";
            rrule.append(";BYDAY=");
            for (int day : calendarData.mTimeRepetition.mDayList) {
                String byDay = timeDayToDay(day);
                rrule.append(delimeter);
                rrule.append(byDay);
                delimeter = ",";
            }
        } else if (calendarData.mTimeRepetition.mDay != 0) {
            String byDay = timeDayToDay(calendarData.mTimeRepetition.mDay);
            rrule.append(";BYDAY=");
            rrule.append(byDay);
        }
        event.put(CalendarContract.Events.RRULE, rrule.toString());
        String durationRuleString = "P" + duration + "S";
        event.put(CalendarContract.Events.DURATION, durationRuleString);
        event.put(CalendarContract.Events.DTEND, (Long)null);
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        Uri uri = context.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), event);
        return uri;
    }

    /**
     * Monthly by date: a nonzero mDay moves the start to that day of the month and adds
     * BYMONTHDAY. For example, mDay 15 on a Sunday-first locale gives
     * "FREQ=MONTHLY;WKST=SU;BYMONTHDAY=15". With mDay 0, the event repeats on the start date's own
     * day of the month.
     */
    private static Uri insertMonthlyDataIntoCalendar(Context context, Calendar calendarData, int calendarId) {
        ContentValues event = new ContentValues();
        long dateStart = DateUtil.resolveTimeStamp(calendarData.mFrom);
        long dateEnd = DateUtil.resolveTimeStamp(calendarData.mTo);
        long duration = (dateEnd - dateStart) / 1000;
        if (calendarData.mTimeRepetition.mDay != 0) {
            dateStart = DateUtil.adjustDay(dateStart, calendarData.mTimeRepetition.mDay);
        }
        event.put(CalendarContract.Events.TITLE, calendarData.mName);
        event.put(CalendarContract.Events.DESCRIPTION, calendarData.mDescription);
        event.put(CalendarContract.Events.EVENT_LOCATION, calendarData.mLocation);
        event.put(CalendarContract.Events.DTSTART, dateStart);
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        StringBuilder rrule = new StringBuilder("FREQ=MONTHLY");
        rrule.append(";WKST=" + getFirstDayOfWeek());
        if (calendarData.mTimeRepetition.mDay != 0) {
            rrule.append(";BYMONTHDAY=");
            rrule.append(Integer.toString(calendarData.mTimeRepetition.mDay));
        }
        event.put(CalendarContract.Events.RRULE, rrule.toString());
        String durationRuleString = "P" + duration + "S";
        event.put(CalendarContract.Events.DURATION, durationRuleString);
        event.put(CalendarContract.Events.DTEND, (Long)null);
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        Uri uri = context.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), event);
        return uri;
    }

    /**
     * Daily event: the start is used as parsed and the rule is only FREQ=DAILY with no WKST, so
     * each occurrence begins at mFrom's time of day and lasts as long as mTo minus mFrom.
     */
    private static Uri insertDailyDataIntoCalendar(Context context, Calendar calendarData,
            int calendarId) {
        ContentValues event = new ContentValues();
        long dateStart = DateUtil.resolveTimeStamp(calendarData.mFrom);
        long dateEnd = DateUtil.resolveTimeStamp(calendarData.mTo);
        event.put(CalendarContract.Events.TITLE, calendarData.mName);
        event.put(CalendarContract.Events.DESCRIPTION, calendarData.mDescription);
        event.put(CalendarContract.Events.EVENT_LOCATION, calendarData.mLocation);
        event.put(CalendarContract.Events.DTSTART, dateStart);
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        StringBuilder rrule = new StringBuilder("FREQ=DAILY");
        event.put(CalendarContract.Events.RRULE, rrule.toString());
        long duration = (dateEnd - dateStart) / 1000;
        String durationRuleString = "P" + duration + "S";
        event.put(CalendarContract.Events.DURATION, durationRuleString);
        event.put(CalendarContract.Events.DTEND, (Long)null);
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        Uri uri = context.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), event);
        return uri;
    }

    /**
     * Every-weekday event: BYDAY is fixed to Monday through Friday regardless of any day fields,
     * and the start is not moved.
     */
    private static Uri insertWeekdayDataIntoCalendar(Context context, Calendar calendarData, int calendarId) {
        ContentValues event = new ContentValues();
        long dateStart = DateUtil.resolveTimeStamp(calendarData.mFrom);
        long dateEnd = DateUtil.resolveTimeStamp(calendarData.mTo);
        event.put(CalendarContract.Events.TITLE, calendarData.mName);
        event.put(CalendarContract.Events.DESCRIPTION, calendarData.mDescription);
        event.put(CalendarContract.Events.EVENT_LOCATION, calendarData.mLocation);
        event.put(CalendarContract.Events.DTSTART, dateStart);
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        String byDay = "MO,TU,WE,TH,FR";
        StringBuilder rrule = new StringBuilder("FREQ=WEEKLY");
        rrule.append(";WKST=" + getFirstDayOfWeek());
        rrule.append(";BYDAY=" + byDay);
        event.put(CalendarContract.Events.RRULE, rrule.toString());
        long duration = (dateEnd - dateStart) / 1000;
        String durationRuleString = "P" + duration + "S";
        event.put(CalendarContract.Events.DURATION, durationRuleString);
        event.put(CalendarContract.Events.DTEND, (Long)null);
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        Uri uri = context.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), event);
        return uri;
    }

    /**
     * Monthly by weekday position: the start moves to the requested weekday and then to the
     * requested week of the month. BYDAY puts the week number before the day code, so mWeek 2 with
     * mDay 3 (Tuesday) gives "2TU", the second Tuesday. mDay is not checked against 0 here; a day
     * outside SUNDAY..SATURDAY makes timeDayToDay throw, unless something earlier throws first,
     * and insertCalendar then returns false.
     */
    private static Uri insertMonthWeekDataIntoCalendar(Context context, Calendar calendarData, int calendarId) {
        ContentValues event = new ContentValues();
        long dateStart = DateUtil.resolveTimeStamp(calendarData.mFrom);
        long dateEnd = DateUtil.resolveTimeStamp(calendarData.mTo);
        long duration = (dateEnd - dateStart) / 1000;
        dateStart = DateUtil.adjustWeekDay(dateStart, calendarData.mTimeRepetition.mDay);
        dateStart = DateUtil.adjustWeekInMonth(dateStart, calendarData.mTimeRepetition.mWeek);
        event.put(CalendarContract.Events.TITLE, calendarData.mName);
        event.put(CalendarContract.Events.DESCRIPTION, calendarData.mDescription);
        event.put(CalendarContract.Events.EVENT_LOCATION, calendarData.mLocation);
        event.put(CalendarContract.Events.DTSTART, dateStart);
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        String byDay = Integer.toString(calendarData.mTimeRepetition.mWeek)
                + timeDayToDay(calendarData.mTimeRepetition.mDay);
        StringBuilder rrule = new StringBuilder("FREQ=MONTHLY");
        rrule.append(";WKST=" + getFirstDayOfWeek());
        rrule.append(";BYDAY=" + byDay);
        event.put(CalendarContract.Events.RRULE, rrule.toString());
        String durationRuleString = "P" + duration + "S";
        event.put(CalendarContract.Events.DURATION, durationRuleString);
        event.put(CalendarContract.Events.DTEND, (Long)null);
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        Uri uri = context.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), event);
        return uri;
    }

    private static Uri insertYearlyDataIntoCalendar(Context context, Calendar calendarData, int calendarId) {
        ContentValues event = new ContentValues();
        long dateStart = DateUtil.resolveTimeStamp(calendarData.mFrom);
        long dateEnd = DateUtil.resolveTimeStamp(calendarData.mTo);
        long duration = (dateEnd - dateStart) / 1000;
        // mMonth of -1 means unset. Both mMonth and mDay are needed before either the start or the
        // rule is changed. For example, mMonth 6 (Calendar.JULY) with mDay 4 adds
        // ";BYMONTH=7;BYMONTHDAY=4", since RRULE months count from 1.
        if ((calendarData.mTimeRepetition.mMonth != -1) && (calendarData.mTimeRepetition.mDay != 0)) {
            dateStart = DateUtil.adjustMonth(dateStart, calendarData.mTimeRepetition.mMonth);
            dateStart = DateUtil.adjustDay(dateStart, calendarData.mTimeRepetition.mDay);
        }
        event.put(CalendarContract.Events.TITLE, calendarData.mName);
        event.put(CalendarContract.Events.DESCRIPTION, calendarData.mDescription);
        event.put(CalendarContract.Events.EVENT_LOCATION, calendarData.mLocation);
        event.put(CalendarContract.Events.DTSTART, dateStart);
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        StringBuilder rrule = new StringBuilder("FREQ=YEARLY");
        rrule.append(";WKST=" + getFirstDayOfWeek());
        if ((calendarData.mTimeRepetition.mMonth != -1) && (calendarData.mTimeRepetition.mDay != 0)) {
            rrule.append(";BYMONTH=");
            rrule.append(Integer.toString(calendarData.mTimeRepetition.mMonth + 1));
            rrule.append(";BYMONTHDAY=");
            rrule.append(Integer.toString(calendarData.mTimeRepetition.mDay));
        }
        event.put(CalendarContract.Events.RRULE, rrule.toString());
        String durationRuleString = "P" + duration + "S";
        event.put(CalendarContract.Events.DURATION, durationRuleString);
        event.put(CalendarContract.Events.DTEND, (Long)null);
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        Uri uri = context.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), event);
        return uri;
    }

    /**
     * Maps java.util.Calendar day constants (SUNDAY 1 through SATURDAY 7) to two-letter RRULE
     * codes. Any other value throws a RuntimeException, which no helper catches, so it reaches
     * insertCalendar's catch block.
     */
    private static String timeDayToDay(int day) {
        String byday = "";
        switch (day) {
            case java.util.Calendar.SUNDAY:
                byday = "SU";
                break;
            case java.util.Calendar.MONDAY:
                byday = "MO";
                break;
            case java.util.Calendar.TUESDAY:
                byday = "TU";
                break;
            case java.util.Calendar.WEDNESDAY:
                byday = "WE";
                break;
            case java.util.Calendar.THURSDAY:
                byday = "TH";
                break;
            case java.util.Calendar.FRIDAY:
                byday = "FR";
                break;
            case java.util.Calendar.SATURDAY:
                byday = "SA";
                break;
            default:
                throw new RuntimeException("bad day of week: " + day);
        }
        return byday;
    }

    /**
     * Only Saturday and Monday are kept as they are; any other locale start day becomes Sunday.
     * For example, a Monday-first locale gives "MO", and a Sunday-first locale gives "SU".
     */
    private static String getFirstDayOfWeek() {
        int firstDayOfWeek = java.util.Calendar.getInstance().getFirstDayOfWeek();
        if (firstDayOfWeek == java.util.Calendar.SATURDAY) {
            firstDayOfWeek = java.util.Calendar.SATURDAY;
        } else if (firstDayOfWeek == java.util.Calendar.MONDAY) {
            firstDayOfWeek = java.util.Calendar.MONDAY;
        } else {
            firstDayOfWeek = java.util.Calendar.SUNDAY;
        }
        return timeDayToDay(firstDayOfWeek);
    }

    /**
     * Takes the _id of the first row the calendars provider returns, with no filter or sort order.
     * The id is cached only once it is nonzero, so a null cursor or an empty result returns 0 and
     * the next call queries again.
     */
    private static int getCalendarId(Context context) {
        if (mCalendarId != 0) {
            return mCalendarId;
        }

        ContentResolver resolver = context.getContentResolver();

        Cursor calendars = resolver.query(Uri.parse(
                "content://com.android.calendar/calendars"), new String[]
                {
                        "_id", "calendar_displayName"
                }, null, null, null);
        if (calendars == null) {
            return mCalendarId;
        }

        // The finally block closes the cursor on both return paths inside the try.
        try {
            if (calendars.moveToFirst()) {
                mCalendarId = calendars.getInt(0);
            }
            return mCalendarId;
        } finally {
            calendars.close();
        }
    }

    /**
     * Holds one calendar entry as raw text. mFrom and mTo are parsed into timestamps by
     * DateUtil.resolveTimeStamp only when the event is inserted.
     */
    public static class Calendar {

        String mName;

        String mDescription;

        String mLocation;

        String mFrom;

        String mTo;

        String mAllday;

        String mRepetition;

        String mReminders;

        DateUtil.TimeRepetition mTimeRepetition;

        public Calendar(String name, String description, String location, String from, String to,
                String allday, String repetition, String reminders) {
            mName = name;
            mDescription = description;
            mLocation = location;
            mFrom = from;
            mTo = to;
            mAllday = allday;
            mRepetition = repetition;
            mReminders = reminders;
            // The repetition text is parsed once, here. Later changes to mRepetition do not update
            // mTimeRepetition.
            mTimeRepetition = DateUtil.resolveRepetition(repetition);
        }
    }

    /**
     * Holds one message as text. The timestamp is parsed only when insertSms runs.
     */
    public static class Sms {

        String mPhoneNumber;

        String mTimestamp;

        String mSmsbody;

        public Sms(String phoneNumber, String timestamp, String smsbody) {
            mPhoneNumber = phoneNumber;
            mTimestamp = timestamp;
            mSmsbody = smsbody;
        }
    }

    /**
     * Inserts the given sms into the inbox.
     * @param context
     * @param smsdata
     */
    public static void insertSms(Context context, Sms smsdata) {
        Uri CONTENT_URI = Uri.parse("content://sms/inbox");
        // "date" is the parsed message time, while "date_sent" is the time of insertion, so the
        // two values usually differ.
        long date = DateUtil.resolveTimeStamp(smsdata.mTimestamp);

        ContentValues values = new ContentValues();
        values.put("address", smsdata.mPhoneNumber);
        values.put("date", date);
        values.put("date_sent", System.currentTimeMillis());
        values.put("protocol", "0");
        values.put("status", "-1");
        // Type 1 is the inbox message type. read and seen are 0, so the message appears unread and
        // unseen.
        values.put("type", "1");
        values.put("read", "0");
        values.put("seen", "0");
        values.put("body", smsdata.mSmsbody);
        // A failed insert is only logged; the caller cannot tell whether the message was stored.
        try {
            context.getContentResolver().insert(CONTENT_URI, values);
        } catch (Exception e) {
            Log.e(TAG, "insert SMS fail", e);
        }
    }

    /**
     * The base sms URI with no selection deletes messages in every folder, not just the ones
     * insertSms added.
     */
    public static void eraseSms(Context context) {
        Uri CONTENT_URI = Uri.parse("content://sms/");
        try {
            context.getContentResolver().delete(CONTENT_URI, null, null);
        } catch (Exception e) {
            Log.e(TAG, "erase SMS fail", e);
        }
    }

    /**
     * The null selection removes every call log entry on the device.
     */
    public static void eraseCallLogs(Context context) {
        try {
            context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
        } catch (Exception e) {
            Log.e(TAG, "erase call log fail", e);
        }
    }

    /**
     * Empties the directory but keeps it. Files are deleted, and subdirectories are removed
     * through deleteDirSubDirectories. Failed deletes are ignored, and a missing directory or a
     * null listing leaves everything as it is.
     */
    public static void cleanUpDirectory(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirSubDirectories(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
    }


    /**
     * Deletes depth-first, children before the directory itself. File.delete removes only empty
     * directories, so the returned value is false if any child remains, and also if dir does not
     * exist. If the listing is null, the method returns true without deleting dir.
     */
    public static boolean deleteDirSubDirectories(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files == null) {
                return true;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirSubDirectories(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (dir.delete());
    }

    /**
     * Returns true if DCIM/Camera under public external storage already exists or mkdirs creates
     * it, including any missing parent folders.
     */
    private static boolean createDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).getAbsolutePath()
                +"/Camera");
        boolean success = false;

       if ((dir!= null) && (dir.exists())) {
            success = true;
       } else {
           success = dir.mkdirs();
       }
       return success;
    }

    /**
     * The source folder comes from a string resource and is copied into DCIM/Camera. If that
     * folder cannot be created, nothing is copied and only a log line is written.
     */
    public static void copyPreloadedImages(Context mContext) {
        boolean folderDirCreated = createDir();
        if (folderDirCreated) {
            try {
                String sourcePath = mContext.getString(R.string.demomode_images_path_in_system);
                copyDirectory(new File(sourcePath), new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                                .getAbsolutePath()
                                + "/Camera"), mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Log.d(TAG, "ERROR: Failed to create Folder MotoImages on sdcard.");
        }
    }

    /**
     * Copies recursively and skips any entry named Moto_Demo.mp4 at every level. Existing target
     * files are overwritten. Each copied file is announced to the media scanner; a file that
     * fails to copy is skipped, with the error printed.
     */
    public static void copyDirectory(File sourceLocation, File targetLocation,
            Context mContext) {
        // A missing source does nothing, at the top level or at any nested level.
        if (sourceLocation.exists()) {
            if (sourceLocation.isDirectory()) {
                if (!targetLocation.exists()) {
                    // mkdir creates only the last path level. The top target is created by
                    // createDir beforehand, and each deeper level is created on the way down
                    // before its children are copied.
                    targetLocation.mkdir();
                }
                String[] children = sourceLocation.list();

                for (int i = 0; i < children.length; i++) {
                    if (!children[i].equals("Moto_Demo.mp4")) {
                        copyDirectory(new File(sourceLocation, children[i]),
                                new File(targetLocation, children[i]), mContext);
                    }
                }
            } else {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = new FileInputStream(sourceLocation);
                    out = new FileOutputStream(targetLocation);

                    // Copies in 2048-byte chunks until read returns -1 at end of stream.
                    byte[] buf = new byte[2048];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.flush();
                    out.close();
                    // The broadcast is sent only after the output is flushed and closed, so the
                    // media scanner sees the finished file.
                    mContext.sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(targetLocation)));
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure, closeQuietly closes whichever streams were opened before the
                    // error; on success, they were already closed above.
                    IoUtils.closeQuietly(in);
                    IoUtils.closeQuietly(out);
                }

            }
        }
    }

    /**
     * Returns true when a backup is requested. Otherwise it returns true only if
     * backupFavoritesData has not set is_favorites_data, meaning no favorites snapshot is
     * recorded.
     */
    public static boolean isHomeAppCleanRequired(Context mContext, boolean isBackupRequired) {
        boolean isCleanRequired = false;
        if (isBackupRequired) {
            isCleanRequired = true;
        } else {
            SharedPreferences pref = mContext.getSharedPreferences(
                    "DemoModeSharedPref", Context.MODE_PRIVATE);
            boolean isFavDataAvaible = (pref.getBoolean(
                    "is_favorites_data", false));
            if (isFavDataAvaible) {
                isCleanRequired = false;
            } else {
                isCleanRequired = true;
            }
        }
        return isCleanRequired;
    }

    public static boolean isPackageExists(String targetPackage, Context mContext) {
        PackageManager pm = mContext.getPackageManager();
        boolean installed = false;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed;
            // that is the only case mapped to false.
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Reads the favorites table of the current home app, at authority "<package>.settings",
     * excluding rows with itemType 4. The file holds the column names joined by commas, then ";;",
     * then each row's values joined by commas, with rows separated by ";;" and nothing after the
     * last. For example, columns _id,title with rows (1,Mail) and (2, no title) give
     * "_id,title;;1,Mail;;2,null", since a null string is written as the text null.
     */
    public static void backupFavoritesData(Context mContext) {

        Cursor c = null;
        try {
            ContentResolver cr = mContext.getContentResolver();
            Uri CONTENT_URI = Uri.parse("content://" + defaultLauncher(mContext)
                    + ".settings/favorites");
            c = cr.query(CONTENT_URI, null, "itemType != 4", null, null);

            // If the query returns no rows, no file is written, no flag is set and no broadcast is
            // sent.
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                String allRows = "";
                String record = "";
                for (int i = 0; i < c.getColumnCount(); i++) {
                    record = record + c.getColumnName(i);
                    if (i < (c.getColumnCount() - 1)) {
                        record = record + ",";
                    } else {
                        record = record + ";;";
                    }
                }
                allRows = record;
                do {
                    record = "";
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        record = record + c.getString(i);
                        if (i < (c.getColumnCount() - 1)) {
                            record = record + ",";
                        }
                    }
                    if (c.isLast()) {
                        allRows = allRows + record;
                    } else {
                        allRows = allRows + record + ";;";
                    }

                } while (c.moveToNext());

                BufferedWriter out = null;
                try {
                    out = new BufferedWriter(new FileWriter(
                            mContext.getFilesDir() + File.separator
                            + "favoritesData.txt"));
                    out.write(allRows);
                    out.close();
                    Log.d(TAG, "Back up of favorites data Done.");
                    // The flag is set and completion is broadcast only after the file is written.
                    // isHomeAppCleanRequired reads the same flag, so a failed write leaves it
                    // unset.
                    SharedPreferences pref = mContext.getSharedPreferences(
                            "DemoModeSharedPref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("is_favorites_data", true);
                    editor.apply();
                    mContext.sendBroadcast(new Intent("com.motorola.demomode.preload_data_complete"));
                } catch (IOException e) {
                    e.printStackTrace();
                    IoUtils.closeQuietly(out);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Reverses backupFavoritesData. Row 0 of the file holds the column names, and every later
     * piece becomes one ContentValues row with all values stored as strings, including the text
     * null. Existing favorites other than itemType 4 are deleted before the bulk insert, so if the
     * insert fails, the favorites stay deleted. Returns true only after bulkInsert returns; a
     * missing file or any exception gives false.
     */
    public static boolean updateHomeFavoritesData(Context mContext) {
        boolean isHomeFavoriteAvaible = false;
        try {
            String line;
            String allRows = "";
            BufferedReader reader = new BufferedReader(new FileReader(mContext.getFilesDir()
                    + File.separator + "favoritesData.txt"));

            while ((line = reader.readLine()) != null) {
                // Lines are joined without a separator because the backup is written as one line
                // and rows are split on ";;" instead.
                allRows = allRows + line;
            }
            reader.close();
            ContentResolver cr = mContext.getContentResolver();
            Uri CONTENT_URI = Uri.parse("content://" + defaultLauncher(mContext) + ".settings/favorites");

            String[] rows = allRows.split(";;");
            ContentValues[] mValueArray = new ContentValues[rows.length - 1];

            // Restores only when there are more than four pieces, meaning the header plus at least
            // four rows. A header with three rows gives four pieces, so nothing is deleted and
            // false is returned.
            if (rows.length > 4) {
                cr.delete(CONTENT_URI, "itemType != 4", null);
                String[] columnNames = rows[0].split(",");
                String[] columnValues;
                for (int i = 1; i < rows.length; i++) {
                    ContentValues values = new ContentValues();
                    columnValues = rows[i].split(",");
                    if (columnNames.length == columnValues.length) {
                        for (int j = 0; j < columnValues.length; j++) {
                            values.put(columnNames[j], columnValues[j]);
                        }
                    } else {
                        Log.d(TAG, "column names and values count not matching");
                    }
                    // A row whose value count differs from the column count still takes its slot
                    // in the array, but as an empty ContentValues.
                    mValueArray[i - 1] = values;
                }
                cr.bulkInsert(CONTENT_URI, mValueArray);
                isHomeFavoriteAvaible = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isHomeFavoriteAvaible;
    }

    /**
     * Reads a separate preferences file from the favorites flag; the result is false until
     * DemoMode_enabled has been set to true.
     */
    public static boolean isDemoEnabled(Context mContext) {
        SharedPreferences pref = mContext
                .getSharedPreferences("DemoModeSharedPrefEnabled", Context.MODE_WORLD_READABLE);
        return (pref.getBoolean("DemoMode_enabled", false));
    }

    /**
     * Returns the package of the activity that resolves for the HOME intent with
     * MATCH_DEFAULT_ONLY. Both favorites methods use it to build the provider authority.
     */
    public static String defaultLauncher(Context mContext) {
        final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo res = mContext.getPackageManager().resolveActivity(
                homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return res.activityInfo.packageName;
    }
}
