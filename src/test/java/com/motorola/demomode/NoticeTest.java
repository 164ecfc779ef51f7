/*
 * Plays a one-script list whose lines open and then complete a section notice, with the test
 * acting as the host that starts each activity the app asks for. startNext takes the intent off
 * the queue, checks its activity class and TIMEOUT extra, stamps mCreatedAt and builds that
 * activity from the intent. finishesAt then measures the notice's lifetime from that stamp.
 * Between the two notices the test checks the overlay's notice title, icon and container, and it
 * ends when the list-complete broadcast arrives.
 */
package com.motorola.demomode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The section notices that a script's lines show on the overlay. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Set by startNext just before the activity is built, so finishesAt measures from the
     * activity's creation, not from the moment the app asked for it.
     */
    private long mCreatedAt;

    /** The activity that the app asked the host to start next, created by the host. */
    private Activity startNext(Class<? extends Activity> expected, long timeout) throws Exception {
        // Only peeks, so the await leaves the intent in the queue for the next line to take.
        Host.await(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        assertEquals(timeout, started.getLongExtra("TIMEOUT", 0));
        mCreatedAt = System.currentTimeMillis();
        return Robolectric.buildActivity(expected, started).setup().get();
    }

    /** The notice finishes itself once its timeout has passed, and not before. */
    private void finishesAt(Activity notice, long timeout) throws Exception {
        Host.await(notice::isFinishing);
        assertTrue(System.currentTimeMillis() - mCreatedAt >= timeout);
    }

    @Test
    public void scriptLinesOpenAndCompleteTheSectionNotices() throws Exception {
        // a new process reads the script list again
        ReflectionHelpers.setStaticField(DemoModeScriptLoader.class, "mScriptList", null);
        // A script or setup run left over from another test could still be going, and its started
        // activities would mix into this test's queue.
        Host.await(() -> BearScript.getBear() == null && !DemoModeScriptLoader.isPlayingSetupScript());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File regional = new File(Environment.getExternalStorageDirectory(), "MotoDemo/regional");
        regional.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(regional, "bg.png"))) {
            // An 8x8 bitmap is enough, because the test only checks that the notice icon ends up
            // with a drawable.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The list names Tour, so the loader looks for the Tour script file in the same folder.
        Files.write(new File(regional, "Moto_Demo_List").toPath(), "Tour\n".getBytes());
        // Two of these values are proven by the startNext calls below: the opening notice uses
        // background bg.png and a 600 ms timeout, and the complete notice uses 400 ms. The last
        // line has spaces after its commas, and the parser must still read it.
        Host.script(new File(regional, "Moto_Demo_Tour.txt"),
                "50,opening,bg.png,demo_mode_app_name,600", "50,0,0,10,10", "50,1,0,10,10",
                "50, complete, 400");
        DemoModeScriptLoader.startScript();

        Activity opening = startNext(DemoModeSectionOpening.class, 600);
        assertEquals("bg.png", opening.getIntent().getStringExtra("BACKGROUND"));
        DemoModeIndicatorView view = DemoApplication.getIndicatorView();
        TextView title = (TextView) view.getNoticeText();
        // The title is filled in asynchronously, so the test waits for it instead of reading it at
        // once.
        Host.await(() -> "Demo Mode".equals(title.getText().toString()));
        assertNotNull(((ImageView) view.getNoticeIcon()).getDrawable());
        assertEquals(View.VISIBLE, view.getNoticeContainer().getVisibility());
        finishesAt(opening, 600);
        // Once the opening notice finishes, the container hides. The complete notice must make it
        // visible again.
        Host.await(() -> view.getNoticeContainer().getVisibility() == View.INVISIBLE);

        Activity complete = startNext(DemoModeSectionComplete.class, 400);
        Host.await(() -> view.getNoticeContainer().getVisibility() == View.VISIBLE);
        finishesAt(complete, 400);
        // The run ends with the list-complete broadcast, which comes only after the complete
        // notice has finished.
        Host.await(() -> shadowOf(mApp).getBroadcastIntents().stream().anyMatch(
                i -> "com.motorola.demomode.play_all_script_complete".equals(i.getAction())));
    }
}
