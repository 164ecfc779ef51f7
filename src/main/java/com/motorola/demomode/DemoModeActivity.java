/*
 * Walks the user through confirming demo mode and then switches the device into it. handleIntent
 * picks the path. If PreloadUtil reports demo mode already enabled, it forwards any "mode" extra
 * to DemoModeService and closes. If the lock screen is secure, it only shows dialog 3. Otherwise
 * it marks the device provisioned, disables a locked keyguard and shows dialog 1. Dialog 1's yes
 * opens dialog 2, whose yes lets the dismiss listener run startDemoMode on a new thread. Any no or
 * cancel calls exitDemoMode, which undoes only the provisioning and keyguard changes this instance
 * made and then ends the process.
 */
package com.motorola.demomode;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.android.internal.widget.LockPatternUtils;

/*
* Demo mode Activity class.
*/
public class DemoModeActivity extends Activity {

    /**
     * Selects which setup components enableDisableSetupComponent toggles; VZW_SETUP_CONTROLLER
     * covers two components of one package in a single call.
     */
    private enum packageType {GOOGLE_SETUP, MOTO_SETUP_TOS, BLUR_SETUP, BLUR_SETUP_CONTROLLER, VZW_SETUP_CONTROLLER, VZW_RESTORE}

    private Context mContext = null;
    private ContentResolver mContentResolver = null;
    private LockPatternUtils mLockUtils = null;
    private KeyguardManager mKeyguardManager = null;
    private KeyguardManager.KeyguardLock mKeyguardLock = null;
    /**
     * Set only by disableKeyguard and cleared only by releaseKeyguard, so exitDemoMode re-enables
     * the keyguard only when this activity turned it off.
     */
    private boolean mKeyguardDisabledByDemoMode = false;
    /**
     * True only after setProvisioned(true) ran here. provisionInit does that only for a device
     * that was not provisioned, and exitDemoMode uses the flag to write DEVICE_PROVISIONED back to
     * 0.
     */
    private boolean mDeviceProvisionedByDemoMode = false;
    /**
     * Cleared in onCreate and set only by dialog 2's yes button; read when dialog 2 is dismissed
     * to tell a confirmed start from any other dismissal.
     */
    private boolean isStartConfirmed = false;

