/*
 * Gives the full display size, including areas covered by system bars, from the default display.
 */
package com.motorola.demomode;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The display's real size, read through the context last given to setContext.
 */
public class ScreenInfo {
    /**
     * getDisplayMetrics dereferences this, so setContext must run before the first call.
     */
    private static Context sContext = null;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) sContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }
}
