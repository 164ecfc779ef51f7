/*
 * Keeps one lazily created instance whose onCreate reads the stored demo flag and, when it is on,
 * starts DemoModeService with no extras; the tests expect a service start each time the
 * application's onCreate runs with the flag on.
 */
package com.motorola.demomode;

import android.content.Intent;
import android.util.Log;

/**
 * Brings the demo service back whenever the app process starts with demo mode on.
 */
public class DemoModeController {
    private static final String TAG = "DemoModeController";
    private static DemoModeController sInstance = null;

    public static synchronized DemoModeController getInstance() {
        if (sInstance == null) {
            sInstance = new DemoModeController();
        }
        return sInstance;
    }

    public void onCreate() {
        DemoApplication app = DemoApplication.getApplication();
        if (PreloadUtil.isDemoEnabled(app)) {
            Log.d(TAG, "demo mode is on, start DemoModeService");
            app.startService(new Intent(app, DemoModeService.class));
        }
    }
}
