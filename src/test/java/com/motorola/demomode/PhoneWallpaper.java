/*
 * Robolectric shadow for WallpaperManager whose clear() only counts calls, so a test can compare
 * the count before and after a refresh.
 */
package com.motorola.demomode;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's wallpaper service. Robolectric 4.18.1's own WallpaperManager shadow names an SDK 36
 * class and cannot load on SDK 35, so this one stands in its place and counts the resets.
 */
@Implements(WallpaperManager.class)
public class PhoneWallpaper {
    /**
     * Static and shared by every test in the JVM, so callers note its value first and then check
     * for an increase, never for an exact number.
     */
    static volatile int sClears = 0;

    @Implementation
    protected void clear() {
        sClears++;
    }
}
