/*
 * Drives DemoModeService through Robolectric's service controller and checks what it does. That
 * covers the flags and preferences taken from the start intent, the notification and midnight
 * alarm, and the refresh that resets the phone before replaying the logo and scripts. It also
 * covers the screen and time receivers, the check-in log and the backup and restore of the home
 * screen's favourites. Private fields are read through ReflectionHelpers, and the main looper is
 * advanced by hand to reach the service's delays. Most tests first store the enabled preference,
 * without which the receivers do nothing.
 */
package com.motorola.demomode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** The demo service's cycle, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneWallpaper.class)
public class ServiceTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // A script left by an earlier test would overlap this test's logo and broadcasts.
        Host.await(() -> BearScript.getBear() == null);
    }

    /** A started logo runs its Setup script: the test ends once it has. */
    @After
    public void tearDown() throws Exception {
        Host.await(() -> BearScript.getBear() == null && !DemoModeScriptLoader.isPlayingSetupScript());
    }

    private void setDemoEnabled() {
        // commit rather than apply, so the flag is written before the service reads it.
        mApp.getSharedPreferences("DemoModeSharedPrefEnabled", Context.MODE_PRIVATE).edit()
                .putBoolean("DemoMode_enabled", true).commit();
    }

    private static Intent start(int mode) {
        // Only this source value counts. Intents with another source or with none are ignored, as
        // startModesSetFlagsAndOnlyKnownSourcesCount shows.
        Intent intent = new Intent().putExtra("intent source", "internal source");
        // A negative mode leaves the mode extra out.
        return mode < 0 ? intent : intent.putExtra("mode", mode);
    }

    private ServiceController<DemoModeService> startService(Intent intent) {
        // Runs startCommand with flags 0 and start id 1; later calls within a test use higher ids.
        return Robolectric.buildService(DemoModeService.class, intent).create().startCommand(0, 1);
    }

    private static void awaitRefreshDone(DemoModeService service) throws Exception {
        // The service keeps its refresh thread in this field and clears it when the refresh is
        // done, so null means the refresh has finished or never started.
        Host.await(() -> ReflectionHelpers.getField(service, "mDemoModeRefreshThread") == null);
    }

    private int loadingPagesStarted() {
        int count = 0;
        Intent started;
        // Drains the queue, so each call counts only the loading pages started since the previous
        // call.
        while ((started = shadowOf(mApp).getNextStartedActivity()) != null) {
            if (started.getComponent().getClassName().equals(DemoModeLoadingActivity.class.getName())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void startCommandSetsFlagsPostsNotificationAndArmsMidnightAlarm() throws Exception {
        setDemoEnabled();
        PackageInfo aov = new PackageInfo();
        // With this package installed, the service broadcasts an update with enable_aov set.
        aov.packageName = "com.motorola.audiomonitor";
        aov.applicationInfo = new android.content.pm.ApplicationInfo();
        aov.applicationInfo.packageName = aov.packageName;
        shadowOf(mApp.getPackageManager()).installPackage(aov);

        // Mode 1 turns video on and scripts off, both in the fields and in the preferences.
        DemoModeService service = startService(start(1)).get();
        assertTrue(ReflectionHelpers.<Boolean>getField(service, "mPlayVideo"));
        assertFalse(ReflectionHelpers.<Boolean>getField(service, "mPlayScripts"));
        assertTrue(mApp.getSharedPreferences("DemoModeSharedPref", 0).getBoolean("PlayVideo", false));
        assertFalse(mApp.getSharedPreferences("DemoModeSharedPref", 0).getBoolean("PlayScript", true));
        assertEquals(1, shadowOf((NotificationManager) mApp.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
        Intent aovUpdate = shadowOf(mApp).getBroadcastIntents().stream().filter(i ->
                "com.motorola.demomode.DEMOMODE_AOV_UPDATE".equals(i.getAction())).findFirst().get();
        assertTrue(aovUpdate.getBooleanExtra("enable_aov", false));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DATE, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        // The alarm is set for the next midnight, give or take a second.
        assertEquals(midnight.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime, 1000);
        // Waits for the refresh so it does not run into the next test.
        awaitRefreshDone(service);
    }

    private File checkinLog() {
        return new File(mApp.getFilesDir(), "checkin.log");
    }

    private String checkins() throws Exception {
        // Empty when nothing has been checked in yet, so a test can compare the log against an
        // empty string.
        return checkinLog().exists() ? new String(Files.readAllBytes(checkinLog().toPath())) : "";
    }

    @Test
    public void refreshResetsThePhoneThenPlaysLogoAndScripts() throws Exception {
        setDemoEnabled();
        // Registered so the refresh's media deletes are recorded; the test waits for two of them
        // below.
        RecordingProvider media = RecordingProvider.register("media");
        RecordingProvider contacts = RecordingProvider.register("com.android.contacts");
        File download = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "left-behind.pdf");
        download.getParentFile().mkdirs();
        Files.write(download.toPath(), new byte[] {1});
        // The counter is shared across tests, so the check below is for an increase.
        int clears = PhoneWallpaper.sClears;

        // Mode 0 starts a refresh that resets settings, data and files, then plays the logo.
        ServiceController<DemoModeService> controller = startService(start(0));
        DemoModeIndicatorView view = DemoApplication.getIndicatorView();
        Host.await(() -> view.mDemoModeMediaPlayer.isPlaying());
        Host.await(() -> Settings.System.getInt(mApp.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 0) == 255);

        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        for (int stream : new int[] {AudioManager.STREAM_RING, AudioManager.STREAM_MUSIC,
                AudioManager.STREAM_ALARM, AudioManager.STREAM_NOTIFICATION}) {
            // Each of these four streams is set to volume 5.
            assertEquals(5, audio.getStreamVolume(stream));
        }
        assertEquals(1, loadingPagesStarted());
        String deleted = shadowOf(mApp.getContentResolver()).getDeletedUris().toString();
        assertTrue(deleted, deleted.contains("content://call_log/calls")
                && deleted.contains("content://com.android.calendar/events")
                && deleted.contains("content://sms/"));
        // Only contacts with no account, account type or data set are deleted, then the local
        // groups, in that order.
        assertEquals("[/raw_contacts account_name is NULL and account_type is NULL and data_set is NULL ,"
                + " /groups account_name is NULL AND account_type is NULL AND data_set is NULL ]",
                contacts.mDeletes.toString());
        Host.await(() -> media.mDeletes.size() == 2);
        assertFalse(download.exists());
        assertTrue(PhoneWallpaper.sClears > clears);
        // A session line with 0 in its second field is logged.
        Host.await(() -> checkins().contains("session,0,"));

        // a second start while the logo and scripts still run refreshes nothing
        controller.startCommand(0, 2);
        // One second of main-looper time gives a second refresh the chance to start a loading
        // page, which must not happen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, loadingPagesStarted());
    }

    @Test
    public void screenOffRestartsTheDemoTwoSecondsLaterOrAtScreenOn() throws Exception {
        setDemoEnabled();
        DemoModeService service = startService(start(1)).get();
        awaitRefreshDone(service);
        assertEquals(1, loadingPagesStarted());

        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        // Screen-off takes a partial wake lock, which is held through the two-second wait.
        PowerManager.WakeLock partial = ShadowPowerManager.getLatestWakeLock();
        assertTrue(partial.isHeld());
        // At 1900 ms nothing has restarted yet. The remaining 100 ms reaches 2 s, when the lock is
        // released and the refresh starts one loading page.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertEquals(0, loadingPagesStarted());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(partial.isHeld());
        awaitRefreshDone(service);
        assertEquals(1, loadingPagesStarted());

        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // A screen-on 500 ms after screen-off restarts the demo at once instead of waiting.
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        awaitRefreshDone(service);
        // Three more seconds pass the old 2-second mark without a second start, so the pending
        // restart was dropped.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        awaitRefreshDone(service);
        assertEquals(1, loadingPagesStarted());
    }

    /** The phone's home app, with five favourites in its settings provider. */
    private RecordingProvider installLauncher() {
        // Registered as the home activity, so the service finds this launcher's package.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "com.example.launcher.Home";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // The favourites provider lives at the launcher package plus .settings, and every query on
        // it returns the five rows below.
        RecordingProvider favorites = RecordingProvider.register("com.example.launcher.settings");
        MatrixCursor rows = new MatrixCursor(new String[] {"_id", "title", "itemType"});
        for (int i = 1; i <= 5; i++) {
            rows.addRow(new Object[] {i, "App " + i, 0});
        }
        favorites.mAnswer = rows;
        return favorites;
    }

    /** A new process: DemoModeSettings reads the video paths again. */
    private File externalVideo() {
        // Cleared so DemoModeSettings is built again and looks for the external video.
        ReflectionHelpers.setStaticField(DemoModeSettings.class, "sSingleton", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return new File(Environment.getExternalStorageDirectory(), "MotoDemo/Moto_Demo.3gp");
    }

    @Test
    public void midnightCleansHomeBacksUpFavouritesChecksInAndRearms() throws Exception {
        setDemoEnabled();
        installLauncher();
        File video = externalVideo();
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), new byte[] {1});
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(41.9);
        fix.setLongitude(12.5);
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // An intent with no extras still sets the midnight alarm.
        startService(new Intent());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        // getNextScheduledAlarm removes the alarm it returns, so the next peek sees only a newly
        // set alarm.
        ShadowAlarmManager.ScheduledAlarm midnight = alarms.getNextScheduledAlarm();

        // Fires the midnight cleanup the way the alarm would.
        midnight.operation.send();
        ShadowLooper.idleMainLooper();
        assertTrue(checkins().startsWith("start\n"));
        // The clock has not moved, so the new alarm is set for the same midnight.
        assertEquals(midnight.triggerAtTime, alarms.peekNextScheduledAlarm().triggerAtTime, 1000);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Five seconds later, the daily lines record the video file's name and the last known
        // network location.
        Host.await(() -> checkins().contains("daily,1,ON,Moto_Demo.3gp\ndaily,2,41.9,12.5\n"));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(checkins().endsWith("stop\n"));
        // Seven more seconds let the favourites backup run; the preference then records that the
        // backup exists.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        File backup = new File(mApp.getFilesDir(), "favoritesData.txt");
        Host.await(backup::exists);
        assertTrue(mApp.getSharedPreferences("DemoModeSharedPref", 0).getBoolean("is_favorites_data", false));

        while (alarms.getNextScheduledAlarm() != null) {
            // the host forgets the alarms it holds
        }
        // A clock change sets the midnight alarm again, even when none is pending.
        mApp.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(midnight.triggerAtTime, alarms.peekNextScheduledAlarm().triggerAtTime, 1000);

        // with no video the check-in still records the location and stops
        video.delete();
        alarms.getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // With the video gone, its name field in the check-in is empty.
        Host.await(() -> checkins().endsWith("start\ndaily,1,ON,\ndaily,2,41.9,12.5\n"));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(checkins().endsWith("stop\n"));
    }

    @Test
    public void firstRefreshBacksUpFavouritesAndLaterOnesRestoreThem() throws Exception {
        setDemoEnabled();
        RecordingProvider favorites = installLauncher();
        DemoModeService service = startService(start(1)).get();
        awaitRefreshDone(service);
        // Fifteen seconds cover the delayed backup that follows the first refresh.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        File backup = new File(mApp.getFilesDir(), "favoritesData.txt");
        Host.await(backup::exists);
        // Columns are joined by commas, and the header and each row are separated by ";;".
        assertEquals("_id,title,itemType;;1,App 1,0;;2,App 2,0;;3,App 3,0;;4,App 4,0;;5,App 5,0",
                new String(Files.readAllBytes(backup.toPath())));

        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Screen-off leaves a restart due 2 s later, which is a later refresh and so restores the
        // backup.
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        awaitRefreshDone(service);
        Host.await(() -> favorites.mRows.size() == 5);
        // Restoring deletes the favourites whose itemType is not 4, then inserts all five
        // backed-up rows in their original order.
        assertEquals("[/favorites itemType != 4]", favorites.mDeletes.toString());
        assertEquals("App 5", favorites.mRows.get(4).getAsString("title"));
    }

    @Test
    public void receiverIgnoresEverythingWhileDemoModeIsOff() throws Exception {
        ServiceController<DemoModeService> controller = startService(start(2));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        // Only the alarm set at start exists, both before and after the broadcasts.
        assertEquals(1, alarms.getScheduledAlarms().size());
        for (String action : new String[] {Intent.ACTION_SCREEN_OFF, Intent.ACTION_TIME_CHANGED,
                "com.motorola.intent.action.START_DEMO_MODE_MID_NIGHT_CLEAN_UP",
                "com.motorola.demomode.play_all_script_complete",
                "com.motorola.intent.action.START_DEMO_MODE_VIDEO_CLICK_NOTIFICATION"}) {
            mApp.sendBroadcast(new Intent(action));
        }
        // Ten seconds cover every delay the receivers would start.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // No wake lock was taken, no check-in was written, and no loading page or video was
        // started.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("", checkins());
        assertEquals(0, loadingPagesStarted());
        assertFalse(DemoApplication.getIndicatorView().mDemoModeMediaPlayer.isPlaying());
    }

    @Test
    public void startModesSetFlagsAndOnlyKnownSourcesCount() {
        // Mode 3 turns both video and scripts on.
        DemoModeService service = startService(start(3)).get();
        assertTrue(ReflectionHelpers.<Boolean>getField(service, "mPlayVideo"));
        assertTrue(ReflectionHelpers.<Boolean>getField(service, "mPlayScripts"));
        mApp.getSharedPreferences("DemoModeSharedPref", 0).edit().putInt("PlayPriority", 2).commit();
        // Mode 0 turns video off and reads PlayPriority from the preferences, here 2.
        service.onStartCommand(start(0), 0, 2);
        assertFalse(ReflectionHelpers.<Boolean>getField(service, "mPlayVideo"));
        assertTrue(ReflectionHelpers.<Boolean>getField(service, "mPlayScripts"));
        assertEquals(2, (int) ReflectionHelpers.<Integer>getField(service, "mPlayPriority"));
        // A foreign source and a missing source are both ignored, so video stays off.
        service.onStartCommand(new Intent().putExtra("intent source", "elsewhere").putExtra("mode", 1), 0, 3);
        service.onStartCommand(new Intent().putExtra("mode", 1), 0, 4);
        assertFalse(ReflectionHelpers.<Boolean>getField(service, "mPlayVideo"));
        // Mode 2 keeps video off and stores scripts as on.
        service.onStartCommand(start(2), 0, 5);
        assertFalse(ReflectionHelpers.<Boolean>getField(service, "mPlayVideo"));
        assertTrue(mApp.getSharedPreferences("DemoModeSharedPref", 0).getBoolean("PlayScript", false));
    }

    @Test
    public void endOfScriptsOrVideoChoosesVideoOrLogo() throws Exception {
        setDemoEnabled();
        File video = externalVideo();
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), new byte[] {1});
        DemoModeService service = startService(start(3)).get();
        awaitRefreshDone(service);
        // Clears the loading page from the queue, so the next started activity is the player.
        shadowOf(mApp).clearNextStartedActivities();

        mApp.sendBroadcast(new Intent("com.motorola.demomode.play_all_script_complete"));
        ShadowLooper.idleMainLooper();
        Intent player = shadowOf(mApp).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), player.getComponent().getClassName());
        // When the scripts are done and a video is present, the video player starts with that
        // file's path.
        assertEquals(video.getPath(), player.getStringExtra("fileRes"));

        DemoModeIndicatorView view = DemoApplication.getIndicatorView();
        mApp.sendBroadcast(new Intent("com.motorola.demomode.play_video_complete"));
        ShadowLooper.idleMainLooper();
        // When the video ends, the logo plays again on the overlay.
        Host.await(() -> view.mDemoModeMediaPlayer.isPlaying());
    }

    @Test
    public void screenTimeoutObserverPutsTheDemoTimeoutBack() {
        setDemoEnabled();
        startService(new Intent());
        // Starting the service sets a 30-minute screen timeout, which is 1,800,000 ms.
        assertEquals(1800000, Settings.System.getInt(mApp.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, 0));
        Settings.System.putInt(mApp.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        // The change is announced by hand, so the observer registered on this setting runs and
        // sets the timeout back.
        mApp.getContentResolver().notifyChange(
                Settings.System.getUriFor(Settings.System.SCREEN_OFF_TIMEOUT), null);
        ShadowLooper.idleMainLooper();
        assertEquals(1800000, Settings.System.getInt(mApp.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, 0));
    }
}
