/*
 * Runs the device demo: a start command picks whether a looping video, scripts or both play, saves
 * that choice in shared preferences, and starts a refresh. The refresh wipes user data (contacts,
 * call logs, calendar, SMS, launcher, browser and email data, wallpaper, downloads and media
 * rows), sets volume, brightness and screen timeout, and then launches the video or the logo and
 * scripts. A broadcast receiver, guarded by a permission and by the demo-enabled check, chains
 * playback: a finished script run hands over to the video, and a finished video hands over to the
 * logo or loops itself. When the screen goes off, the receiver holds a short partial wake lock
 * and, within two seconds, wakes the screen and refreshes again. mDemoModeRefreshThread is the
 * shared busy flag: demoModeRefresh starts nothing while it is set, and it is cleared when the
 * logo finishes or is cancelled, or when the refresh thread starts a video or has nothing to play.
 */
package com.motorola.demomode;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Downloads;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.motorola.checkin.DemoModeCheckin;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

/**
 * This service is to control demo mode playback logic.
 */
public class DemoModeService extends Service {
    private static final String TAG = "DemoModeService";

    /** this variable stores the full path name of the video file on the SD card */
    private static File sDownloadVideoFile = null;

    /** this variable stores the full path name of the downloaded video file on the SD card */
    private static String sDownloadVideoPath = null;

    /** this variable stores the full path name of the video file on the SD card
     * it is used temporarily
     * only if a video in same name already exists on SD card
     * after downloading, the video in backup path will be renamed to the permenant video name */
    private static String sDownloadBackupPath = null;

    /**
     * Set to the service itself in onCreate. The runnables check it for null before use, so a job
     * posted earlier does not run against it unset.
     */
    private Context mContext;
    private ContentResolver mContentResolver = null;
    private DemoModeSettings mSettings;
    /**
     * mPlayVideo, mPlayScripts and mPlayPriority choose what plays after a refresh. They are
     * loaded from shared preferences in onCreate, changed by the mode extra in onStartCommand, and
     * written back through setConfigure.
     */
    private boolean mPlayVideo = false;
    private boolean mPlayScripts = true;
    /**
     * When both video and scripts are enabled, priority 1 makes the video play first; any other
     * value sends the refresh straight to the logo and scripts (see DemoModeRefreshThread).
     */
    private int mPlayPriority = 1;
    /**
     * downloadVideo returns at once while this is null or empty.
     */
    private String mDownloadURI = null;
    /**
     * Starts from PowerManager.isScreenOn in onCreate and is then kept in step by the screen on
     * and off broadcasts.
     */
    private boolean mAndroidDisplayOn = false;
    private SharedPreferences mSharedPrefs = null;
    /**
     * Non-null means a refresh is running or the playback it started has not reported back yet.
     * demoModeRefresh refuses to start another one while this is set.
     */
    private DemoModeRefreshThread mDemoModeRefreshThread = null;
    /**
     * Kept so that onDestroy can cancel notification id 1, which onStartCommand posts.
     */
    NotificationManager myNM = null;

    // how much time do we wait until to download a new video after the current instance
    public static int mDownloadTimeout;

    //Observer used to watch the changes to screen timeout setting
    private ContentObserver mDisplayTimeOutObserver = new ContentObserver(new Handler()) {
        // Fires for every change to the screen-off timeout, including the service's own writes.
        // onDisplayTimeOutSettingsChanged writes only when the value differs from the required
        // one, so its own write ends the cycle.
        @Override
        public void onChange(boolean selfChange) {
            onDisplayTimeOutSettingsChanged();
        }
    };


    // handler used to post delayed jobs on the main thread
    public Handler mHandler;

    // follow-up job after preload data.
    private Runnable mAfterPreloadData = new Runnable() {
        // Posted by the refresh thread to mHandler, which was created on the main thread, so the
        // brightness settings are written there once the data restore is done. onDestroy drops it
        // if it is still pending.
        @Override
        public void run() {
            setDemoModeBrightness();
        }
    };

