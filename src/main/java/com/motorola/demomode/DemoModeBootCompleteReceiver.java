/*
 * Reacts only to ACTION_BOOT_COMPLETED and only while PreloadUtil reports demo mode on, starting
 * DemoModeService with intent source "internal source"; the tests show it receives nothing until
 * its component is enabled.
 */
package com.motorola.demomode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Enabled by DemoModeActivity.startDemoMode: after a reboot it starts the demo again.
 */
public class DemoModeBootCompleteReceiver extends BroadcastReceiver {
    private static final String TAG = "DemoModeBootCompleteReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && PreloadUtil.isDemoEnabled(context)) {
            Log.d(TAG, "boot completed, restart the demo");
            Intent i = new Intent(context, DemoModeService.class);
            i.putExtra("intent source", "internal source");
            context.startService(i);
        }
    }
}
