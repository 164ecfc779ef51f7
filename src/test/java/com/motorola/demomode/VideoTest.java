/*
 * Robolectric tests follow the demo video from start to replacement. DemoModeService starts
 * VideoPlayer with a file path, and the player loops that file until a touch or the
 * server-download broadcast closes it. A notification can start the player again. DemoModeSettings
 * picks the preferred path from the downloaded, external and language-specific files, and
 * DemoModeLoadingActivity shows a message for each preload and download state. VideoDownloadUtil
 * asks a local HTTP server for a video, and the test itself completes the shadow DownloadManager
 * request. Every test shares the "DemoModeSharedPref" preferences and the MotoDemo folder on
 * shadow external storage, both reset or created in setUp.
 */
package com.motorola.demomode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import videoserver.VideoServer;

/** The demo video, the loading screen and new videos from the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneWallpaper.class)
public class VideoTest {
    private Application mApp;
    /**
     * Preferences file that the code under test reads and writes; the tests seed and check keys
     * such as StartSessionTime, downloaded_video_path and is_video_downloadeding here.
     */
    private SharedPreferences mPrefs;
    /**
     * Folder on shadow external storage where tests drop the Moto_Demo files the app looks for.
     */
    private File mMotoDemo;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = mApp.getSharedPreferences("DemoModeSharedPref", Context.MODE_PRIVATE);
        // a new process: DemoModeSettings reads the video paths again
        ReflectionHelpers.setStaticField(DemoModeSettings.class, "sSingleton", null);
        // Marks shadow external storage as mounted before any path under it is built or written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mMotoDemo = new File(Environment.getExternalStorageDirectory(), "MotoDemo");
        mMotoDemo.mkdirs();
        Host.await(() -> BearScript.getBear() == null);
    }

    /**
     * Writes the file's own name as its content, so every test file is non-empty; for example,
     * Moto_Demo.3gp holds those 13 bytes. Parent folders are created first, and the same File is
     * returned for chaining.
     */
    private static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), file.getName().getBytes());
        return file;
    }

    /**
     * Called afresh each time, it returns whatever instance DemoModeSettings.getInstance gives
     * after setUp cleared sSingleton.
     */
    private DemoModeSettings settings() {
        return DemoModeSettings.getInstance(mApp.getContentResolver(), mApp);
    }

    private boolean sent(String action) {
        // Scans every broadcast the app has sent so far rather than only the latest, so order and
        // repeats do not matter.
        return shadowOf(mApp).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    private VideoView open(Intent intent, ActivityController<VideoPlayer> controller) {
        // setup() drives the activity through create, start and resume, so its layout exists
        // before the video view is looked up.
        controller.setup();
        return (VideoView) controller.get().findViewById(R.id.myvideoview);
    }

    @Test
    public void demoVideoLoopsUntilTouchOrNewVideoAndNotificationPlaysItAgain() throws Exception {
        // Demo mode is switched on in its own preferences file before the service starts.
        mApp.getSharedPreferences("DemoModeSharedPrefEnabled", 0).edit()
                .putBoolean("DemoMode_enabled", true).commit();
        File video = write(new File(mMotoDemo, "Moto_Demo.3gp"));
        Robolectric.buildService(DemoModeService.class, new Intent()
                .putExtra("intent source", "external source").putExtra("mode", 1)).create().startCommand(0, 1);
        Intent play = null;
        // Polls up to 500 times with 20 ms pauses, at most about 10 seconds. Idling the main
        // looper between empty polls lets posted work run, and started activities other than
        // VideoPlayer are skipped. If none turns up, play stays null and the next assertion fails.
        for (int i = 0; i < 500 && play == null; i++) {
            Intent started = shadowOf(mApp).getNextStartedActivity();
            if (started == null) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            } else if (started.getComponent().getClassName().equals(VideoPlayer.class.getName())) {
                play = started;
            }
        }
        // The only demo file present, Moto_Demo.3gp, is what the service hands over in the
        // "fileRes" extra.
        assertEquals(video.getPath(), play.getStringExtra("fileRes"));

        ActivityController<VideoPlayer> first = Robolectric.buildActivity(VideoPlayer.class, play);
        VideoView view = open(play, first);
        ShadowLooper.idleMainLooper();
        assertEquals(video.getPath(), shadowOf(view).getVideoPath());
        MediaPlayer player = new MediaPlayer();
        // Feeding a fresh MediaPlayer to the prepared listener shows the player turns looping on
        // itself.
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isLooping());
        // the demo asks the player on top for another file
        String other = new File(mMotoDemo, "Moto_Demo.mp4").getPath();
        // newIntent reaches the running player, which switches its path in place. The file need
        // not exist, since only the path is checked.
        first.newIntent(new Intent(play).putExtra("fileRes", other));
        assertEquals(other, shadowOf(view).getVideoPath());
        // Taken before the touch, so a session stamp written on touch must be at or after it.
        long before = System.currentTimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(first.get().isFinishing());
        assertTrue(mPrefs.getLong("StartSessionTime", 0) >= before);

        // A second player built from the same intent; this time it is closed by broadcast instead
        // of by touch.
        ActivityController<VideoPlayer> second = Robolectric.buildActivity(VideoPlayer.class, play);
        open(play, second);
        // a new session has not started yet
        assertEquals(0, mPrefs.getLong("StartSessionTime", 0));
        // The download-complete broadcast closes the open player and stamps a new session just as
        // a touch does.
        mApp.sendBroadcast(new Intent("com.motorola.demomode.video_download_from_server_complete"));
        ShadowLooper.idleMainLooper();
        assertTrue(second.get().isFinishing());
        assertTrue(mPrefs.getLong("StartSessionTime", 0) >= before);

        // Clearing queued starts makes the next started activity the one the notification's intent
        // launches.
        shadowOf(mApp).clearNextStartedActivities();
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is the one whose content intent must lead back to VideoPlayer.
        shadowOf(nm).getNotification(1).contentIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(VideoPlayer.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        // started with no file, the player closes before it sets anything up
        long stamp = mPrefs.getLong("StartSessionTime", 0);
        assertTrue(Robolectric.buildActivity(VideoPlayer.class, new Intent()).create().get().isFinishing());
        // An unchanged stamp shows the early finish skipped the session bookkeeping.
        assertEquals(stamp, mPrefs.getLong("StartSessionTime", 0));
    }

    @Test
    public void preferredVideoFollowsItsOrderAndSwapsTheExtension() throws Exception {
        // With no downloaded or external file, there is no path at all.
        assertNull(settings().getPreferredVideoPath(mApp));
        File downloaded = write(new File(mApp.getFilesDir(), "downloaded.mp4"));
        mPrefs.edit().putString("downloaded_video_path", downloaded.getPath()).commit();
        // Each step adds a file that must outrank the one before: first the downloaded path from
        // prefs, then Moto_Demo.mp4 in MotoDemo, then Moto_Demo_<language>.3gp, for example
        // Moto_Demo_en.3gp under an English default locale.
        assertEquals(downloaded.getPath(), settings().getPreferredVideoPath(mApp));
        File external = write(new File(mMotoDemo, "Moto_Demo.mp4"));
        assertEquals(external.getPath(), settings().getPreferredVideoPath(mApp));
        File regional = write(new File(mMotoDemo, "Moto_Demo_" + Locale.getDefault().getLanguage() + ".3gp"));
        assertEquals(regional.getPath(), settings().getPreferredVideoPath(mApp));
        assertTrue(settings().isVideoAvailable(mApp));
    }

    private TextView loadingText(Activity activity) {
        return (TextView) activity.findViewById(R.id.LoadingWarningText);
    }

    @Test
    public void loadingScreenTellsTheStateAndClosesWhenPreloadCompletes() throws Exception {
        Activity loading = Robolectric.buildActivity(DemoModeLoadingActivity.class).setup().get();
        // With no video and no download flag, the screen says content is not available.
        assertEquals(mApp.getString(R.string.content_not_available), loadingText(loading).getText().toString());
        mPrefs.edit().putBoolean("is_video_downloadeding", true).commit();
        // With the downloading flag set, DOWNLOAD_STARTED=true only changes the text and keeps the
        // screen open.
        mApp.sendBroadcast(new Intent("com.motorola.demomode.preload_data_complete")
                .putExtra("DOWNLOAD_STARTED", true));
        ShadowLooper.idleMainLooper();
        assertEquals(mApp.getString(R.string.download_in_progress), loadingText(loading).getText().toString());
        assertFalse(loading.isFinishing());
        // The same broadcast without that extra closes the screen.
        mApp.sendBroadcast(new Intent("com.motorola.demomode.preload_data_complete"));
        ShadowLooper.idleMainLooper();
        assertTrue(loading.isFinishing());

        mPrefs.edit().putBoolean("is_video_downloadeding", false).commit();
        // The flag is cleared and a local video exists, so the screen shows preload in progress
        // and a touch on the dataloader view closes it.
        write(new File(mMotoDemo, "Moto_Demo.3gp"));
        Activity touched = Robolectric.buildActivity(DemoModeLoadingActivity.class).setup().get();
        assertEquals(mApp.getString(R.string.preload_in_progress), loadingText(touched).getText().toString());
        touched.findViewById(R.id.dataloader).dispatchTouchEvent(MotionEvent.obtain(
                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(touched.isFinishing());
    }

    /** The host's download manager fetches the file into Movies and reports it done. */
    private void finishDownload(ShadowDownloadManager downloads, long id) throws Exception {
        DownloadManager.Request request = downloads.getRequest(id);
        // The destination is the Movies path the app put on the request.
        File movies = new File(shadowOf(request).getDestination().getPath());
        // Fetches from the very URL the app enqueued, so the file really comes from the test
        // server, overwriting any earlier one.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, movies.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The status is set before the completion intent goes out, so it is already successful
        // when the app handles it.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Host.deliver(mApp, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Test
    public void newDemoVideoIsDownloadedCopiedAndReplacesTheOldOne() throws Exception {
        // The server's root folder; the fresh file sits there, and the old one is registered as
        // the current downloaded video.
        File served = new File(mApp.getCacheDir(), "served");
        File fresh = write(new File(served, "demo_2027.mp4"));
        File old = write(new File(mApp.getFilesDir(), "demo_2026.mp4"));
        mPrefs.edit().putString("downloaded_video_path", old.getPath()).commit();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE));
        // Serves files under /videos/ on the same port the app's URL uses. It is stopped in
        // finally so later tests can bind that port again.
        HttpServer server = VideoServer.start(served, 8642);
        try {
            VideoDownloadUtil.initVideoDownload(mApp);
            // the app stores the download's id just after enqueueing it
            Host.await(() -> downloads.getRequestCount() == 1 && mPrefs.getLong("last_downloaded", -1) != -1);
            long id = mPrefs.getLong("last_downloaded", -1);
            DownloadManager.Request request = downloads.getRequest(id);
            // The request names the served file under /videos/ on the local server.
            assertEquals("http://localhost:8642/videos/demo_2027.mp4", shadowOf(request).getUri().toString());
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                    "demo_2027.mp4").getPath(), shadowOf(request).getDestination().getPath());
            // While the download is pending, the app announces preload completion and sets the
            // downloading flag.
            Host.await(() -> sent("com.motorola.demomode.preload_data_complete"));
            assertTrue(mPrefs.getBoolean("is_video_downloadeding", false));

            // After completion, the copy lands in the files folder and becomes the current path.
            // The old video and the Movies file are deleted, the flag clears, and the completion
            // broadcast goes out.
            finishDownload(downloads, id);
            File copy = new File(mApp.getFilesDir(), "demo_2027.mp4");
            Host.await(() -> copy.getPath().equals(mPrefs.getString("downloaded_video_path", "")));
            assertTrue(copy.exists());
            assertFalse(old.exists());
            assertFalse(new File(shadowOf(request).getDestination().getPath()).exists());
            assertFalse(mPrefs.getBoolean("is_video_downloadeding", true));
            Host.await(() -> sent("com.motorola.demomode.video_download_from_server_complete"));

            // the next day the server still offers the same video: the copy stays
            mPrefs.edit().putLong("last_video_download_time", 0).commit();
            VideoDownloadUtil.initVideoDownload(mApp);
            // A new id in last_downloaded shows a second request was enqueued rather than the
            // first being reused.
            Host.await(() -> downloads.getRequestCount() == 2 && mPrefs.getLong("last_downloaded", -1) != id);
            long secondStamp = mPrefs.getLong("last_video_download_time", 0);
            finishDownload(downloads, mPrefs.getLong("last_downloaded", -1));
            // A changed download time marks the second completion as handled.
            Host.await(() -> mPrefs.getLong("last_video_download_time", 0) != secondStamp);
            assertTrue(copy.exists());

            // a copy that fails is no new video: the current one and the download stay
            File movie = write(new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES), "demo_2028.mp4"));
            // A folder at the target name makes the copy into internal storage fail.
            new File(mApp.getFilesDir(), "demo_2028.mp4").mkdirs();
            VideoDownloadUtil.copyVideoToInternalUpdate(mApp, "demo_2028.mp4");
            assertEquals(copy.getPath(), mPrefs.getString("downloaded_video_path", ""));
            assertTrue(copy.exists() && movie.exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadAsksOnceADayAndTakesOnlyVideos() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8642), 0);
        // Every request is counted and redirected to a .txt file, which the app must refuse to
        // enqueue.
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.getResponseHeaders().set("Location", "http://localhost:8642/videos/notes.txt");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        try {
            // The counter is already 1 on return, so startDownload contacts the server before it
            // returns, yet it queues nothing for a non-video.
            VideoDownloadUtil.startDownload(mApp);
            assertEquals(1, asked.get());
            assertEquals(0, shadowOf((DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE))
                    .getRequestCount());
            // One hour ago (3,600,000 ms) is within a day, so initVideoDownload must not ask
            // again. The 300 ms sleep gives any background attempt time to show in the counter.
            mPrefs.edit().putLong("last_video_download_time", System.currentTimeMillis() - 3600000).commit();
            VideoDownloadUtil.initVideoDownload(mApp);
            Thread.sleep(300);
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadUrlCarriesTheDeviceDetails() {
        ShadowBuild.setModel("Moto G");
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setProduct("hawao");
        ShadowSystemProperties.override("ro.carrier", "retus");
        Locale keep = Locale.getDefault();
        Locale.setDefault(Locale.UK);
        try {
            // The space in the model is encoded as %20, the locale appears as language_country
            // (en_GB), and file is only the name from the given path.
            assertEquals("http://localhost:8642/demovideo?model=Moto%20G&version=15&locale=en_GB"
                    + "&product=hawao&carrier=retus&file=demo_2026.mp4",
                    VideoDownloadUtil.prepareVideoDownloadURL(mApp, "/data/files/demo_2026.mp4"));
        } finally {
            // Restores the JVM default locale so later tests are not affected.
            Locale.setDefault(keep);
        }
        ShadowSystemProperties.override("ro.carrier", "unknown");
        // A carrier property of "unknown" comes out as an empty carrier parameter.
        assertTrue(VideoDownloadUtil.prepareVideoDownloadURL(mApp, "").contains("&carrier=&file="));
    }
}
