/*
 * Stand-in for the phone's check-in (usage report) service, which this project can't have.
 * Each record it is given becomes one line of checkin.log in the app's files folder.
 */
package com.motorola.checkin;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DemoModeCheckin {
    private static final String TAG = "DemoModeCheckin";
    private static Context sContext = null;

    public static synchronized void startChecking(Context context) {
        sContext = context;
        write(context, "start");
    }

    public static void logDailyEventDemoMode(int event, String value1, String value2,
            Context context) {
        write(context, "daily," + event + "," + value1 + "," + value2);
    }

    public static synchronized void stopCheckin() {
        if (sContext != null) {
            write(sContext, "stop");
            sContext = null;
        }
    }

    public static void logUserSessionDemoMode(long start, long end, Context context) {
        write(context, "session," + start + "," + end);
    }

    private static synchronized void write(Context context, String record) {
        try (FileWriter out = new FileWriter(new File(context.getFilesDir(), "checkin.log"), true)) {
            out.write(record + "\n");
        } catch (IOException e) {
            Log.e(TAG, "check-in record lost: " + record, e);
        }
    }
}
