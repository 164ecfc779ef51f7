/*
 * Checks how the sample contacts, call log, calendar events and messages are preloaded, and checks
 * the parsers behind that. Each content authority is served by a RecordingProvider that keeps the
 * rows inserted into it. The call log is the exception: its inserts are read from the resolver's
 * shadow. setUp registers a calendar provider that answers every query with a single calendar of
 * id 3. insertEvent wraps PreloadUtil.insertCalendar and checks how many rows each call adds.
 * DateUtil's durations, timestamps and repetitions are checked against the live clock with small
 * tolerances.
 */
package com.motorola.demomode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUserManager;
import org.w3c.dom.Element;

/** The sample data, and the rules of DateUtil, PreloadUtil and ContactsUtil. */
@RunWith(RobolectricTestRunner.class)
public class PreloadTest {
    private Application mApp;
    private RecordingProvider mCalendar;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // A new provider is registered for each test, so its ids start again at 100 and its row
        // lists start empty.
        mCalendar = RecordingProvider.register("com.android.calendar");
        MatrixCursor calendars = new MatrixCursor(new String[] {"_id", "calendar_displayName"});
        calendars.addRow(new Object[] {3, "Demo"});
        // Every query on the calendar authority returns this cursor, so each event is written for
        // calendar id 3.
        mCalendar.mAnswer = calendars;
    }

    private static List<String> column(List<ContentValues> rows, String key) {
        // Picks one key from each row, in insert order. A row without that key gives null.
        return rows.stream().map(v -> v.getAsString(key)).collect(Collectors.toList());
    }

    @Test
    public void sampleDataReachesContactsCallLogCalendarAndSms() {
        // the phone's user is unlocked, so calls go to the call log itself
        shadowOf((UserManager) mApp.getSystemService(Context.USER_SERVICE))
                .setUserState(UserHandle.SYSTEM, ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED);
        RecordingProvider contacts = RecordingProvider.register(ContactsContract.AUTHORITY);
        RecordingProvider sms = RecordingProvider.register("sms");

        PreloadData.loadData(mApp);

        assertEquals(3, contacts.rows("raw_contacts").size());
        assertEquals(List.of("Family", "Work"), column(contacts.rows("groups"), "title"));
        List<String> data = column(contacts.rows("data"), "data1");
        assertTrue(data.containsAll(List.of("Alex Morgan", "555-0101", "alex.morgan@example.com",
                "1990-05-14", "Example Travel", "12 Harbour Road, Springfield", "Jo Chen")));

        // the call log is reached as content://0@call_log: the resolver's shadow keeps those rows
        List<ContentValues> calls1 = shadowOf(mApp.getContentResolver()).getInsertStatements()
                .stream().filter(i -> i.getUri().getAuthority().endsWith(CallLog.AUTHORITY))
                .map(i -> i.getContentValues()).collect(Collectors.toList());
        // Calls keep their insert order, so the numbers, types and durations line up row by row.
        assertEquals(List.of("555-0101", "555-0110", "555-0120"), column(calls1, "number"));
        assertEquals(List.of("1", "2", "3"), column(calls1, "type"));
        assertEquals(List.of("150", "45", "0"), column(calls1, "duration"));

        assertEquals(List.of("Lunch with Alex", "Morning run", "Stand-up", "Swimming", "Book club",
                "Rent", "Anniversary"), column(mCalendar.rows("events"), "title"));
        // Only some of the seven events have reminders: four reminder rows in all.
        assertEquals(4, mCalendar.rows("reminders").size());

        // Messages are inserted under an inbox path of the sms authority.
        assertEquals(List.of("555-0101", "555-0110"), column(sms.rows("inbox"), "address"));
    }

    /**
     * Inserts a 9:00 to 10:30 event for today and returns its row. With reminders "yes" the call
     * must add the event plus exactly one reminder row, so the event row is always the one at
     * index before.
     */
    private ContentValues insertEvent(String repetition, String reminders) {
        int before = mCalendar.mRows.size();
        assertTrue(PreloadUtil.insertCalendar(mApp, new PreloadUtil.Calendar("Event", "", "",
                "today 9:00", "today 10:30", "no", repetition, reminders)));
        assertEquals(before + ("yes".equals(reminders) ? 2 : 1), mCalendar.mRows.size());
        return mCalendar.mRows.get(before);
    }

    @Test
    public void insertCalendarWritesOneRulePerRepetition() {
        ContentValues once = insertEvent("One-Time", "yes");
        assertNull(once.get("rrule"));
        assertNull(once.get("duration"));
        // 9:00 to 10:30 is 90 minutes, or 5,400,000 ms. A one-time event stores dtend and no
        // duration; the last argument allows one second of slack.
        assertEquals(5400000L, once.getAsLong("dtend") - once.getAsLong("dtstart"), 1000);
        assertEquals(3, (int) once.getAsInteger("calendar_id"));
        ContentValues reminder = mCalendar.mRows.get(mCalendar.mRows.size() - 1);
        assertEquals(10, (int) reminder.getAsInteger("minutes"));
        // The event was this provider's first insert in the test, so it got id 100. The reminder
        // points at that id and has a 10-minute lead.
        assertEquals(100L, (long) reminder.getAsLong("event_id"));

        int first = Calendar.getInstance().getFirstDayOfWeek();
        // Repeating rules carry the default locale's week start: a Monday start gives MO, a
        // Saturday start gives SA, and anything else gives SU.
        String wkst = ";WKST=" + (first == Calendar.MONDAY ? "MO" : first == Calendar.SATURDAY ? "SA" : "SU");
        ContentValues daily = insertEvent("daily", "no");
        assertEquals("FREQ=DAILY", daily.get("rrule"));
        // A repeating event stores its length as a duration instead of an end time: 90 minutes
        // becomes P5400S.
        assertEquals("P5400S", daily.get("duration"));
        assertNull(daily.get("dtend"));
        assertEquals("FREQ=WEEKLY" + wkst + ";BYDAY=MO,TU,WE,TH,FR",
                insertEvent("every weekday (mon - fri)", "no").get("rrule"));
        assertEquals("FREQ=WEEKLY" + wkst + ";BYDAY=TU,FR",
                insertEvent("weekly (every tue, fri.)", "no").get("rrule"));
        // Plain weekly has no BYDAY part, only the week start.
        assertEquals("FREQ=WEEKLY" + wkst, insertEvent("weekly", "no").get("rrule"));
        assertEquals("FREQ=MONTHLY" + wkst + ";BYDAY=-1FR",
                insertEvent("monthly (last friday)", "no").get("rrule"));
        assertEquals("FREQ=MONTHLY" + wkst + ";BYMONTHDAY=15",
                insertEvent("monthly (on day 15)", "no").get("rrule"));
        ContentValues yearly = insertEvent("yearly (dec 24)", "no");
        assertEquals("FREQ=YEARLY" + wkst + ";BYMONTH=12;BYMONTHDAY=24", yearly.get("rrule"));
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(yearly.getAsLong("dtstart"));
        assertEquals(Calendar.DECEMBER, start.get(Calendar.MONTH));
        assertEquals(24, start.get(Calendar.DATE));
        // from a start in February, which has no 31st
        int toFebruary = (Calendar.FEBRUARY + 12 - Calendar.getInstance().get(Calendar.MONTH)) % 12;
        assertTrue(PreloadUtil.insertCalendar(mApp, new PreloadUtil.Calendar("Eve", "", "",
                toFebruary + " months later", toFebruary + " months later", "no", "yearly (on dec 31)", "no")));
        start.setTimeInMillis(mCalendar.mRows.get(mCalendar.mRows.size() - 1).getAsLong("dtstart"));
        assertEquals(Calendar.DECEMBER, start.get(Calendar.MONTH));
        assertEquals(31, start.get(Calendar.DATE));

        PreloadUtil.Calendar unknown = new PreloadUtil.Calendar("Event", "", "", "today 9:00",
                "today 10:00", "no", "daily", "no");
        // A type that insertCalendar does not handle. The call must return false and insert
        // nothing, not even the event itself.
        unknown.mTimeRepetition.mType = 8;
        int before = mCalendar.mRows.size();
        assertFalse(PreloadUtil.insertCalendar(mApp, unknown));
        assertEquals(before, mCalendar.mRows.size());
    }

    @Test
    public void dateUtilReadsDurationsAndTimes() {
        // 2 min 30 sec is 150 s. Text with no number in it gives 0.
        assertEquals(150000L, DateUtil.resolveDuration("2 Min 30 sec"));
        assertEquals(45000L, DateUtil.resolveDuration("45 seconds"));
        assertEquals(0L, DateUtil.resolveDuration("a while"));
        // numbers are decimal, with leading zeros too
        assertEquals(69000L, DateUtil.resolveDuration("1 min 09 sec"));
        // 010 is read as ten, not as octal eight, so the result is 60 + 10 = 70 s.
        assertEquals(70000L, DateUtil.resolveDuration("1 min 010 sec"));

        long now = System.currentTimeMillis();
        assertEquals(now - 86400000L, DateUtil.resolveTimeStamp("yesterday"), 1000);
        assertEquals(now + 86400000L, DateUtil.resolveTimeStamp("tomorrow"), 1000);
        // 2 h 10 min 10 s is 7200 + 600 + 10 = 7810 s. On the next line, 1 hour 09 min is 3600 +
        // 540 = 4140 s.
        assertEquals(now - 7810000L, DateUtil.resolveTimeStamp("2 hours 10 min 10 sec ago"), 1000);
        assertEquals(now - 4140000L, DateUtil.resolveTimeStamp("1 hour 09 min ago"), 1000);
        // The tolerance is a little over an hour, so a daylight-saving change within those three
        // days still passes.
        assertEquals(now + 3 * 86400000L, DateUtil.resolveTimeStamp("3 days later"), 3700000);
        // An article counts as one ("an hour", "a minute"). Text the parser does not recognise
        // gives the current time.
        assertEquals(now - 3600000L, DateUtil.resolveTimeStamp("an hour ago"), 1000);
        assertEquals(now - 60000L, DateUtil.resolveTimeStamp("a minute ago"), 1000);
        assertEquals(now, DateUtil.resolveTimeStamp("some day"), 1000);

        Calendar noon = Calendar.getInstance();
        // A day word followed by a 12-hour time sets both the date and the clock time; 12:30 pm is
        // 12:30.
        noon.setTimeInMillis(DateUtil.resolveTimeStamp("yesterday 12:30 pm"));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        assertEquals(yesterday.get(Calendar.DAY_OF_YEAR), noon.get(Calendar.DAY_OF_YEAR));
        assertEquals(12, noon.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, noon.get(Calendar.MINUTE));
        Calendar late = Calendar.getInstance();
        // A 24-hour time with seconds is read as well.
        late.setTimeInMillis(DateUtil.resolveTimeStamp("today 21:05:07"));
        assertEquals(21, late.get(Calendar.HOUR_OF_DAY));
        assertEquals(7, late.get(Calendar.SECOND));
        Calendar lastFriday = Calendar.getInstance();
        lastFriday.setTimeInMillis(DateUtil.resolveTimeStamp("last friday 9:30 am"));
        assertEquals(Calendar.FRIDAY, lastFriday.get(Calendar.DAY_OF_WEEK));
        // "last friday" gives a Friday in the past, with the time of day applied.
        assertTrue(lastFriday.getTimeInMillis() < now);
        Calendar nextWeek = Calendar.getInstance();
        nextWeek.add(Calendar.DATE, 7);
        // The expected day: seven days from now, moved to the Wednesday of that week under the
        // default locale's week.
        nextWeek.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        Calendar wednesday = Calendar.getInstance();
        wednesday.setTimeInMillis(DateUtil.resolveTimeStamp("wednesday of next week 10:00 am"));
        assertEquals(nextWeek.get(Calendar.DAY_OF_YEAR), wednesday.get(Calendar.DAY_OF_YEAR));
        // "next" is the coming one, also for a weekday already past in this week: yesterday's,
        // in a locale whose week does not start today
        Locale keep = Locale.getDefault();
        // If today is Sunday the UK locale is used (its week starts on Monday), otherwise the US
        // locale (its week starts on Sunday). Either way the week does not start today, so
        // yesterday falls in the current week, and "next" must move forward instead of landing on
        // yesterday.
        Locale.setDefault(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                ? Locale.UK : Locale.US);
        // The weekday name is taken in US English, so the word stays English whichever default
        // locale is set.
        long next = DateUtil.resolveTimeStamp("next " + yesterday.getDisplayName(
                Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US).toLowerCase() + " 10:00 am");
        // The old default is restored at once, so the later parses and other tests run under it.
        Locale.setDefault(keep);
        // The coming occurrence of yesterday's weekday must lie within the next seven days.
        assertTrue(next > now && next < now + 7 * 86400000L);

        // Case is ignored, and each listed day becomes one entry of mDayList.
        DateUtil.TimeRepetition weekly = DateUtil.resolveRepetition("Weekly (mon, wed)");
        assertEquals(DateUtil.TimeRepetitionMap.WEEKLY, weekly.mType);
        assertEquals(2, weekly.mDayList.length);
        DateUtil.TimeRepetition monthly = DateUtil.resolveRepetition("monthly (second tuesday)");
        assertEquals(DateUtil.TimeRepetitionMap.MONTHLY_PER_WEEKDAY, monthly.mType);
        // "second tuesday" gives week 2 and the Calendar constant for Tuesday.
        assertEquals(2, monthly.mWeek);
        assertEquals(Calendar.TUESDAY, monthly.mDay);
        DateUtil.TimeRepetition yearly = DateUtil.resolveRepetition("yearly (on july 4)");
        assertEquals(Calendar.JULY, yearly.mMonth);
        assertEquals(4, yearly.mDay);
        // Leading zeros are read as decimal here too.
        assertEquals(8, DateUtil.resolveRepetition("monthly (on day 08)").mDay);
        DateUtil.TimeRepetition unknown = DateUtil.resolveRepetition("fortnightly");
        // An unknown repetition falls back to one-time, with mDay set to 1.
        assertEquals(DateUtil.TimeRepetitionMap.ONE_TIME, unknown.mType);
        assertEquals(1, unknown.mDay);
    }

    @Test
    public void everyPlaceholderTakesThePreloadName() throws Exception {
        Element record = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
                .createElement("calendar_record");
        // The placeholder appears twice, to show that every occurrence is replaced and not only
        // the first.
        record.setAttribute("name", "Lunch &name; and &name;");
        PreloadData.preprocessElement(mApp, record);
        assertEquals("Lunch Alex and Alex", record.getAttribute("name"));
    }

    @Test
    public void contactsReuseAnExistingGroupAndLabelCustomTypes() {
        RecordingProvider contacts = RecordingProvider.register(ContactsContract.AUTHORITY);
        // The group query returns an existing Family group with id 7 and no data set.
        MatrixCursor groups = new MatrixCursor(new String[] {"_id", "title", "data_set"});
        groups.addRow(new Object[] {7, "Family", null});
        contacts.mAnswer = groups;
        // Pat belongs to Family and has one phone with the label Work and one email with the label
        // Club.
        ContactsUtil.Person person = new ContactsUtil.Person("Pat", "Family", false);
        ContactsUtil.PersonInfo work = new ContactsUtil.PersonInfo();
        work.setPhoneInfo("555-0199", "Work");
        ContactsUtil.PersonInfo custom = new ContactsUtil.PersonInfo();
        custom.setEmailInfo("pat@example.com", "Club");
        person.addInfo(work);
        person.addInfo(custom);

        assertTrue(ContactsUtil.insertRawContacts(mApp, new ContactsUtil.Person[] {person}));
        // Family was found, so no group is inserted and the membership row points at id 7.
        assertTrue(contacts.rows("groups").isEmpty());
        List<ContentValues> data = contacts.rows("data");
        // In this insert, data row 1 is the group membership, row 2 the phone and row 3 the email.
        assertEquals(7, (int) data.get(1).getAsInteger("data1"));
        // The label Work becomes type 3 with no data3 column. The label Club becomes type 0, with
        // its text kept in data3.
        assertEquals(3, (int) data.get(2).getAsInteger("data2"));
        assertFalse(data.get(2).containsKey("data3"));
        assertEquals(0, (int) data.get(3).getAsInteger("data2"));
        assertEquals("Club", data.get(3).getAsString("data3"));
    }

    @Test
    public void contactsInOneCallShareTheGroupTheyAdd() {
        RecordingProvider contacts = RecordingProvider.register(ContactsContract.AUTHORITY);
        // Nothing answers the group query, so the first Club contact adds the group. The second
        // contact must reuse that group's id instead of inserting another group.
        assertTrue(ContactsUtil.insertRawContacts(mApp, new ContactsUtil.Person[] {
                new ContactsUtil.Person("Pat", "Club", false), new ContactsUtil.Person("Sam", "Club", false)}));
        assertEquals(1, contacts.rows("groups").size());
        List<String> members = column(contacts.rows("data"), "data1");
        // Rows 1 and 3 are the two membership rows, one per contact, and both name the same group.
        assertEquals(members.get(1), members.get(3));
    }

    @Test
    public void aFileThatCannotBeCopiedIsSkipped() throws Exception {
        File from = new File(mApp.getCacheDir(), "images");
        File to = new File(mApp.getCacheDir(), "camera");
        from.mkdirs();
        Files.write(new File(from, "a.jpg").toPath(), new byte[] {1});
        Files.write(new File(from, "b.jpg").toPath(), new byte[] {2});
        // b.jpg can't be written: a folder stands in its place
        new File(to, "b.jpg").mkdirs();
        // copyDirectory must carry on past the file it cannot write: no exception escapes, and
        // a.jpg is still copied.
        PreloadUtil.copyDirectory(from, to, mApp);
        assertTrue(new File(to, "a.jpg").isFile());
    }
}