    /**
     * Shared by all three dialogs, so cancelling one (back key or outside touch) is handled like
     * declining: the activity closes and its changes are rolled back.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            finish();
            // exitDemoMode ends with System.exit(0), so nothing placed after it here would run.
            exitDemoMode();
        }
    };

    /**
     * Attached only to dialog 2. A dialog is dismissed after any button click or cancel, so this
     * fires in every case, and the flag is what limits the start to the yes button.
     */
    DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (true == isStartConfirmed) {
                // startDemoMode runs off the UI thread, and finish is reached only after it
                // returns.
                new Thread() {
                    public void run() {
                        startDemoMode();
                        finish();
                    }
                }.start();
            }
        }
    };

    /**
     * Skips setup first, then stores the enabled flag, enables the boot receiver, starts the
     * service and sends the broadcast. DONT_KILL_APP on the receiver change keeps this running
     * process alive while the receiver is enabled for later boots.
     */
    private void startDemoMode() {
        skipSetup();

        // Written to "DemoModeSharedPrefEnabled", a separate file from the "DemoModeSharedPref"
        // file the other classes read; MODE_WORLD_READABLE opens it to other packages.
        SharedPreferences sp = mContext.getSharedPreferences("DemoModeSharedPrefEnabled", Context.MODE_WORLD_READABLE);
        sp.edit().putBoolean("DemoMode_enabled", true).apply();

        ComponentName componentName = new ComponentName("com.motorola.demomode",
                "com.motorola.demomode.DemoModeBootCompleteReceiver");
        mContext.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        Intent intentService = new Intent();
        intentService.setClass(this, DemoModeService.class);
        // Tags this start as "internal source", in contrast with the "external source" tag
        // handleIntent adds when it forwards a mode.
        intentService.putExtra("intent source", "internal source");
        intentService.putExtra("enable_aov", true);
        mContext.startService(intentService);

        Intent intentBroadcast = new Intent("com.motorola.intent.action.DEMO_MODE");
        sendBroadcast(intentBroadcast);
    }

    /**
     * Maps each packageType to fixed component names and sets them enabled or disabled through
     * PackageManager. Any exception, such as one for a component that is not installed, is
     * swallowed, so skipSetup still goes on to the remaining types.
     */
    private void enableDisableSetupComponent(packageType enum_number, boolean enableComponent){
        PackageManager pm = mContext.getPackageManager();

        try{
            switch (enum_number) {
                case GOOGLE_SETUP:
                    ComponentName googleSetupComponent = new ComponentName("com.android.setupwizard",
                            "com.android.setupwizard.SetupWizardActivity");
                    if(enableComponent) {
                        pm.setComponentEnabledSetting(googleSetupComponent,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
                    }
                    else {
                        pm.setComponentEnabledSetting(googleSetupComponent,
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                    }
                    break;
                case MOTO_SETUP_TOS:
                    ComponentName googleSetupTosComponent = new ComponentName("com.motorola.setup.tos",
                            "com.motorola.setup.tos.TosActivity");
                    if(enableComponent) {
                        pm.setComponentEnabledSetting(googleSetupTosComponent,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
                    }
                    else {
                        pm.setComponentEnabledSetting(googleSetupTosComponent,
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                    }
                    break;
                case BLUR_SETUP:
                    ComponentName blurSetupComponent = new ComponentName("com.motorola.setup",
                            "com.motorola.setup.HomeActivity");
                    if(enableComponent) {
                        pm.setComponentEnabledSetting(blurSetupComponent,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
                    }
                    else {
                        pm.setComponentEnabledSetting(blurSetupComponent,
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                    }
                    break;
                case BLUR_SETUP_CONTROLLER:
                    ComponentName blurControllerComponent = new ComponentName("com.motorola.blur.controller",
                            "com.motorola.blur.controller.HomeActivity");
                    if(enableComponent) {
                        pm.setComponentEnabledSetting(blurControllerComponent,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
                    }
                    else {
                        pm.setComponentEnabledSetting(blurControllerComponent,
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                    }
                    break;
                case VZW_SETUP_CONTROLLER:
                    ComponentName vzwControllerComponent = new ComponentName("com.motorola.setupwizard.controller",
                            "com.motorola.setupwizard.controller.VzwBaseHome");
                    ComponentName vzwEventReciever = new ComponentName("com.motorola.setupwizard.controller",
                            "com.motorola.setupwizard.controller.VzwEventReciever");
                    if(enableComponent) {
                        pm.setComponentEnabledSetting(vzwEventReciever,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
                        pm.setComponentEnabledSetting(vzwControllerComponent,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
                    }
                    else {
                        // When disabling, the receiver change uses DONT_KILL_APP and the activity
                        // change that follows uses flag 0, which allows the owning package to be
                        // killed on that second change.
                        pm.setComponentEnabledSetting(vzwEventReciever,
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        pm.setComponentEnabledSetting(vzwControllerComponent,
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                    }
                    break;
                case VZW_RESTORE:
                    ComponentName restoreActivityComponent = new ComponentName("com.motorola.setupwizard.controller",
                            "com.motorola.setupwizard.controller.RestoreActivity");
                    if(enableComponent) {
                        pm.setComponentEnabledSetting(restoreActivityComponent,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
                    }
                    else {
                        pm.setComponentEnabledSetting(restoreActivityComponent,
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception npe) {
        }
    }

    /**
     * Only ever turns the network location provider off; a provider that is already off is left
     * alone, and nothing is turned on.
     */
    private void resetGoogleLocServices(){
        boolean networkLocationEnabled = Settings.Secure.isLocationProviderEnabled(
                mContext.getContentResolver(), LocationManager.NETWORK_PROVIDER);
        if (networkLocationEnabled) {
            Settings.Secure.setLocationProviderEnabled(mContext.getContentResolver(),
                    LocationManager.NETWORK_PROVIDER, false);
        }
    }

    /**
     * Copies the "android.SETUP_VERSION" meta-data of the setup wizard's backup consent component
     * into the secure setting "last_setup_shown". If the component is missing, has no meta-data or
     * lacks the key, the setting is not written.
     */
    private void lastSetupShown(){
        String vers = null;
        ComponentName googleBackupComponent = new ComponentName("com.android.setupwizard",
                "com.android.setupwizard.BackupConsentActivity");

        ActivityInfo backupActivityInfo = null;
        try {
            backupActivityInfo = mContext.getPackageManager().getActivityInfo(
                    googleBackupComponent, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
            }

        // NameNotFoundException leaves backupActivityInfo null, and this check turns that case
        // into a no-op.
        if (backupActivityInfo != null && backupActivityInfo.applicationInfo.metaData != null) {
            vers = backupActivityInfo.applicationInfo.metaData.getString("android.SETUP_VERSION");
        }

        if (vers != null) {
            Settings.Secure.putString(mContext.getContentResolver(), "last_setup_shown", vers);
        }
    }

    /**
     * Runs on the background thread started by dismissListener. It clears network location and
     * records the setup version before disabling all six setup components, so no setup activity is
     * left enabled.
     */
    private void skipSetup(){
        resetGoogleLocServices();
        lastSetupShown();

        enableDisableSetupComponent(packageType.GOOGLE_SETUP, false);
        enableDisableSetupComponent(packageType.MOTO_SETUP_TOS, false);

        enableDisableSetupComponent(packageType.BLUR_SETUP, false);
        enableDisableSetupComponent(packageType.BLUR_SETUP_CONTROLLER, false);
        enableDisableSetupComponent(packageType.VZW_SETUP_CONTROLLER, false);
        enableDisableSetupComponent(packageType.VZW_RESTORE, false);
    }

    /**
     * Keeps one KeyguardLock per activity and sets the flag only when a lock was obtained.
     * mKeyguardManager must already be set, which handleIntent does before calling this.
     */
    private void disableKeyguard(){
        if(mKeyguardLock == null){
            mKeyguardLock = mKeyguardManager.newKeyguardLock("DemoModeActivity");
        }
        if (mKeyguardLock != null) {
            mKeyguardLock.disableKeyguard();
            mKeyguardDisabledByDemoMode = true;
        }
    }

    /**
     * Drops the lock after re-enabling the keyguard, so a later disableKeyguard creates a fresh
     * one.
     */
    private void releaseKeyguard(){
        if ((mKeyguardLock != null) && mKeyguardDisabledByDemoMode){
            mKeyguardLock.reenableKeyguard();
            mKeyguardLock = null;
            mKeyguardDisabledByDemoMode = false;
        }
    }

    private boolean isKeyguardLocked() {
        return mKeyguardManager.isKeyguardLocked();
    }

    /**
     * Any non-zero DEVICE_PROVISIONED counts as provisioned, and a missing setting reads as 0.
     * Only an unprovisioned device is changed, so exitDemoMode never clears provisioning that was
     * already present.
     */
    private void provisionInit() {
        boolean provisioned = Settings.Secure.getInt(mContentResolver,
                Settings.Secure.DEVICE_PROVISIONED, 0) != 0;
        if (!provisioned) {
            setProvisioned(true);
        }
    }

    private void setProvisioned(boolean provisioned) {
        if (provisioned) {
            Settings.Secure.putInt(mContentResolver, Settings.Secure.DEVICE_PROVISIONED, 1);
            mDeviceProvisionedByDemoMode = true;
        } else {
            Settings.Secure.putInt(mContentResolver, Settings.Secure.DEVICE_PROVISIONED, 0);
            mDeviceProvisionedByDemoMode = false;
        }
    }

    /**
     * Undoes provisioning first, then the keyguard, and then ends the whole process rather than
     * just this activity.
     */
    private void exitDemoMode() {
        if (mDeviceProvisionedByDemoMode){
            setProvisioned(false);
        }
        if (mKeyguardDisabledByDemoMode) {
            releaseKeyguard();
        }
        System.exit(0);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mContentResolver = getContentResolver();
        // Clearing the flag means a new instance never starts demo mode from an earlier
        // confirmation.
        isStartConfirmed = false;
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Called from both onCreate and onNewIntent, so a request reaching an existing instance takes
     * the same path. For example, an intent with mode=2 yields a service intent with "intent
     * source" set to "external source" and mode 2, while an intent without the extra starts the
     * service with no extras.
     */
    protected void handleIntent(Intent intent){
        if (PreloadUtil.isDemoEnabled(mContext)) {
            Intent i = new Intent(DemoModeActivity.this, DemoModeService.class);
            if (intent.hasExtra("mode")) {
                int mode = intent.getIntExtra("mode", -1);
                i.putExtra("intent source", "external source");
                i.putExtra("mode", mode);
            }
            startService(i);
            finish();
        } else {
            mLockUtils = new LockPatternUtils(this);

            // A secure lock blocks entry: the user is told to clear it, and no setting is changed
            // on this path.
            if(isPhoneSecure()) {
                Log.d("DemoModeActivity", "onCreate(). The phone is set security lock. should unset it to enter demo mode for privacy protect.");
                showDialog(3);
            } else {
                // mKeyguardManager is set only on this branch; isKeyguardLocked and
                // disableKeyguard depend on it.
                mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // Provisioning and keyguard changes happen before the user confirms; declining in
                // dialog 1 or 2 undoes them through exitDemoMode.
                provisionInit();
                if(isKeyguardLocked()){
                    disableKeyguard();
                }
                showDialog(1);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
        case 1:
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.demo_mode_app_name)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The click dismisses dialog 1, which has no dismiss listener, so nothing
                    // starts until dialog 2 is answered.
                    showDialog(2);
                }})
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                    exitDemoMode();
                    }})
                .setMessage(getResources().getText(R.string.dlg_info_enter_demo_mode))
                .create();
            dialog.setOnCancelListener(cancelListener);
            return dialog;

        case 2:
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.demo_mode_app_name)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Only sets the flag; the actual start happens in dismissListener once this
                    // click dismisses the dialog.
                    isStartConfirmed = true;
                }})
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                    exitDemoMode();
                    }})
                .setMessage(getResources().getText(R.string.dlg_info_reset_to_exit))
                .create();
            dialog.setOnCancelListener(cancelListener);
            dialog.setOnDismissListener(dismissListener);
            return dialog;
        case 3:
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.demo_mode_app_name)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Just closes the activity, because nothing was changed on this path.
                    // Cancelling dialog 3 still goes through cancelListener, where exitDemoMode
                    // finds both flags false and only ends the process.
                    finish();
                }})
                .setMessage(getResources().getText(R.string.dlg_info_clear_security_lock))
                .create();
            dialog.setOnCancelListener(cancelListener);
            return dialog;
       }
       return super.onCreateDialog(id);
    }

    private boolean isPhoneSecure() {
        // Checks the calling user's lock; mLockUtils is created in handleIntent just before this
        // is called.
        return mLockUtils.isSecure(android.os.UserHandle.myUserId());
    }
 }
