/*
 * Reads a script file or asset into a header (count, speed) and a list of data lines, turns those
 * lines into Events once the header is known, then replays them count times on this thread. The
 * static sBear, guarded by the class lock, names the playing thread: launchBear sets it, stopBear
 * clears it and flags the thread, and run clears it at its end. Completion goes to
 * DemoModeScriptLoader.onComplete only from a thread that is still sBear when it finishes;
 * stopBear reports onInterrupted itself.
 */
package com.motorola.demomode;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Plays one recorded touch script on its own thread: each event is drawn on the indicator
 * overlay and injected into the phone. Only one script plays at a time.
 * Data lines are touch events "delay_ms,action,id,x,y[,id,x,y...]" or section notices:
 * "delay_ms,opening,background,title,timeout_ms" starts DemoModeSectionOpening (background is an
 * image in the scripts' regional folder, title a string resource name or plain text) and
 * "delay_ms,complete,timeout_ms" starts DemoModeSectionComplete.
 */
public class BearScript extends Thread {
    private static final String TAG = "BearScript";

    /**
     * The thread getBear returns; read and written only under the class lock.
     */
    private static BearScript sBear = null;

    private final String mScript;
    /**
     * Volatile because stopBear sets it from another thread and run polls it after every wait.
     */
    private volatile boolean mStopped = false;

    private BearScript(String script) {
        super("BearScript");
        mScript = script;
    }

    /**
     * script is a validated name: "asset:regional/..." or a file path.
     */
    public static synchronized void launchBear(String script) {
        Log.d(TAG, "launchBear " + script);
        sBear = new BearScript(script);
        sBear.start();
    }

    public static synchronized BearScript getBear() {
        return sBear;
    }

    public static void stopBear() {
        BearScript bear;
        // Takes and clears sBear under the lock but signals outside it, so run's closing
        // synchronized block never waits behind this call.
        synchronized (BearScript.class) {
            bear = sBear;
            sBear = null;
        }
        if (bear == null) {
            return;
        }
        Log.d(TAG, "stopBear " + bear.mScript);
        // Set before interrupt, so the thread woken from Thread.sleep already sees the flag and
        // returns without calling onComplete.
        bear.mStopped = true;
        bear.interrupt();
        DemoModeScriptLoader.onInterrupted();
    }

    private InputStream open() throws IOException {
        // A name carrying the asset prefix opens from the APK assets with the prefix cut off, e.g.
        // "asset:regional/a.txt" opens "regional/a.txt"; any other name is a file path.
        if (mScript.indexOf("asset:") >= 0) {
            return DemoApplication.getApplication().getAssets()
                    .open(mScript.substring("asset:".length()));
        }
        return new FileInputStream(mScript);
    }

    /**
     * One recorded touch event: its delay, its MotionEvent action and one entry per pointer; or,
     * with mNotice set, the section notice to start after the delay.
     */
    private static class Event {
        long mDelay;
        int mAction;
        int[] mIds;
        MotionEvent.PointerProperties[] mProps;
        MotionEvent.PointerCoords[] mCoords;
        Intent mNotice;
    }

    /**
     * Reads a touch event or a section notice line; null when the line does not parse.
     */
    private static Event parse(String line, float speed) {
        // Whitespace is dropped from every field, so "100, 0, 1, 50 ,60" reads as delay 100,
        // action 0, pointer 1 at (50, 60); a notice line is split again keeping inner spaces, so a
        // plain-text title keeps its words.
        String[] fields = line.replaceAll("\\s", "").split(",");
        if (fields.length >= 2 && (fields[1].equals("opening") || fields[1].equals("complete"))) {
            return parseNotice(line.split("\\s*,\\s*"), speed);
        }
        // A touch line is delay, action and whole id,x,y triples: 5 fields give one pointer, 8
        // give two, and 6 or 7 are rejected.
        if (fields.length < 5 || (fields.length - 2) % 3 != 0) {
            return null;
        }
        int n = (fields.length - 2) / 3;
        Event e = new Event();
        e.mIds = new int[n];
        e.mProps = new MotionEvent.PointerProperties[n];
        e.mCoords = new MotionEvent.PointerCoords[n];
        try {
            // Dividing by speed scales playback: delay 200 at speed=2 becomes 100 ms, at speed=0.5
            // it becomes 400 ms; the cast drops any fraction.
            e.mDelay = (long) (Long.parseLong(fields[0]) / speed);
            e.mAction = Integer.parseInt(fields[1]);
            for (int i = 0; i < n; i++) {
                e.mIds[i] = Integer.parseInt(fields[2 + 3 * i]);
                e.mProps[i] = new MotionEvent.PointerProperties();
                e.mProps[i].id = e.mIds[i];
                e.mProps[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
                e.mCoords[i] = new MotionEvent.PointerCoords();
                e.mCoords[i].x = Float.parseFloat(fields[3 + 3 * i]);
                e.mCoords[i].y = Float.parseFloat(fields[4 + 3 * i]);
                e.mCoords[i].pressure = 1;
                e.mCoords[i].size = 1;
            }
        } catch (NumberFormatException ex) {
            return null;
        }
        return e;
    }

    private static Event parseNotice(String[] fields, float speed) {
        boolean opening = fields[1].equals("opening");
        // An opening notice needs exactly delay, tag, background, title and timeout; a complete
        // notice only delay, tag and timeout, so the timeout is always the last field.
        if (fields.length != (opening ? 5 : 3)) {
            return null;
        }
        Event e = new Event();
        e.mNotice = new Intent(DemoApplication.getApplication(),
                opening ? DemoModeSectionOpening.class : DemoModeSectionComplete.class);
        e.mNotice.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            e.mDelay = (long) (Long.parseLong(fields[0]) / speed);
            e.mNotice.putExtra("TIMEOUT", Long.parseLong(fields[fields.length - 1]));
        } catch (NumberFormatException ex) {
            return null;
        }
        if (opening) {
            e.mNotice.putExtra("BACKGROUND", fields[2]).putExtra("TITLE_RES_NAME", fields[3]);
        }
        return e;
    }

    @Override
    public void run() {
        int count = 1;
        float speed = 1;
        ArrayList<String> data = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(open()))) {
            boolean inData = false;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Only header lines before this marker set count and speed; everything after it is
                // data, though blank, #, md5= and provider= lines are skipped in both parts.
                if (line.indexOf("start data >>") >= 0) {
                    inData = true;
                } else if (line.length() == 0 || line.startsWith("#") || line.indexOf("md5=") >= 0
                        || line.indexOf("provider=") >= 0) {
                    continue;
                } else if (!inData && line.startsWith("count=")) {
                    count = Integer.parseInt(line.substring("count=".length()).trim());
                } else if (!inData && line.startsWith("speed=")) {
                    speed = Float.parseFloat(line.substring("speed=".length()).trim());
                } else if (inData) {
                    data.add(line);
                }
            }
        } catch (IOException | NumberFormatException e) {
            Log.e(TAG, "cannot read " + mScript, e);
        }
        // speed is known only once the header is read, so the data lines are parsed after it
        ArrayList<Event> events = new ArrayList<Event>();
        for (String line : data) {
            Event e = parse(line, speed);
            if (e == null) {
                Log.d(TAG, "skip line " + line);
            } else {
                events.add(e);
            }
        }

        DemoApplication.getIndicatorView().setDemoPlaying(true);
        InputManager im = (InputManager) DemoApplication.getApplication()
                .getSystemService(Context.INPUT_SERVICE);
        // Each ACTION_DOWN resets downTime, so the move and up events that follow in the same
        // gesture report that down's time; events before any down use the start of playback.
        long downTime = SystemClock.uptimeMillis();
        // A count of 0 or less plays nothing yet still reaches the completion report.
        for (int c = 0; c < count && !mStopped; c++) {
            for (Event e : events) {
                try {
                    Thread.sleep(e.mDelay);
                } catch (InterruptedException ex) {
                    // stopBear interrupts the wait
                }
                // Returning here skips setDemoPlaying(false) and onComplete; stopBear has already
                // reported onInterrupted.
                if (mStopped) {
                    return;
                }
                if (e.mNotice != null) {
                    try {
                        DemoApplication.getApplication().startActivity(e.mNotice);
                    } catch (Exception ex) {
                        Log.d(TAG, "startActivity exception: " + ex);
                    }
                    continue;
                }
                int n = e.mIds.length;
                DemoApplication.getIndicatorView().setPointer(e.mAction, n, e.mIds, e.mCoords);
                long now = SystemClock.uptimeMillis();
                if (e.mAction == MotionEvent.ACTION_DOWN) {
                    downTime = now;
                }
                MotionEvent event = MotionEvent.obtain(downTime, now, e.mAction, n, e.mProps,
                        e.mCoords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
                // Asynchronous injection keeps the thread from waiting on dispatch, so the next
                // event's delay starts right away; the event is recycled once handed over.
                im.injectInputEvent(event, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
                event.recycle();
            }
        }

        // Only the thread still named by sBear clears it and reports completion; one that stopBear
        // cleared, or a later launchBear replaced, ends without touching the indicator or the
        // loader.
        synchronized (BearScript.class) {
            if (sBear != this) {
                return;
            }
            sBear = null;
        }
        DemoApplication.getIndicatorView().setDemoPlaying(false);
        DemoModeScriptLoader.onComplete();
    }
}
