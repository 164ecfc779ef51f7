package com.motorola.demomode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowEnvironment;

/** J16: the section notices shown on the overlay. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    @Test
    public void sectionOpeningShowsBackgroundAndTitleUntilTimeout() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File regional = new File(Environment.getExternalStorageDirectory(), "MotoDemo/regional");
        regional.mkdirs();
        Files.write(new File(regional, "Moto_Demo_List").toPath(), "Gallery\n".getBytes());
        try (FileOutputStream out = new FileOutputStream(new File(regional, "bg.png"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity activity = Robolectric.buildActivity(DemoModeSectionOpening.class, new Intent()
                .putExtra("BACKGROUND", "bg.png")
                .putExtra("TITLE_RES_NAME", "demo_mode_app_name")
                .putExtra("TIMEOUT", 600L)).setup().get();

        DemoModeIndicatorView view = DemoApplication.getIndicatorView();
        TextView title = (TextView) view.getNoticeText();
        Host.await(() -> "Demo Mode".equals(title.getText().toString()));
        assertNotNull(((ImageView) view.getNoticeIcon()).getDrawable());
        assertEquals(View.VISIBLE, view.getNoticeContainer().getVisibility());
        Host.await(activity::isFinishing);
        Host.await(() -> view.getNoticeContainer().getVisibility() == View.INVISIBLE);
    }

    @Test
    public void sectionCompleteFadesTheNoticeInUntilTimeout() throws Exception {
        Activity activity = Robolectric.buildActivity(DemoModeSectionComplete.class,
                new Intent().putExtra("TIMEOUT", 600L)).setup().get();
        View container = DemoApplication.getIndicatorView().getNoticeContainer();
        Host.await(() -> container.getVisibility() == View.VISIBLE);
        Host.await(activity::isFinishing);
    }
}
