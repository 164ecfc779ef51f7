/*
 * Plays the video path passed in the "fileRes" extra full-screen and on a loop, over the lock
 * screen. A touch, the system bars coming back, or the broadcast sent by copyVideoToInternalUpdate
 * after a new video is installed all end playback through stopPlaying, which stores the stop time
 * in StartSessionTime. onCreate clears that key, so it is set only after playback has been
 * interrupted. The receiver is registered in onStart, guarded by a flag, and removed in onDestroy.
 */
package com.motorola.demomode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

public class VideoPlayer extends Activity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, View.OnTouchListener {
    private VideoView mVideoView;
    private SharedPreferences mSharedPrefs = null;
    private SharedPreferences.Editor mEditor = null;
    String mVideoPath = null;
    boolean navigationFlag = false;
    private BroadcastReceiver mVideoDownloadCompleteReceiver;
    /**
     * onStart can run several times before onDestroy, so this flag keeps the receiver from being
     * registered twice.
     */
    private boolean mReceiverRegister = false;
    Handler mHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.videoplayer);
        Bundle bunlde = getIntent().getExtras();
        if (bunlde != null) {
            mVideoPath = bunlde.getString("fileRes");
        } else {
            // Finishing inside onCreate skips onStart and onResume, so their uses of mVideoView
            // never run while it is unset.
            finish();
            return;
        }
        mVideoView = (VideoView) findViewById(R.id.myvideoview);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnTouchListener(this);
        mVideoView.setVideoPath(mVideoPath);

        mVideoDownloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action != null
                        && action
                                .equals("com.motorola.demomode.video_download_from_server_complete")) {
                    // Stops playing the old file once a newer video has been installed.
                    stopPlaying();
                }
            }
        };

        mSharedPrefs = getSharedPreferences("DemoModeSharedPref", Context.MODE_PRIVATE);
        mEditor = mSharedPrefs.edit();
        mEditor.remove("StartSessionTime").apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int vis) {
                // A value of 0 means every hiding flag was cleared, for example after the user
                // swipes the bars back in.
                if (vis == View.SYSTEM_UI_FLAG_VISIBLE) {
                    mVideoView.setVisibility(View.GONE);
                    stopPlaying();
                }
            }
        });
        mHandler = new Handler();
        // Posting the start runs it after onResume returns, once the view is resumed.
        mHandler.post(startVideo);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!mReceiverRegister) {
            // Only senders holding the DEMO_MODE permission can trigger this receiver.
            registerReceiver(
                    mVideoDownloadCompleteReceiver,
                    new IntentFilter(
                            "com.motorola.demomode.video_download_from_server_complete"),
                    "com.motorola.demomode.permission.DEMO_MODE", null);
            mReceiverRegister = true;
        }

        getWindow()
                .addFlags(
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        navigationFlag = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        Bundle bunlde = getIntent().getExtras();
        if (bunlde != null) {
            mVideoPath = bunlde.getString("fileRes");
            // Only the source changes here; onResume, which follows onNewIntent, posts the start
            // again.
            mVideoView.setVideoPath(mVideoPath);
        }
    }

    public void stopPlaying() {
        mVideoView.stopPlayback();
        mEditor.putLong("StartSessionTime", System.currentTimeMillis());
        mEditor.apply();
        finish();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Rarely reached, because onPrepared turns on looping; it finishes without writing
        // StartSessionTime.
        finish();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        stopPlaying();
        // Returning true consumes the touch so the view does nothing further with it.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.setLooping(true);
    }

    private Runnable startVideo = new Runnable() {
        @Override
        public void run() {
            mVideoView.start();
         }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws for a receiver that is not registered, so the flag is checked
        // first.
        if (mReceiverRegister) {
            unregisterReceiver(mVideoDownloadCompleteReceiver);
            mReceiverRegister = false;
        }
    }

}
