/*
 * Plays the logo, the setup script and the listed scripts on the overlay, and checks how scripts
 * are chosen, how their signatures are checked and how input events are parsed. setUp resets the
 * loader's script list, makes every media source report a 60-second length and collects each
 * MediaPlayer shadow as it is created. showLogo then acts as the host, firing the surface
 * callbacks on the newest player's thread. goodScript reads the path of the script the loader last
 * accepted, so a test can tell which file played. Touch input arrives through a named pipe that
 * the test writes like an input device.
 */
package com.motorola.demomode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** The logo, the Setup script and the listed scripts, and the rules the loader rests on. */
@RunWith(RobolectricTestRunner.class)
public class ScriptPlayTest {
    private Application mApp;
    private final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // a new process reads the script list again
        ReflectionHelpers.setStaticField(DemoModeScriptLoader.class, "mScriptList", null);
        // Every source reports 60 s, long enough that the logo does not end on its own while a
        // test runs.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The code under test creates the players; keeping their shadows lets showLogo pick the
        // newest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
        // Waits out any script or setup run left by an earlier test.
        Host.await(() -> BearScript.getBear() == null && !DemoModeScriptLoader.isPlayingSetupScript());
    }

    private boolean sent(String action) {
        return shadowOf(mApp).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    private static String goodScript() {
        // Takes the loader object from init(null); its mGoodScript holds the path of the script it
        // last accepted.
        return ReflectionHelpers.getField(DemoModeScriptLoader.init(null), "mGoodScript");
    }

    private File regional(String name) {
        return new File(Environment.getExternalStorageDirectory(), "MotoDemo/regional/" + name);
    }

    /** The host shows the overlay's surface; the logo clip then plays until the host ends it. */
    static ShadowMediaPlayer showLogo(DemoModeIndicatorView view, List<ShadowMediaPlayer> players)
            throws Exception {
        SurfaceView surface = view.mDemoModeMediaPlayer.getSurfaceView();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Both must exist first: a callback to receive surfaceCreated, and the player that starts
        // on that surface.
        Host.await(() -> !holder.getCallbacks().isEmpty() && !players.isEmpty());
        ShadowMediaPlayer player = players.get(players.size() - 1);
        // Posted to the player's own handler, so the callbacks run on that player's thread and not
        // on the test thread.
        player.getHandler().post(() -> {
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        });
        Host.await(() -> player.isReallyPlaying());
        return player;
    }

    @Test
    public void logoSetupScriptThenListedScripts() throws Exception {
        DemoModeIndicatorView view = DemoApplication.getIndicatorView();
        view.playLogo();
        ShadowMediaPlayer logo = showLogo(view, mPlayers);
        assertTrue(view.isPlayingLogo());
        // The setup script starts together with the logo, and the test waits for it to end before
        // ending the logo.
        assertTrue(DemoModeScriptLoader.isPlayingSetupScript());
        Host.await(() -> !DemoModeScriptLoader.isPlayingSetupScript());
        assertTrue(goodScript().endsWith("regional/Moto_Demo_Setup.txt"));

        // Ending the logo by hand, on the player's handler, is what lets the listed scripts start.
        logo.getHandler().post(logo::invokeCompletionListener);
        Host.await(() -> sent("com.motorola.demomode.play_logo_complete"));
        Host.await(() -> goodScript().endsWith("regional/Moto_Demo_Gallery.txt"));
        Host.await(() -> sent("com.motorola.demomode.play_all_script_complete"));

        // the Gallery script ends with a tap at (40, 440): the pointer icon is centred there
        ImageView pointer = ReflectionHelpers.getField(view, "mPointerIcon");
        int[] onScreen = new int[2];
        pointer.getLocationOnScreen(onScreen);
        // The pointer is centred on the tap: if the pointer is 48 px wide, its left edge is at 40
        // - 24 = 16.
        assertEquals(40 - pointer.getWidth() / 2, onScreen[0]);
        assertEquals(440 - pointer.getHeight() / 2, onScreen[1]);
    }

    @Test
    public void touchOnAnInputDeviceStopsTheScriptAndTheOverlayVideo() throws Exception {
        DemoModeIndicatorView view = DemoApplication.getIndicatorView();
        view.playLogo();
        showLogo(view, mPlayers);
        Host.await(() -> !DemoModeScriptLoader.isPlayingSetupScript());
        File longScript = new File(mApp.getFilesDir(), "long.txt");
        Files.write(longScript.toPath(),
                "count=1000\nstart data >>\n100,0,0,50,50\n10000,1,0,50,50\n".getBytes());
        BearScript.launchBear(longScript.getPath());
        assertTrue(BearScript.getBear() != null);
        ImageView pointer = ReflectionHelpers.getField(view, "mPointerIcon");
        // The pointer shows once the first line has played, which shows the script has started.
        Host.await(() -> pointer.getVisibility() == View.VISIBLE);

        // the FIFO that stubs/getevent lists stands for the touch screen
        sInputDevice = CompletableFuture.supplyAsync(() -> {
            try {
                return new FileOutputStream(System.getenv("GETEVENT_INPUT_DIR") + "/event0");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).get(20, TimeUnit.SECONDS);
        // kept open until the JVM ends: at end-of-file MonitorInput's reader would spin
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                sInputDevice.close();
            } catch (IOException e) {
                // the JVM is ending
            }
        }));
        // A record with the values (3, 53), which the parser test below shows counts as a touch.
        sInputDevice.write(Host.rawEvent(3, 53, 100));
        sInputDevice.flush();

        // One touch stops both the running script and the overlay player.
        Host.await(() -> BearScript.getBear() == null && !view.mDemoModeMediaPlayer.isPlaying());
        Host.await(() -> sent("com.motorola.demomode.play_logo_cancel"));

        // stopped mid-gesture, the pointer is hidden; the next script's first tap shows it again
        Host.await(() -> pointer.getVisibility() != View.VISIBLE);
        File tap = new File(mApp.getFilesDir(), "tap.txt");
        Files.write(tap.toPath(), "start data >>\n50,0,0,20,20\n5000,1,0,20,20\n".getBytes());
        BearScript.launchBear(tap.getPath());
        Host.await(() -> pointer.getVisibility() == View.VISIBLE);
        // Stops the tap script so it does not carry into the next test.
        BearScript.stopBear();
    }

    /**
     * Static so the shutdown hook can still reach it; the stream stays open after this test
     * returns.
     */
    private static FileOutputStream sInputDevice;

    @Test
    public void tamperedScriptIsSkippedAndTheListWrapsAround() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The script is written and signed, then one value is changed after signing, so its check
        // fails.
        Host.script(regional("Moto_Demo_Bad.txt"), "50,0,0,10,10", "50,1,0,10,10");
        File bad = regional("Moto_Demo_Bad.txt");
        String text = new String(Files.readAllBytes(bad.toPath()));
        Files.write(bad.toPath(), text.replace("50,1,0,10,10", "50,1,0,99,10").getBytes());
        Host.script(regional("Moto_Demo_Good.txt"), "50,0,0,20,20", "50,1,0,20,20");
        // The blank line between the names is skipped. Bad fails its check, so Good is the script
        // that plays.
        Files.write(regional("Moto_Demo_List").toPath(), "Bad\n\nGood\n".getBytes());

        DemoModeScriptLoader.startScript();
        Host.await(() -> sent("com.motorola.demomode.play_all_script_complete"));
        assertEquals(regional("Moto_Demo_Good.txt").getPath(), goodScript());

        // the next round starts from the top of the list again, and skips the bad one again
        shadowOf(mApp).clearBroadcastIntents();
        DemoModeScriptLoader.startScript();
        Host.await(() -> sent("com.motorola.demomode.play_all_script_complete"));
        assertEquals(regional("Moto_Demo_Good.txt").getPath(), goodScript());
    }

    @Test
    public void mostSpecificValidScriptNameWins() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        regional("").mkdirs();
        // The list names X. The loader tries the name with language and screen size first, then
        // with language only, then the bare name.
        Files.write(regional("Moto_Demo_List").toPath(), "X\n".getBytes());
        String lang = java.util.Locale.getDefault().getLanguage();
        int w = ScreenInfo.getDisplayMetrics().widthPixels;
        int h = ScreenInfo.getDisplayMetrics().heightPixels;
        // the most specific name is there but unsigned, the next one is missing
        Files.write(regional("Moto_Demo_X_" + lang + "_" + w + "x" + h + ".txt").toPath(),
                "start data >>\n50,0,0,1,1\n".getBytes());
        // Signed, so this language-only name wins over the bare one below.
        Host.script(regional("Moto_Demo_X_" + lang + ".txt"), "50,0,0,1,1");
        Host.script(regional("Moto_Demo_X.txt"), "50,0,0,2,2");

        DemoModeScriptLoader.startScript();
        Host.await(() -> sent("com.motorola.demomode.play_all_script_complete"));
        assertEquals(regional("Moto_Demo_X_" + lang + ".txt").getPath(), goodScript());
    }

    @Test
    public void scriptAuthChecksTheSignature() throws Exception {
        // The asset: prefix makes the check read the script bundled with the app.
        assertTrue(new DemoModeScriptAuth("asset:regional/Moto_Demo_Gallery.txt").validateMd5());

        File good = Host.script(new File(mApp.getFilesDir(), "good.txt"), "50,0,0,1,1", "50,1,0,1,1");
        assertTrue(new DemoModeScriptAuth(good.getPath()).validateMd5());
        String text = new String(Files.readAllBytes(good.toPath()));

        File tampered = new File(mApp.getFilesDir(), "tampered.txt");
        Files.write(tampered.toPath(), text.replace("50,1,0,1,1", "50,1,0,1,2").getBytes());
        // Changing a single character makes the check fail.
        assertFalse(new DemoModeScriptAuth(tampered.getPath()).validateMd5());

        File noData = new File(mApp.getFilesDir(), "nodata.txt");
        Files.write(noData.toPath(), text.replace("start data >>\n", "").getBytes());
        // Without the start-data marker the file fails, even though the rest of its content is
        // unchanged.
        assertFalse(new DemoModeScriptAuth(noData.getPath()).validateMd5());
    }

    @Test
    public void deviceEventParserReadsGeteventAndRawEvents() {
        DeviceEventParser.onMonitorInputEvent("add device 7: /dev/input/event7");
        // A name line that follows a device's add line gives that device its name.
        DeviceEventParser.onMonitorInputEvent("  name:     \"touch-panel\"");
        assertEquals("touch-panel", DeviceEventParser.getDevice("/dev/input/event7").mDisplayName);
        DeviceEventParser.onMonitorInputEvent("  name:     \"two words\"");
        // A second name line, this one containing a space, leaves the first name in place.
        assertEquals("touch-panel", DeviceEventParser.getDevice("/dev/input/event7").mDisplayName);

        byte[] touch = Host.rawEvent(3, 53, 120);
        DeviceEventParser.MyInputEvent e = DeviceEventParser.parseEvent(touch, 0, 16);
        assertEquals(3000250L, e.getTime());
        assertEquals(120, e.mValue);
        assertTrue(e.isTouch());
        assertFalse(e.isKey());
        DeviceEventParser.MyInputEvent key = DeviceEventParser.parseEvent(Host.rawEvent(1, 116, 1), 0, 16);
        assertTrue(key.isKey());
        assertFalse(key.isTouch());
        DeviceEventParser.MyInputEvent other = DeviceEventParser.parseEvent(Host.rawEvent(3, 54, 1), 0, 16);
        assertFalse(other.isTouch() || other.isKey());
        // A record of all zeros parses to null.
        assertNull(DeviceEventParser.parseEvent(new byte[16], 0, 16));
    }
}
