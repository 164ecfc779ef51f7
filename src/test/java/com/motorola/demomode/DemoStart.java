/*
 * Walks the full entry flow once with printed output instead of assertions: credential type set to
 * -1, the secret-code broadcast delivered through Host, the activity it asks for built with
 * Robolectric, both dialogs confirmed, then the stored flag, boot receiver state, started service
 * and sent broadcasts printed.
 */
package com.motorola.demomode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: dials the secret code on a phone without a screen lock, answers Yes to both dialogs
 * and prints what the app did. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.lockCredential(-1);
        System.out.println("Dialing *#*#33666633#*#*");
        Host.deliver(app, new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://33666633")));
        // The receiver's activity start is only recorded by the shadow application, so the test
        // builds that activity itself from the captured intent.
        Intent asked = shadowOf(app).getNextStartedActivity();
        System.out.println("Receiver opened: " + asked.getComponent().getShortClassName());
        Activity activity = Robolectric.buildActivity(DemoModeActivity.class, asked).setup().get();

        for (int i = 1; i <= 2; i++) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println("Dialog " + i + ": "
                    + ((TextView) dialog.findViewById(android.R.id.message)).getText() + "  [Yes]");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper lets the second dialog appear before the next round reads the
            // latest dialog.
            ShadowLooper.idleMainLooper();
        }
        // Host.await keeps advancing time until the activity finishes, or fails after twenty
        // seconds.
        Host.await(activity::isFinishing);

        System.out.println("DemoMode_enabled: " + PreloadUtil.isDemoEnabled(app));
        System.out.println("Boot receiver state: " + app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, DemoModeBootCompleteReceiver.class))
                + " (1 = enabled)");
        Intent service = shadowOf(app).getNextStartedService();
        System.out.println("Service started: " + service.getComponent().getShortClassName()
                + " intent source=" + service.getStringExtra("intent source")
                + " enable_aov=" + service.getBooleanExtra("enable_aov", false));
        // Lists every broadcast the app sent during the flow, in send order.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            System.out.println("Broadcast: " + sent.getAction());
        }
    }
}
