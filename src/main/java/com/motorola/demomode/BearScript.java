package com.motorola.demomode;

import android.content.Context;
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
 */
public class BearScript extends Thread {
    private static final String TAG = "BearScript";

    private static BearScript sBear = null;

    private final String mScript;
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
        synchronized (BearScript.class) {
            bear = sBear;
            sBear = null;
        }
        if (bear == null) {
            return;
        }
        Log.d(TAG, "stopBear " + bear.mScript);
        bear.mStopped = true;
        bear.interrupt();
        DemoModeScriptLoader.onInterrupted();
    }

    private InputStream open() throws IOException {
        if (mScript.indexOf("asset:") >= 0) {
            return DemoApplication.getApplication().getAssets()
                    .open(mScript.substring("asset:".length()));
        }
        return new FileInputStream(mScript);
    }

    @Override
    public void run() {
        int count = 1;
        float speed = 1;
        ArrayList<String[]> events = new ArrayList<String[]>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(open()))) {
            boolean inData = false;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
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
                    events.add(line.replaceAll("\\s", "").split(","));
                }
            }
        } catch (IOException | NumberFormatException e) {
            Log.e(TAG, "cannot read " + mScript, e);
        }

        DemoApplication.getIndicatorView().setDemoPlaying(true);
        InputManager im = (InputManager) DemoApplication.getApplication()
                .getSystemService(Context.INPUT_SERVICE);
        long downTime = SystemClock.uptimeMillis();
        for (int c = 0; c < count && !mStopped; c++) {
            for (String[] fields : events) {
                if (fields.length < 5 || (fields.length - 2) % 3 != 0) {
                    continue;
                }
                int n = (fields.length - 2) / 3;
                long delay;
                int action;
                int[] ids = new int[n];
                MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
                MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
                try {
                    delay = (long) (Long.parseLong(fields[0]) / speed);
                    action = Integer.parseInt(fields[1]);
                    for (int i = 0; i < n; i++) {
                        ids[i] = Integer.parseInt(fields[2 + 3 * i]);
                        props[i] = new MotionEvent.PointerProperties();
                        props[i].id = ids[i];
                        props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
                        coords[i] = new MotionEvent.PointerCoords();
                        coords[i].x = Float.parseFloat(fields[3 + 3 * i]);
                        coords[i].y = Float.parseFloat(fields[4 + 3 * i]);
                        coords[i].pressure = 1;
                        coords[i].size = 1;
                    }
                } catch (NumberFormatException e) {
                    Log.d(TAG, "skip line " + String.join(",", fields));
                    continue;
                }
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // stopBear interrupts the wait
                }
                if (mStopped) {
                    return;
                }
                DemoApplication.getIndicatorView().setPointer(action, n, ids, coords);
                long now = SystemClock.uptimeMillis();
                if (action == MotionEvent.ACTION_DOWN) {
                    downTime = now;
                }
                MotionEvent event = MotionEvent.obtain(downTime, now, action, n, props, coords,
                        0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
                im.injectInputEvent(event, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
                event.recycle();
            }
        }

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
