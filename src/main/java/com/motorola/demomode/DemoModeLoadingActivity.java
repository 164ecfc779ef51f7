/*
 * Shows a loading screen whose text reflects the download and preload state. It closes on a touch,
 * when it stops, or when the preload-complete broadcast arrives without the DOWNLOAD_STARTED
 * extra. The receiver is registered in onStart and unregistered either on completion or in onStop.
 * mReceiverRegister prevents registering twice or unregistering an unregistered receiver.
 */
package com.motorola.demomode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DemoModeLoadingActivity extends Activity {
    private BroadcastReceiver mPreloadCompleteReceiver;
    private DemoModeSettings mSettings;
    /**
     * Shared by the completion path and onStop so that only one of them unregisters.
     */
    private boolean mReceiverRegister = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);
        mSettings = DemoModeSettings.getInstance(getContentResolver(), getApplicationContext());
        updateStatusMessage(this);

        mPreloadCompleteReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && action.equals("com.motorola.demomode.preload_data_complete")) {
                    // DOWNLOAD_STARTED only refreshes the text; the screen and the receiver stay
                    // in place.
                    if (intent.hasExtra("DOWNLOAD_STARTED")) {
                        updateStatusMessage(DemoModeLoadingActivity.this);
                    } else {
                        /* unregister and finish on the UI thread */
                        runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                if (mReceiverRegister) {
                                    unregisterReceiver(mPreloadCompleteReceiver);
                                    mReceiverRegister = false;
                                }
                                finish();
                            }
                        } );
                    }
                }
            }
        };
        RelativeLayout dataloader = (RelativeLayout) findViewById(R.id.dataloader);
        dataloader.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                int eid = event.getAction();
                switch ( eid ) {
                    case MotionEvent.ACTION_DOWN:
                        // Any touch-down closes the screen; returning true consumes every touch
                        // event, including those that do not close it.
                        finish();
                }
                return true;
            }
        });
    }

    /**
     * Download progress takes priority: if "is_video_downloadeding" is true, it shows
     * download_in_progress. Otherwise it shows content_not_available when no video is available,
     * else preload_in_progress. For example, a false flag with a video present gives
     * preload_in_progress.
     */
    private void updateStatusMessage(final Context context){
        SharedPreferences sp = context.getSharedPreferences("DemoModeSharedPref",
                                    Context.MODE_PRIVATE);
        boolean inDownload = sp.getBoolean("is_video_downloadeding", false);
        TextView loadingStr = (TextView) findViewById(R.id.LoadingWarningText);
        if (inDownload) {
            loadingStr.setText(getString(R.string.download_in_progress));
        } else {
            if (!mSettings.isVideoAvailable(this)) {
                loadingStr.setText(getString(R.string.content_not_available));
            } else {
                loadingStr.setText(getString(R.string.preload_in_progress));
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        if (!mReceiverRegister) {
            registerReceiver(mPreloadCompleteReceiver, new IntentFilter(
                    "com.motorola.demomode.preload_data_complete"),
                    "com.motorola.demomode.permission.DEMO_MODE", null);
            mReceiverRegister = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mReceiverRegister) {
            unregisterReceiver(mPreloadCompleteReceiver);
            mReceiverRegister = false;
        }
        // Finishing here means the screen never comes back after leaving the foreground; returning
        // to it creates a new instance.
        finish();
    }
}