    /**
     * Posted 15 s after the launcher's data is cleared, to back up the favorites. Exceptions are
     * printed rather than thrown, so the handler's thread keeps running.
     */
    private Runnable mFavoriteData = new Runnable() {
        @Override
        public void run() {
            try {
                if (mContext != null) {
                    PreloadUtil.backupFavoritesData(mContext);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Posted 2 s after the launcher favorites are updated in place. It sends the same
     * preload-complete broadcast that launchLoopVideoPlay sends before starting the video.
     */
    private Runnable mDialogUpdate = new Runnable() {
        @Override
        public void run() {
            try {
                sendBroadcast(new Intent("com.motorola.demomode.preload_data_complete"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // define thread used to start the periodic video download
    Runnable mStartDownload = new Runnable() {
        // Each run starts one download. With a positive timeout it reposts itself and stores now
        // plus the timeout under NextDownloadTime; for example, a timeout of 3600000 schedules the
        // next run one hour later. With zero or a negative timeout it runs only once. onDestroy
        // removes any pending run.
        public void run() {
            Log.d(TAG, "mStartDownload() ");
            downloadVideo();
            if (mDownloadTimeout > 0) {
                mHandler.postDelayed(mStartDownload, mDownloadTimeout);
                // save in SharedPref the next download time
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                editor.putLong("NextDownloadTime", System.currentTimeMillis() + mDownloadTimeout);
                editor.apply();
            }
        }
    };

    // releases the wake lock taken on screen off and restarts the demo.
    private Handler mDemoRestartHandler = new Handler() {
        // Message 1 is sent 2 s after screen off and carries the partial wake lock taken then. The
        // lock is released, and then the demo is restarted.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                PowerManager.WakeLock wl = (PowerManager.WakeLock)msg.obj;

                // The lock was taken with a 4000 ms timeout, so it may already have been dropped.
                // The isHeld check skips the release in that case.
                if (wl != null) {
                    if (wl.isHeld()) {
                        wl.release();
                    }
                }

                restartDemo();
            }
        }
    };

    // This method starts an alarm which will trigger
    //Demo Mode periodic clean-up operation at midnight.
    // Flag is set to cancel the previous pending intents.
    private void setMidnightAlarm() {

        // Worked example: at 14:37:12.500 on day D, the seconds, minutes and 12-hour fields are
        // cleared to give 00:00:00.500 on day D. Adding one day then moves the alarm to
        // 00:00:00.500 on day D+1.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        // HOUR is the 12-hour field, so HOUR 0 with AM_PM AM means 00:00 today. Milliseconds keep
        // their current value.
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.AM_PM, Calendar.AM);

        // Start the 'midnight clean-up' operation tomorrow midnight
        calendar.add(Calendar.DATE, 1);

        // Create a PendingIntent to be triggered when the alarm goes off
        Intent intent = new Intent("com.motorola.intent.action.START_DEMO_MODE_MID_NIGHT_CLEAN_UP");
        intent.putExtra("alarm_message", "Alarm triggered for midnight");
        // The same action and request code 0 with FLAG_CANCEL_CURRENT cancel the intent from any
        // earlier call. Calls from onStartCommand, the midnight handler and clock changes
        // therefore leave one pending alarm rather than a stack of them.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Get the AlarmManager service
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time even while the device sleeps. set is one-shot, so
        // the midnight branch of the receiver schedules the next day.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
    }

    /**
     * Wakes the display and reruns the refresh. It is called from the delayed restart message and
     * from a screen-on that arrives while that message is still pending.
     */
    private void restartDemo() {
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Resets the inactivity timer, so the display does not go straight back off after waking.
        pm.userActivity(SystemClock.uptimeMillis(), false);

        // wake the screen up with a full wake lock.

        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, TAG);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and ON_AFTER_RELEASE keeps it on
        // after the immediate release. The lock therefore only needs to exist for that instant.
        wl.acquire();
        wl.release();
        demoModeRefresh(mContext);
    }

    /**
     * Opens a check-in session. The logging runnable follows 5 s later and itself schedules the
     * session stop 3 s after that.
     */
    private void checkInDemoModeData() {
    	if(mContext != null){
    		// check-in demo mode data
    		DemoModeCheckin.startChecking(mContext);
    		mHandler.postDelayed(mCheckinData, 5000L);
    	}
    }
    private Runnable mCheckinData = new Runnable() {
        @Override
        public void run() {
            try{
            // Records whether the demo is enabled now, as ON or OFF, together with the preferred
            // video's file name.
            String mode = PreloadUtil.isDemoEnabled(mContext) ? "ON" : "OFF";
            String videoPath = mSettings.getPreferredVideoPath(mContext);
            // Event 1 records the mode and the file name after the last '/', e.g. "/a/b/demo.mp4"
            // gives "demo.mp4". A path with no '/' is kept whole, since -1 + 1 is 0. With no video
            // the name is empty.
            DemoModeCheckin.logDailyEventDemoMode(
            		1,
                    mode,
                    videoPath == null ? "" : videoPath.substring(videoPath.lastIndexOf("/") + 1),
                    mContext);

            // Event 2 logs the latitude and longitude of the network provider's last fix as
            // strings. It is skipped when no fix is known.
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (lastKnownLocation != null) {
                DemoModeCheckin.logDailyEventDemoMode(
                		2,
                        String.valueOf(lastKnownLocation.getLatitude()),
                        String.valueOf(lastKnownLocation.getLongitude()),
                        mContext);
            }
            // stop the check-in session after a short delay
            mHandler.postDelayed(mStopCheckinData, 3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Closes the session opened by checkInDemoModeData. Exceptions are printed so that the main
     * handler keeps running.
     */
    private Runnable mStopCheckinData = new Runnable() {
        @Override
        public void run() {
            try{
            DemoModeCheckin.stopCheckin();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate start");

        // The service itself serves as the context for every helper call in this class.
        mContext = this;
        mContentResolver = getContentResolver();
        // DemoModeSettings is obtained as a shared instance; it answers the video-availability and
        // preferred-path queries used below.
        mSettings = DemoModeSettings.getInstance(mContentResolver, getApplicationContext());

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mAndroidDisplayOn = pm.isScreenOn();
        mHandler = new Handler();

        // The same preference file is read again by CleanDCIMDownloadThread for its downloading
        // flag.
        mSharedPrefs = getSharedPreferences("DemoModeSharedPref", Context.MODE_PRIVATE);

        // Each getConfigure call returns the saved value, or the resource default when nothing is
        // saved yet. The three setConfigure calls then persist the result, so the preferences hold
        // all three keys even after a first start.
        mPlayVideo = (Boolean)getConfigure(1,
                mContext.getResources().getBoolean(R.bool.indicator_play_demo_video));
        mPlayScripts = (Boolean)getConfigure(2,
                mContext.getResources().getBoolean(R.bool.indicator_play_demo_scripts));
        mPlayPriority = (Integer)getConfigure(3,
                mContext.getResources().getInteger(R.integer.indicator_play_priority));

        setConfigure(1, mPlayVideo);
        setConfigure(2, mPlayScripts);
        setConfigure(3, mPlayPriority);

        // Screen on and off, playback completion and cancel, the midnight alarm, clock changes and
        // the notification tap all go through the one receiver below.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction("com.motorola.demomode.play_logo_complete");
        intentFilter.addAction("com.motorola.demomode.play_all_script_complete");
        intentFilter.addAction("com.motorola.demomode.play_logo_cancel");
        intentFilter.addAction("com.motorola.demomode.play_video_complete");
        intentFilter.addAction("com.motorola.demomode.play_video_cancel");
        intentFilter.addAction("com.motorola.intent.action.START_DEMO_MODE_MID_NIGHT_CLEAN_UP");
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction("com.motorola.intent.action.START_DEMO_MODE_VIDEO_CLICK_NOTIFICATION");
        // The receiver is registered whether or not the demo is enabled. It ignores every action
        // while the demo is disabled, and takes none from a sender without the app's permission.
        registerReceiver(mDemoModeReceiver, intentFilter,
                "com.motorola.demomode.permission.DEMO_MODE", null);

        // The timeout is forced, and its observer registered, only if the demo is already enabled
        // when the service is created.
        if (PreloadUtil.isDemoEnabled(mContext)) {
            Log.d(TAG, "demo mode is enabled when service is created Video(" + mPlayVideo
                    + ") or Script(" + mPlayScripts + ")");
            setDemoModeDisplayTimeOut();
            mContentResolver.registerContentObserver(Settings.System.getUriFor(
                    Settings.System.SCREEN_OFF_TIMEOUT), true, mDisplayTimeOutObserver);
        }
    }

    @Override
    public void onDestroy() {
        // The posted notification is cancelled, the receiver and observer are unregistered, and
        // pending jobs are dropped, so none of them outlive the service.
        super.onDestroy();
        if (myNM != null) {
            myNM.cancel(1);
        }

        Log.d(TAG, "onDestroy");
        if (mDemoModeReceiver != null) {
            unregisterReceiver(mDemoModeReceiver);
        }
        if (mDisplayTimeOutObserver != null) {
            mContentResolver.unregisterContentObserver(mDisplayTimeOutObserver);
        }
        // Removing the pending download and brightness jobs stops them from running after the
        // service is gone.
        mHandler.removeCallbacks(mStartDownload);
        mHandler.removeCallbacks(mAfterPreloadData);
        // Dropping the reference does not interrupt a refresh thread that is already running.
        mDemoModeRefreshThread = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A command counts only when its "intent source" extra is one of the two accepted values;
        // anything else skips the mode change and the refresh.
        boolean isvalidcommand = false;
        if (intent != null) {
            Log.d(TAG, "onStartCommand with intent " + intent.toUri(0));
            if (intent.hasExtra("intent source")) {
                String source = intent.getStringExtra("intent source");
                if ("internal source".equals(source)
                        || "external source".equals(source)) {
                    isvalidcommand = true;
                }
            }

            if (isvalidcommand) {
                // Mode 0 resets video and scripts to their resource defaults, 1 plays the video
                // only, 2 plays scripts only, and 3 plays both. A missing mode reads as -1,
                // matches no case, and keeps the current flags, but the refresh below still runs.
                switch (intent.getIntExtra("mode", -1)) {
                    case 0:
                        mPlayVideo = mContext.getResources().getBoolean(
                                R.bool.indicator_play_demo_video);
                        mPlayScripts = mContext.getResources().getBoolean(
                                R.bool.indicator_play_demo_scripts);
                        // Priority is read back from preferences, not from the resource, so a
                        // priority already saved survives a reset to defaults.
                        mPlayPriority = (Integer)getConfigure(3,
                                mContext.getResources().getInteger(R.integer.indicator_play_priority));
                        setConfigure(1, mPlayVideo);
                        setConfigure(2, mPlayScripts);
                        setConfigure(3, mPlayPriority);
                        break;
                    case 1:
                        // Modes 1 to 3 leave the priority as it is; it only matters in mode 3,
                        // where both are on.
                        mPlayVideo = true;
                        mPlayScripts = false;
                        setConfigure(1, mPlayVideo);
                        setConfigure(2, mPlayScripts);
                        break;
                    case 2:
                        mPlayVideo = false;
                        mPlayScripts = true;
                        setConfigure(1, mPlayVideo);
                        setConfigure(2, mPlayScripts);
                        break;
                    case 3:
                        mPlayVideo = true;
                        mPlayScripts = true;
                        setConfigure(1, mPlayVideo);
                        setConfigure(2, mPlayScripts);
                        break;
                }
            }
        }

        if (isvalidcommand) {
            Log.d(TAG, "onStartCommand will start demo Video(" + mPlayVideo + ") or Script("
                    + mPlayScripts + ")");
            // stop any running script before demo mode refresh
            if (BearScript.getBear() != null) {
                BearScript.stopBear();
            }
            demoModeRefresh(mContext);
        }

        // The ongoing notification is posted on every start command, including a null intent after
        // a sticky restart. Tapping it broadcasts the click action, which the receiver turns into
        // a video launch.
        myNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        notification.icon = R.drawable.ic_launcher;
        notification.flags = Notification.FLAG_NO_CLEAR;
        notification.setLatestEventInfo(getApplicationContext(),
                getString(R.string.demo_mode_app_name),
                getString(R.string.demo_mode_expandable_text), null);
        Intent intentNotify = new Intent("com.motorola.intent.action.START_DEMO_MODE_VIDEO_CLICK_NOTIFICATION");
        // Request code 0 and flags 0 reuse any existing pending intent for the same action instead
        // of creating a new one.
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, intentNotify, 0);
        notification.contentIntent = pIntent;
        myNM.notify(1, notification);

        // A start with enable_aov broadcasts the update without the extra and shows a toast. Any
        // other non-null start broadcasts it with enable_aov set to true. A null intent sends
        // nothing.
        if (isAovAvailable("com.motorola.audiomonitor")) {
            Log.d(TAG, "AOV Feature available");
            if (intent != null && intent.hasExtra("enable_aov")) {
                sendBroadcast(new Intent("com.motorola.demomode.DEMOMODE_AOV_UPDATE"));
                Toast.makeText(this, getString(R.string.touchless_on_msg), Toast.LENGTH_SHORT).show();
            } else if (intent != null) {
                Intent i = new Intent("com.motorola.demomode.DEMOMODE_AOV_UPDATE");
                i.putExtra("enable_aov", true);
                sendBroadcast(i);
            }
        } else {
            Log.d(TAG, "AOV not found on this device");
        }

        //Schedule midnight alarm
        setMidnightAlarm();

        // START_STICKY restarts the service with a null intent. That path skips the refresh and
        // only reposts the notification and the alarm.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; returning null refuses clients.
        Log.d(TAG, "onBind");
        return null;
    }

    private final BroadcastReceiver mDemoModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The enabled check comes first, so while the demo is off, every action, screen-off
            // included, is ignored.
            if (!PreloadUtil.isDemoEnabled(mContext)) {
                Log.d(TAG, "demo mode is disabled when screen is off?");
                return;
            }

            if (context == null || intent == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // On screen off, any script is stopped and a 4 s partial wake lock keeps the CPU up
            // for the restart message 2 s later. Earlier pending messages are removed so only one
            // restart is queued; a lock left in a removed message lapses by its timeout.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                if (BearScript.getBear() != null) {
                    BearScript.stopBear();
                }
                Log.d(TAG, "mDemoModeReceiver.onReceive: ACTION_SCREEN_OFF");
                Log.d(TAG, "mDemoModeReceiver. Display On->Off. turn on the screen.");

                PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                wl.acquire(4000);
                mDemoRestartHandler.removeMessages(1);
                mDemoRestartHandler
                    .sendMessageDelayed(mDemoRestartHandler.obtainMessage(1, wl), 2000);

                mAndroidDisplayOn = false;
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                Log.d(TAG, "mDemoModeReceiver.onReceive: ACTION_SCREEN_ON");

                if (mDemoRestartHandler.hasMessages(1)) {
                    mDemoRestartHandler.removeMessages(1);
                    restartDemo();
                }
                mAndroidDisplayOn = true;
            } else if (action.equals("com.motorola.demomode.play_logo_complete")) {
                Log.d(TAG, "mDemoModeReceiver.onReceive: DEMO_PLAY_LOGO_COMPLETE");
                mDemoModeRefreshThread = null;
            } else if (action.equals("com.motorola.demomode.play_all_script_complete")) {
                Log.d(TAG, "mDemoModeReceiver.onReceive: DEMO_PLAY_ALL_SCRIPT_COMPLETE");
                if (mPlayVideo) {
                    Log.d(TAG, "try loop launchLoopVideoPlay");
                    // Auto-rotate is turned on for the video and turned off again before the logo
                    // and scripts.
                    Settings.System.putInt(mContext.getContentResolver(),
                            Settings.System.ACCELEROMETER_ROTATION, 1);
                    boolean isVideoValid = launchLoopVideoPlay(DemoModeService.this);
                    if (!isVideoValid) {
                        Log.d(TAG, "video is not valid, ignore.");
                        // video file is not there, clear video state.
                        DemoApplication.getApplication().sendBroadcast(
                                new Intent("com.motorola.demomode.play_video_complete"));
                        DemoApplication.getIndicatorView().resetViews();
                    }
                } else {
                    Log.d(TAG, "try start DemoModeLauncher");
                    DemoApplication.getIndicatorView().playLogo();
                }
            } else if (action.equals("com.motorola.demomode.play_logo_cancel")) {
                Log.d(TAG, "mDemoModeReceiver.onReceive: DEMO_PLAY_LOGO_CANCEL");
                mDemoModeRefreshThread = null;
            } else if (action.equals("com.motorola.demomode.play_video_complete")) {
                Log.d(TAG, "mDemoModeReceiver.onReceive: DEMO_PLAY_VIDEO_COMPLETE");
                if (mPlayScripts) {
                    Log.d(TAG, "try start DemoModeLauncher");
                    Settings.System.putInt(mContext.getContentResolver(),
                            Settings.System.ACCELEROMETER_ROTATION, 0);
                    DemoApplication.getIndicatorView().playLogo();
                } else if (mPlayVideo) {
                    Log.d(TAG, "try loop launchLoopVideoPlay");
                    boolean isVideoValid = launchLoopVideoPlay(DemoModeService.this);
                    if (!isVideoValid) {
                        Log.d(TAG,
                                "video is not valid, will try loop launchLoopVideoPlay again after screen off");
                    }
                }
            } else if (action.equals("com.motorola.demomode.play_video_cancel")) {
                Log.d(TAG, "mDemoModeReceiver.onReceive: DEMO_PLAY_VIDEO_CANCEL");
                // A cancelled video sends the same preload-complete broadcast that precedes a
                // video launch.
                DemoModeService.this.sendBroadcast(new Intent(
                        "com.motorola.demomode.preload_data_complete"));
            } else if (action.equals("com.motorola.intent.action.START_DEMO_MODE_MID_NIGHT_CLEAN_UP")) {

                // The midnight clean-up passes forced = true, so the launcher data is cleared
                // whether or not PreloadUtil would otherwise require it.
                CleanHomeDataThread cleanHomeDataThread = new CleanHomeDataThread();
                cleanHomeDataThread.start();

                // Create alarm for next day
                setMidnightAlarm();

                // check-in demo mode data
                checkInDemoModeData();

            } else if (action.equals(Intent.ACTION_TIME_CHANGED)) {
                //Re-schedule alarm on time change
                setMidnightAlarm();
            } else if (action.equals("com.motorola.intent.action.START_DEMO_MODE_VIDEO_CLICK_NOTIFICATION")) {
                // A notification tap launches the video whatever the play flags are, and the
                // result is not checked.
                launchLoopVideoPlay(DemoModeService.this);
            }
        }
    };

    /**
     * Scans every installed application for an exact package-name match and stops at the first
     * hit; it returns false when the name is not installed.
     */
    private boolean isAovAvailable(String checkPackage) {
        boolean aovFound = false;
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);

        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(checkPackage)) {
                aovFound = true;
                break;
            }
        }

        return aovFound;
    }

    /**
     * Compares the top activity of the most recent task against the class name by exact string
     * equality. It returns false when the manager or the task list is unavailable.
     */
    private boolean isApplicationInForeground(Context context, String className) {
        boolean result = false;
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        if (am == null) {
            return result;
        }

        List<ActivityManager.RunningTaskInfo> activityList = am.getRunningTasks(1);
        if (activityList != null && !activityList.isEmpty()) {
            String topActivityClassName = activityList.get(0).topActivity.getClassName();
            Log.d(TAG, "topActivityClassName:" + topActivityClassName);
            if (topActivityClassName.equals(className)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns true only when the settings report a video as available and its preferred path is
     * non-null. In that case, preload-complete is broadcast and the player activity is started
     * with the path in the fileRes extra.
     */
    private boolean launchLoopVideoPlay(Context context) {
        // checking if video is available and able to be played;
        // if not, the indicator keeps its current state.

        boolean isRightVideo = false;
        if (!mSettings.isVideoAvailable(context)) {
            Log.d(TAG, "launchLoopVideoPlay(), no videoPath="
                    + mSettings.getPreferredVideoPath(context));
        } else {
            String videoPath = mSettings.getPreferredVideoPath(context);
            Log.d(TAG, "launchLoopVideoPlay(), videoPath=" + videoPath);
            if (videoPath != null) {
                sendBroadcast(new Intent("com.motorola.demomode.preload_data_complete"));
                // start process to play the video.
                Intent intent = new Intent(this, VideoPlayer.class);
                intent.putExtra("fileRes", videoPath);
                // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a
                // non-activity context such as this service.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                isRightVideo = true;
            }
        }
        return isRightVideo;
    }

    private void revertDefaultWallpaper() {
        WallpaperManager mWallpaperManager = (WallpaperManager)
                getSystemService(Context.WALLPAPER_SERVICE);
        try {
            // clear() sets the system's default wallpaper back; an IOException is only logged, and
            // the refresh carries on.
            mWallpaperManager.clear();
        } catch (IOException ex) {
            Log.w(TAG, "Unable reset to default wallpaper!", ex);
        }
    }

    /**
     * Starts a new refresh thread unless a named movie activity is on top, a refresh is already
     * running, or a script is playing. It returns true only when a thread was started, and false
     * at once while the demo is disabled.
     */
    private boolean demoModeRefresh(Context context) {
        boolean isDemoModeRefreshed = false;

        if (!PreloadUtil.isDemoEnabled(mContext)) {
            Log.d(TAG, "demo mode is disabled when it tries to start");
            return isDemoModeRefreshed;
        }

        // count time usage for demo mode
        logUserSessionData();

        Log.d(TAG, "demoModeRefresh() start.");
        if (isApplicationInForeground(context, "com.android.gallery3d.app.MovieActivity")) {
            Log.d(TAG, "demoModeRefresh(), video player is playing, neen't refresh now.");
        } else if (mDemoModeRefreshThread != null) {
            Log.d(TAG, "demoModeRefresh(), preloading data, neen't refresh now.");
        } else if (BearScript.getBear() != null) {
            Log.d(TAG, "demoModeRefresh(), script is playing, neen't refresh now.");
        } else {
            // Reset the indicator to IDLE, make a break for any operations.
            DemoApplication.getIndicatorView().resetViews();
            mDemoModeRefreshThread = new DemoModeRefreshThread();
            mDemoModeRefreshThread.start();
            MonitorInput.monitorInput();
            isDemoModeRefreshed = true;
        }
        return isDemoModeRefreshed;
    }

    /**
     * Logs a session from the stored StartSessionTime (0 when it was never stored) to now. This
     * runs on its own thread, off the caller's.
     */
    private void logUserSessionData() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                long start_session = mSharedPrefs.getLong("StartSessionTime", 0);
                long end_session = System.currentTimeMillis();
                DemoModeCheckin.logUserSessionDemoMode(start_session, end_session, mContext);
            }
        });
        t.start();
    }

    /**
     * Wipes contacts, groups, call logs, calendar and SMS in that order, then starts media
     * clean-up and video download set-up. Because all of it sits in one try block, an exception
     * from any step skips the steps after it.
     */
    private void restoreApplications() {
        try {
            ContactsUtil.deleteRawContacts(DemoModeService.this, null);
            ContactsUtil.deleteGroup(DemoModeService.this, null);

            PreloadUtil.eraseCallLogs(DemoModeService.this);
            PreloadUtil.eraseCalendar(DemoModeService.this);

            // The write-SMS app op must be allowed before eraseSms can delete the messages.
            requestWriteSmsPermission();
            PreloadUtil.eraseSms(DemoModeService.this);

            CleanDCIMDownloadThread cleanDCIMDownloadThread = new CleanDCIMDownloadThread();
            cleanDCIMDownloadThread.start();

            VideoDownloadUtil.initVideoDownload(DemoModeService.this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the app op to allowed for this package's own uid. When the package lookup fails, it
     * only logs, and the SMS erase runs without the op.
     */
    private void requestWriteSmsPermission() {
        PackageManager packageManager = mContext.getPackageManager();
        try {
            String packageName = mContext.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

            // WRITE_SMS permission is needed for deleting all SMS(s).
            AppOpsManager manager = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
            manager.setMode(AppOpsManager.OP_WRITE_SMS, packageInfo.applicationInfo.uid,
                    packageName, AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package name not found exception while setting WRITE_SMS mode");
        }
    }

    /**
     * Acts only when the browser package is installed. A false return means the clear request was
     * not accepted; that is logged, and the observer only logs the outcome.
     */
    private void clearChromeUserData(boolean forced) {
        try {
            if (PreloadUtil.isPackageExists("com.android.chrome", mContext)) {
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                // NOTE: observer not currently used
                if (am.clearApplicationUserData("com.android.chrome",
                        new IPackageDataObserver.Stub() {
                    public void onRemoveCompleted(String packageName, boolean succeeded) {
                        Log.d(TAG, packageName + ": onRemoveCompleted(). succeeded = "
                                + succeeded);
                    }
                }) == false) {
                    Log.e(TAG, "Could not clear application user data for package: "
                            + "com.android.chrome");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When PreloadUtil requires a launcher clean (forced from the midnight alarm, unforced from a
     * refresh), the default launcher's data is cleared and favorites are backed up 15 s later.
     * Otherwise, favorites are updated in place, and preload-complete is sent 2 s later if
     * anything changed.
     */
    private void clearHomeUserData(boolean forced) {
        try {
            if (PreloadUtil.isHomeAppCleanRequired(mContext, forced)) {
                String packageName = PreloadUtil.defaultLauncher(mContext);
                boolean clearResult = false;

                // A null or empty launcher name leaves clearResult false, so the error is logged,
                // but the favorites backup is still scheduled.
                if (!(packageName == null || packageName.isEmpty())) {
                    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

                    // NOTE: observer not currently used
                    clearResult = am.clearApplicationUserData(packageName,
                            new IPackageDataObserver.Stub() {
                        public void onRemoveCompleted(String packageName, boolean succeeded) {
                            Log.d(TAG, packageName + ": onRemoveCompleted(). succeeded = "
                                    + succeeded);
                        }
                    });
                }

                if (clearResult == false) {
                    Log.e(TAG, "Could not clear application user data for package: "
                            + packageName);
                }

                mHandler.postDelayed(mFavoriteData, 15000L);
            } else {
                // User is already having favorite shortcuts. Just update data
                boolean isUpdated = PreloadUtil.updateHomeFavoritesData(mContext);

                // Update the dialog progress bar, if shortcuts are updated dynamically
                if (isUpdated) {
                    mHandler.postDelayed(mDialogUpdate, 2000L);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearEmailUserData() {
        String emailapplication = null;

        // The first email package is cleared when it is installed; otherwise the second one is
        // cleared, whether or not it exists, and a failure is only logged.
        if (PreloadUtil.isPackageExists("com.motorola.motoemail", mContext)) {
            emailapplication = "com.motorola.motoemail";
        } else {
            emailapplication = "com.android.email";
        }

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // NOTE: observer not currently used
        boolean clearResult = am.clearApplicationUserData(emailapplication,
                new IPackageDataObserver.Stub() {
            public void onRemoveCompleted(String packageName, boolean succeeded) {
                Log.d(TAG, packageName + ": onRemoveCompleted(). succeeded = "
                        + succeeded);
            }
        });

        if (clearResult == false) {
            Log.e(TAG, "Could not clear application user data for package: "
                    + emailapplication);
        }
    }

    /**
     * Writes the resource's inactive time into the system screen-off timeout. The onCreate
     * observer later restores this value if something changes it.
     */
    private void setDemoModeDisplayTimeOut() {
        int inactivityTimeout = mContext.getResources().getInteger(
                R.integer.def_demo_mode_inactive_time);

        Log.d(TAG, "setDemoModeDisplayTimeOut(). inactivityTimeout=" + inactivityTimeout);

        // Set new settings.
        try {
            Settings.System.putInt(mContentResolver, Settings.System.SCREEN_OFF_TIMEOUT,
                    inactivityTimeout);
        } catch (NumberFormatException e) {
            Log.d(TAG, "setDemoModeDisplayTimeOut(). "
                    + "could not persist screen timeout setting", e);
        }
    }

    /**
     * Sets manual mode when the boolean resource read here is true, then writes the demo
     * brightness. It runs on the main thread through mAfterPreloadData.
     */
    private void setDemoModeBrightness() {
        // update to manual mode
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        int brightness = mContext.getResources().getInteger(R.integer.def_demo_mode_brightness);
        if (mContext.getResources().getBoolean(17891353)) {
            Log.d(TAG, "setDemoModeBrightness(). set mode to SCREEN_BRIGHTNESS_MODE_MANUAL");
            // In automatic mode, the stored SCREEN_BRIGHTNESS value is not what the display
            // follows, so manual mode is set first.
            Settings.System.putInt(mContentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }
        try {
            Settings.System.putInt(mContentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "setDemoModeBrightness(). brightness=" + brightness);
    }

    private void setDemoModeVolume() {
        // The same index is applied to ring, music, alarm and notification streams; every other
        // stream type in the loop is left alone.
        int volume = mContext.getResources().getInteger(R.integer.def_demo_mode_volume_index);

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        Log.d(TAG, "setDemoModeVolume(). ");
        int streamType;
        for (streamType = 0; streamType < AudioSystem.getNumStreamTypes(); streamType++) {
            switch (streamType) {
            case AudioManager.STREAM_RING:
            case AudioManager.STREAM_MUSIC:
            case AudioManager.STREAM_ALARM:
            case AudioManager.STREAM_NOTIFICATION:
                try {
                    // Flags 0 change the volume without showing UI or playing a sound. Each stream
                    // has its own try, so one failure does not stop the rest.
                    audioManager.setStreamVolume(streamType, volume, 0);
                } catch (Exception e) {
                    Log.d(TAG, "setStreamVolume exeception : " + e);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Replaces the current video with the backup download. It acts only when the backup exists and
     * is non-empty, deletes the current file first, and returns the rename result, which is false
     * when nothing was renamed.
     */
    protected static boolean renameNewVideo() {
        boolean renameNewVideoResult = false;

        Log.d(TAG, "renameNewVideo() start.");

        File sdDownloadBackupVideoFile = new File(sDownloadBackupPath);
        try {
            if (sdDownloadBackupVideoFile.exists() && sdDownloadBackupVideoFile.length() > 0) {
                if (sDownloadVideoFile.exists()) {
                    sDownloadVideoFile.delete();
                }

                renameNewVideoResult = sdDownloadBackupVideoFile.renameTo(sDownloadVideoFile);

                Log.d(TAG, "renameNewVideo(). New SD backup video file exist, rename it. result = "
                        + renameNewVideoResult);
            }
        } catch (Exception e) {
            Log.d(TAG, "renameNewVideo exeception : " + e);
        }

        return renameNewVideoResult;
    }

    /**
     * A download is inserted into the Downloads provider, with this package's common receiver
     * named for the completion notice. When a video already exists, the new one goes to the backup
     * path, after any stale backup is removed, so the current file is not overwritten;
     * renameNewVideo later swaps it in.
     */
    private void downloadVideo() {
        if (mDownloadURI == null || mDownloadURI.length() == 0) {
            Log.d(TAG, "downloadVideo(), mDownloadURI is null.");
            return;
        }

        String filePath;
        if (sDownloadVideoFile.exists()) {
            Log.d(TAG, "downloadVideo(), sDownloadVideoFile exists.");

            // check for the old backup file, and clean it up if it is there
            removeDownloadBackupFile();

            filePath = sDownloadBackupPath;
        } else {
            // The final path is used only when the target directory exists or can be made;
            // otherwise this round's download is skipped.
            if (!createDownloadDirectory()) {
                return;
            }

            filePath = sDownloadVideoPath;
        }

        String destinationUri = "file://" + filePath;

        ContentValues values = new ContentValues();
        values.put(Downloads.Impl.COLUMN_URI, mDownloadURI);
        values.put(Downloads.Impl.COLUMN_NOTIFICATION_PACKAGE,
                getPackageName());
        values.put(Downloads.Impl.COLUMN_NOTIFICATION_CLASS,
                DemoModeCommonReceiver.class.getName());
        values.put(Downloads.Impl.COLUMN_VISIBILITY,
                Downloads.Impl.VISIBILITY_VISIBLE);
        values.put(Downloads.Impl.COLUMN_DESTINATION,
                Downloads.Impl.DESTINATION_FILE_URI);
        values.put(Downloads.Impl.COLUMN_FILE_NAME_HINT, destinationUri);
        values.put(Downloads.Impl.COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI, true);

        try {
            // The insert queues the download; failures are only logged, and the next scheduled run
            // tries again.
            getContentResolver().insert(Downloads.Impl.CONTENT_URI, values);
        } catch (Exception e) {
            Log.d(TAG, "downloadVideo exeception : " + e);
        }
    }

    /**
     * Derives the directory by cutting the file name's length from the end of the path, which
     * assumes the path ends with that name. For "/a/b/demo.mp4" (13 chars) minus "demo.mp4" (8),
     * the result is "/a/b/".
     */
    private boolean createDownloadDirectory() {
        boolean result = false;

        String fileName = sDownloadVideoFile.getName();
        String dirPath = sDownloadVideoPath.substring(0, sDownloadVideoPath.length()
                - fileName.length());

        File filePath = new File(dirPath);
        if (!filePath.exists()) {
            Log.d(TAG, "createDownloadDirectory(), filePath " + filePath
                    + " not found, try to create it.");
            // The mkdirs return value is not used; the existence check that follows decides the
            // result.
            filePath.mkdirs();

            if (!filePath.exists()) {
                Log.d(TAG, "createDownloadDirectory(), filePath " + filePath
                        + " is unavailable, stop download this time.");
                return result;
            }
        }

        result = true;
        return result;
    }

    private void removeDownloadBackupFile() {
        File sdDownloadBackupVideoFile = new File(sDownloadBackupPath);
        // Only an existing backup is deleted, and the delete result goes to the log.
        if (sdDownloadBackupVideoFile.exists()) {
            Log.d(TAG, "removeDownloadBackupFile(), delete the old backup file. delete result = "
                    + sdDownloadBackupVideoFile.delete());
        }
    }

    // This method is used to adjust the wake timeout when the demo mode is active.
    private void onDisplayTimeOutSettingsChanged() {

        // A missing setting reads as 0, which differs from any nonzero required value and so is
        // overwritten with the demo value.
        int currentTimeOut = Settings.System.getInt(mContentResolver,
                Settings.System.SCREEN_OFF_TIMEOUT, 0);

        int requiredTimeOut = mContext.getResources().getInteger(R.integer.def_demo_mode_inactive_time);

        // Example: if the timeout is changed to 30000 while the resource holds a different value,
        // it is written back. That write fires the observer again, but then the values match and
        // nothing is written.
        if (currentTimeOut != requiredTimeOut) {
            Log.d(TAG, "onDisplayTimeOutSettingsChanged(). inactivityTimeout=" + requiredTimeOut);
            // Adjust to required timeout.
            try {
                Settings.System.putInt(mContentResolver, Settings.System.SCREEN_OFF_TIMEOUT, requiredTimeOut);
            } catch (NumberFormatException e) {
                Log.d(TAG, "onDisplayTimeOutSettingsChanged(). "
                        + "could not persist screen timeout setting", e);
            }
        }
    }

    private void launchLoadingPage() {
            // Opens the loading screen from the refresh thread. Any start failure is logged, so
            // the restore continues without it.
            Intent intent = new Intent(mContext, DemoModeLoadingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                mContext.startActivity(intent);
            } catch (Exception e) {
                Log.d(TAG, "startActivity exception: " + e);
            }
    }

    /**
     * Type 1 reads PlayVideo, 2 reads PlayScript and 3 reads PlayPriority, with value as the
     * fallback; other types return value unchanged. Callers must pass a Boolean for types 1 and 2
     * and an Integer for type 3, or the cast throws ClassCastException.
     */
    Object getConfigure(int type, Object value) {
        Object newValue = value;
        switch (type) {
            case 1:
                newValue = mSharedPrefs.getBoolean("PlayVideo", (Boolean)value);
                break;
            case 2:
                newValue = mSharedPrefs.getBoolean("PlayScript", (Boolean)value);
                break;
            case 3:
                newValue = mSharedPrefs.getInt("PlayPriority", (Integer)value);
                break;
            default:
                break;
        }
        return newValue;
    }

    /**
     * Same type codes as getConfigure. An unknown type writes nothing but is still logged.
     */
    void setConfigure(int type, Object value) {
        // apply() queues the write asynchronously, so a getConfigure call right after it still
        // sees the new value through the same preferences object.
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        switch (type) {
            case 1:
                editor.putBoolean("PlayVideo", (Boolean)value);
                editor.apply();
                break;
            case 2:
                editor.putBoolean("PlayScript", (Boolean)value);
                editor.apply();
                break;
            case 3:
                editor.putInt("PlayPriority", (Integer)value);
                editor.apply();
                break;
        }
        Log.d(TAG, "setConfigure: " + type + " " + value);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Configuration changes are only logged; nothing is recomputed.
        Log.d(TAG, "onConfigurationChanged: " + newConfig);
    }

    /**
     * Runs the launcher clean-up with forced = true; the midnight alarm starts it.
     */
    public class CleanHomeDataThread extends Thread {
        public void run() {
            clearHomeUserData(true);
        }
    }

    /**
     * Runs the launcher clean-up unforced, as part of each refresh.
     */
    private class CleanHomeUserDataThread extends Thread {
        public void run() {
            clearHomeUserData(false);
        }
    }

    /**
     * Runs the browser clean-up off the refresh thread, so the refresh does not wait for it.
     */
    private class CleanChromeUserDataThread extends Thread {
        public void run() {
            clearChromeUserData(false);
        }
    }

    private class CleanDCIMDownloadThread extends Thread {
        /**
         * Empties the public Downloads directory, deletes every external image row from the media
         * store, and deletes video rows outside the demo folder named in the clause. While the
         * downloading flag is set, rows under the public Movies directory are kept as well.
         */
        public void run() {
            // clean up the public Downloads directory
            PreloadUtil.cleanUpDirectory(new File(Environment
                    .getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()));
            getContentResolver().delete(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null);

            SharedPreferences downloadSharedPrefs = getSharedPreferences(
                    "DemoModeSharedPref",
                    Context.MODE_PRIVATE);
            // The flag key is read exactly as spelled, so a writer must use the same spelling for
            // it to take effect.
            boolean isVideoDownloading = downloadSharedPrefs.getBoolean(
                    "is_video_downloadeding", false);
            String where;
            if (isVideoDownloading) {
                where = MediaStore.Video.Media.DATA + " NOT LIKE '"
                        + Environment.getExternalStorageDirectory()
                        + "/MotoDemo/%'" + " AND " + MediaStore.Video.Media.DATA
                        + " NOT LIKE '"
                        + Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                        + "/%'";
            } else {
                where = MediaStore.Video.Media.DATA + " NOT LIKE '"
                        + Environment.getExternalStorageDirectory()
                        + "/MotoDemo/%'";
            }
            getContentResolver().delete(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, null);

            // The image copy starts only after the image rows are deleted, so the preloaded images
            // it adds are not caught by that delete.
            LoadImagesThread loadImagesThread = new LoadImagesThread();
            loadImagesThread.start();
        }
    }

    private class LoadImagesThread extends Thread {
        public void run() {
            PreloadUtil.copyPreloadedImages(mContext);
        }
    }

    private class DemoModeRefreshThread extends Thread {
        /**
         * Sets the volume, opens the loading screen, starts the launcher and browser clean-ups on
         * their own threads, clears email data and wallpaper, restores applications, and then
         * loads sample data if the resource allows. Only after all that does it choose what to
         * play.
         */
        public void run() {
            setDemoModeVolume();
            launchLoadingPage();
            CleanHomeUserDataThread cleanHomeUserDataThread = new CleanHomeUserDataThread();
            cleanHomeUserDataThread.start();
            CleanChromeUserDataThread cleanChromeUserDataThread = new CleanChromeUserDataThread();
            cleanChromeUserDataThread.start();
            clearEmailUserData();
            revertDefaultWallpaper();
            restoreApplications();
            if (mContext.getResources().getBoolean(R.bool.preload_sample_data)) {
                PreloadData.loadData(getApplicationContext());
            }

            Log.d(TAG, "Done restoring applications, lets play the video, mPlayVideo "+ mPlayVideo);
            // Brightness is handed to the main thread, since mHandler was created there in
            // onCreate.
            mHandler.post(mAfterPreloadData);
            // Example: with video and scripts both on, priority 1 plays the video first, while
            // priority 2 fails this test and goes to the logo branch. With scripts off, the video
            // plays whatever the priority is.
            if (mPlayVideo && (!mPlayScripts || mPlayPriority == 1)) {
                Log.d(TAG, "try start launchLoopVideoPlay");
                if(BearScript.getBear() != null){
                    BearScript.stopBear();
                }
                Settings.System.putInt(mContext.getContentResolver(),
                       Settings.System.ACCELEROMETER_ROTATION, 1);
                boolean isVideoValid = launchLoopVideoPlay(DemoModeService.this);
                if (!isVideoValid) {
                    if(mPlayScripts){
                        Log.d(TAG, "try start script when video fail");
                        Settings.System.putInt(mContext.getContentResolver(),
                                Settings.System.ACCELEROMETER_ROTATION, 0);
                        DemoApplication.getIndicatorView().playLogo();
                    } else {
                        Log.d(TAG, "video fail and no script ");
                        // Clearing the flag here lets the next refresh start, because no
                        // logo-complete or cancel broadcast will come to clear it.
                        mDemoModeRefreshThread = null;
                    }
                } else {
                    // Once the video has started, the busy flag is cleared, and the player's
                    // completion broadcast drives what happens next.
                    mDemoModeRefreshThread = null;
                }
            } else if (mPlayScripts){
                Log.d(TAG, "try start DemoModeLauncher");
                Settings.System.putInt(mContext.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0);
                // In the logo branch the flag stays set until the logo-complete or logo-cancel
                // broadcast clears it.
                DemoApplication.getIndicatorView().playLogo();
            } else {
                mDemoModeRefreshThread = null;
                Log.d(TAG, "clear DemoModeRefreshThread");
            }
        }
    }

}
