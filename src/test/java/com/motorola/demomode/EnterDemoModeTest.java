/*
 * Runs DemoModeActivity under Robolectric through each entry path: secret-code and start
 * broadcasts, both dialogs accepted, either one refused, a locked phone, demo already on, and the
 * return after a reboot or process start. Host stands in for the phone, delivering broadcasts to
 * manifest receivers, answering lock-credential queries and catching System.exit, while the shadow
 * application records started activities, services and broadcasts that each test reads back in
 * order. setUp reports credential type -1 before every test, so unless a test overrides it the
 * activity shows the enter dialog rather than the clear-lock one.
 */
package com.motorola.demomode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Entering demo mode and coming back to it. */
@RunWith(RobolectricTestRunner.class)
public class EnterDemoModeTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Host.lockCredential(-1);
    }

    private Activity openActivity(Intent intent) {
        return Robolectric.buildActivity(DemoModeActivity.class, intent).setup().get();
    }

    private AlertDialog dialog(String expectedMessage) {
        // Checks the message of the most recently shown dialog and returns it so the caller can
        // press a button.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(expectedMessage,
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        return d;
    }

    private void setDemoEnabled() {
        // commit writes synchronously, so the flag is stored before the next activity or receiver
        // reads it.
        mApp.getSharedPreferences("DemoModeSharedPrefEnabled", Context.MODE_PRIVATE).edit()
                .putBoolean("DemoMode_enabled", true).commit();
    }

    private ComponentName bootReceiver() {
        return new ComponentName(mApp, DemoModeBootCompleteReceiver.class);
    }

    @Test
    public void secretCodeAndStartBroadcastOpenDemoModeActivity() throws Exception {
        // Two matching broadcasts each start one DemoModeActivity; the secret code 12345 must
        // start nothing, which the final null check confirms.
        Host.deliver(mApp, new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://33666633")));
        Host.deliver(mApp, new Intent("com.motorola.intent.action.START_DEMO_MODE"));
        Host.deliver(mApp, new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://12345")));
        // Exactly two starts are expected, in delivery order.
        for (int i = 0; i < 2; i++) {
            assertEquals(DemoModeActivity.class.getName(),
                    shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        }
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void yesOnBothDialogsStartsDemoMode() throws Exception {
        // Locked first, so the test can see the activity turn the keyguard off through its own
        // KeyguardLock.
        shadowOf((KeyguardManager) mApp.getSystemService(Context.KEYGUARD_SERVICE))
                .setKeyguardLocked(true);
        Activity activity = openActivity(new Intent(Intent.ACTION_MAIN));
        // While the dialogs are up the phone is marked provisioned.
        assertEquals(1, Settings.Secure.getInt(mApp.getContentResolver(),
                Settings.Secure.DEVICE_PROVISIONED, 0));
        KeyguardManager.KeyguardLock lock = ReflectionHelpers.getField(activity, "mKeyguardLock");
        assertFalse(shadowOf(lock).isEnabled());

        dialog(mApp.getString(R.string.dlg_info_enter_demo_mode))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second dialog is posted, so the looper must run before it can be read.
        ShadowLooper.idleMainLooper();
        dialog(mApp.getString(R.string.dlg_info_reset_to_exit))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Host.await advances both real and looper time until the activity has finished its work.
        Host.await(() -> activity.isFinishing());

        assertTrue(PreloadUtil.isDemoEnabled(mApp));
        PackageManager pm = mApp.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(bootReceiver()));
        // Entering demo mode also disables the setup wizard activity.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName("com.android.setupwizard",
                        "com.android.setupwizard.SetupWizardActivity")));
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(DemoModeService.class.getName(), service.getComponent().getClassName());
        assertEquals("internal source", service.getStringExtra("intent source"));
        assertTrue(service.getBooleanExtra("enable_aov", false));
        // The enter flow announces itself with a DEMO_MODE broadcast.
        assertTrue(shadowOf(mApp).getBroadcastIntents().stream().anyMatch(
                i -> "com.motorola.intent.action.DEMO_MODE".equals(i.getAction())));
    }

    @Test
    public void refusalUndoesProvisioningAndKeyguard() {
        shadowOf((KeyguardManager) mApp.getSystemService(Context.KEYGUARD_SERVICE))
                .setKeyguardLocked(true);
        Activity first = openActivity(new Intent(Intent.ACTION_MAIN));
        KeyguardManager.KeyguardLock lock = ReflectionHelpers.getField(first, "mKeyguardLock");
        dialog(mApp.getString(R.string.dlg_info_enter_demo_mode))
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The exit happens in posted work, so the looper is run inside exitCalled to catch it.
        assertTrue(Host.exitCalled(ShadowLooper::idleMainLooper));
        assertTrue(first.isFinishing());
        // Refusal restores what opening the activity changed: keyguard back on and provisioning
        // back to 0.
        assertTrue(shadowOf(lock).isEnabled());
        assertEquals(0, Settings.Secure.getInt(mApp.getContentResolver(),
                Settings.Secure.DEVICE_PROVISIONED, 0));

        // back on the second dialog
        Activity second = openActivity(new Intent(Intent.ACTION_MAIN));
        dialog(mApp.getString(R.string.dlg_info_enter_demo_mode))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog d2 = dialog(mApp.getString(R.string.dlg_info_reset_to_exit));
        // Cancelling the second dialog counts as a refusal: exit, provisioning reset, no stored
        // flag and no service.
        d2.cancel();
        assertTrue(Host.exitCalled(ShadowLooper::idleMainLooper));
        assertTrue(second.isFinishing());
        assertEquals(0, Settings.Secure.getInt(mApp.getContentResolver(),
                Settings.Secure.DEVICE_PROVISIONED, 0));
        assertFalse(PreloadUtil.isDemoEnabled(mApp));
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void securedPhoneAsksToClearTheLock() {
        // Overrides setUp's -1; with credential type 1 the first dialog asks to clear the lock,
        // and pressing Yes finishes without entering demo mode.
        Host.lockCredential(1);
        Activity activity = openActivity(new Intent(Intent.ACTION_MAIN));
        dialog(mApp.getString(R.string.dlg_info_clear_security_lock))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(0, Settings.Secure.getInt(mApp.getContentResolver(),
                Settings.Secure.DEVICE_PROVISIONED, 0));
        assertFalse(PreloadUtil.isDemoEnabled(mApp));
    }

    @Test
    public void demoAlreadyOnHandsTheModeToTheService() throws Exception {
        setDemoEnabled();
        // another app or the shell may start it
        ComponentName activityName = new ComponentName(mApp, DemoModeActivity.class);
        // The activity is exported, so callers outside the app can reach it.
        assertTrue(mApp.getPackageManager().getActivityInfo(activityName, 0).exported);
        // With the flag already on, no dialog appears; the activity hands its mode extra to
        // DemoModeService, tagged external source, and finishes.
        Activity activity = openActivity(new Intent().setComponent(activityName).putExtra("mode", 2));
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(DemoModeService.class.getName(), service.getComponent().getClassName());
        assertEquals("external source", service.getStringExtra("intent source"));
        assertEquals(2, service.getIntExtra("mode", -1));
    }

    @Test
    public void demoComesBackAfterRebootAndProcessStart() throws Exception {
        setDemoEnabled();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        Host.deliver(mApp, boot);
        // The boot receiver starts disabled, so Host.deliver finds no receiver and nothing starts.
        assertNull(shadowOf(mApp).getNextStartedService());

        mApp.getPackageManager().setComponentEnabledSetting(bootReceiver(),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Host.deliver(mApp, boot);
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(DemoModeService.class.getName(), service.getComponent().getClassName());
        assertEquals("internal source", service.getStringExtra("intent source"));

        // Calling the application's onCreate stands for a fresh process start.
        mApp.onCreate();
        assertEquals(DemoModeService.class.getName(),
                shadowOf(mApp).getNextStartedService().getComponent().getClassName());
    }
}
