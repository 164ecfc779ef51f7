/*
 * Plays one video full-screen in a system overlay window, driven mostly by callbacks. play() adds
 * mSurfaceView to the window manager, registers the surface callback and creates a MediaPlayer.
 * When the surface is created, that callback binds the player to the surface and sets the data
 * source. prepareAsync then leads to onPrepared, which notifies the caller's visible listener and
 * starts playback. On completion, stop() stops and releases the player and removes the view, and
 * then the caller's completion listener runs. createView() must have run before play(), because
 * attachView and getHolder use mSurfaceView without creating it.
 */
package com.motorola.demomode;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DemoModeMediaPlayer {

    private Context mContext = null;

    private Object mMediaLock = new Object();
    private MediaPlayer mMediaPlayer = null;
    private SurfaceView mSurfaceView = null;
    private SurfaceHolder mSurfaceHolder = null;

    /**
     * Set by play() before any player exists and cleared only at the end of stop(); reset() relies
     * on it to decide whether a teardown is needed.
     */
    boolean mPlaying = false;
    boolean mVideoPrepared = false;
    boolean mSurfacePrepared = false;
    boolean mFocused = false;
    boolean mLooping = false;

    FileInputStream mVideoFileStream = null;
    MediaPlayer.OnCompletionListener mCallerOnCompletionListener = null;
    MediaPlayer.OnCompletionListener mCallerOnVideoVisibleListener = null;

    // Video source: 1 = file, 2 = asset, 3 = resource
    int mVideoSource = 0;
    /**
     * Read only by the source-1 branch of setDataSource, which opens this path and passes the
     * file's full length.
     */
    String mVideoPath = null;
    String mVideoAsset = null;
    int mVideoResource = -1;
    
    
    /*** Constructor ***/
    
    public DemoModeMediaPlayer(Context context) {
        mContext = context;
    }

    /*** Public Methods ***/
    
    /**
     * Checks if current selected video is logo
     */
    public boolean isPlayingLogo() {
        // Source 2 (asset) counts as the logo, so playback from a file path reports false here.
        return mVideoSource == 2;
    }

    /**
     * Checks if media player is currently playing
     */
    public boolean isPlaying() {
        return mPlaying;
    }

    /**
     * Sets the asset to be used for the logo
     */
    public void setVideoAsset(String logoAsset) {
        // Switching the source to 2 makes the next setDataSource take the asset branch.
        mVideoSource = 2;
        mVideoAsset = logoAsset;
    }

    /**
     * Plays video
     */
    public void play(boolean looping) {
        // Set first so that reset() still tears everything down even if the surface callback never
        // fires.
        mPlaying = true;
        mLooping = looping;

        // Order matters: attachView needs the view from createView, getHolder registers the
        // callback that later calls preparePlayer and setDataSource, and createPlayer supplies the
        // mMediaPlayer those steps use.
        attachView();
        getHolder();
        createPlayer();
    }

    /**
     * Stops video
     */
    public void stop() {
        // Stopping comes before release; releasePlayer nulls mMediaPlayer, so repeated stop()
        // calls skip stopPlay and releasePlayer.
        stopPlay();
        releasePlayer();
        detachView();
        mPlaying = false;
    }

    /**
     * Reset the player
     */
    public void reset() {
        // stop() on an idle player would still detach the view; this guard skips the whole
        // teardown when nothing was started.
        if (mPlaying) {
            stop();
        }
    }

    /*** SurfaceView Management ***/

    /**
     * Create SurfaceView instance
     */
    public SurfaceView createView() {
        if (DEBUG) Log.d(TAG, "createView");

        // Each call replaces the held view; a previous view that was added to the window is not
        // removed here.
        mSurfaceView = new SurfaceView(mContext);

        return mSurfaceView;
    }

    public SurfaceView getSurfaceView() {
        if (DEBUG) Log.d(TAG, "getSurfaceView");
        return mSurfaceView;
    }

    /**
     * Destroy SurfaceView instance
     */
    public void destroyView() {
        if (DEBUG) Log.d(TAG, "destroyView");

        // Only drops the references and does not remove the view from the window, so stop() should
        // come first while playing.
        mSurfaceView = null;
        mSurfaceHolder = null;
    }

    /**
     * Attach SurfaceView to Window
     */
    public void attachView() {
        if (DEBUG) Log.d(TAG, "attachView");

        View v = mSurfaceView;

        WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
        WindowManager mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        // The overlay type draws above other windows, and the not-focusable and not-touchable
        // flags let input pass through to what lies beneath. KEEP_SCREEN_ON holds the display on
        // while the video shows. The default LayoutParams size is MATCH_PARENT, so the view covers
        // the screen.
        mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        mParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        mParams.gravity = Gravity.TOP | Gravity.LEFT;
        mParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        mWindowManager.addView(v, mParams);

        v.setVisibility(View.VISIBLE);
    }

    /**
     * Detach SurfaceView from Window
     */
    public void detachView() {
        if (DEBUG) Log.d(TAG, "detachView");

        View v = mSurfaceView;
        // Any failure from removeView, such as a view that is not attached, is swallowed, so
        // detaching twice is harmless.
        v.setVisibility(View.INVISIBLE);

        WindowManager mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        try {
            mWindowManager.removeView(v);
        } catch(Exception e) {

        }
    }

    /*** SurfaceHolder Management ***/

    /**
     * Get SurfaceHolder from SurfaceView
     */
    public SurfaceHolder getHolder() {
        if (DEBUG) Log.d(TAG, "getHolder");

        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(mSurfaceHolderCallback);

        return mSurfaceHolder;
    }

    /**
     * Create MediaPlayer instance
     */
    public MediaPlayer createPlayer() {
        if (DEBUG) Log.d(TAG, "createPlayer");

        mMediaPlayer = new MediaPlayer();
        // Clearing the flag makes the next surfaceCreated run the data-source setup for this new
        // player.
        mIsDataSourceSet = false;
        return mMediaPlayer;
    }

    /**
     * Release MediaPlayer instance
     */
    public void releasePlayer() {
        if (DEBUG) Log.d(TAG, "releasePlayer");
        if (mMediaPlayer != null) {
            MediaPlayer p = mMediaPlayer;
            // The player is reset and detached from the surface before release, so it no longer
            // draws to the holder.
            p.reset();
            p.setDisplay(null);
            p.release();
            mMediaPlayer = null;
        }
    }

    /*** MediaPlayer Management ***/

    /**
     * Prepare MediaPlayer instance
     */
    public void preparePlayer() {
        if (DEBUG) Log.d(TAG, "preparePlayer");
        // Must run before setDataSource/prepareAsync so that decoded frames go to the overlay
        // surface.
        mMediaPlayer.setDisplay(mSurfaceHolder);
    }

    /**
     * This function waits the SURFACE to be ready
     */
    void waitSurface() {
        synchronized (this) {
            while (mSurfacePrepared == false) {
                try {
                    this.wait(50);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Set data source for MediaPlayer instance
     */
    public void setDataSource() {
        if (DEBUG) Log.d(TAG, "setDataSource");
        MediaPlayer p = mMediaPlayer;
        try {
            switch (mVideoSource) {
                case 1:
                    Log.d(TAG, "video file: " + mVideoPath);

                    // Gets the length of file
                    File f = new File(mVideoPath);

                    // The stream is kept in a field because the player reads through its
                    // descriptor. Its length is taken from the File, so the whole file plays from
                    // offset 0.
                    mVideoFileStream = new FileInputStream(mVideoPath);
                    p.setDataSource(mVideoFileStream.getFD(), 0, f.length());
                    break;

                case 2: {
                    AssetManager assetManager = DemoApplication.getApplication().getAssets();
                    Log.d(TAG, "video asset: " + mVideoAsset);

                    // An asset arrives as a descriptor plus an offset and length inside the
                    // package file.
                    AssetFileDescriptor afd = assetManager.openFd(mVideoAsset);
                    p.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                }
                    break;

                case 3:
                    Log.d(TAG, "video resource(To be supported): " + mVideoResource);
                    // Caught below, so the resource source only logs: the player stays unprepared
                    // and mIsDataSourceSet stays false.
                    throw new IllegalArgumentException("not supported");

                default:
                    // With no source chosen (0), prepareAsync is reached without a data source,
                    // throws IllegalStateException, and that is caught and logged.
                    break;
            }

            // With looping on, MediaPlayer does not deliver onCompletion, so playback runs until
            // stop() is called.
            p.setLooping(mLooping);
            p.setOnPreparedListener(mPreparedListener);
            p.setOnCompletionListener(mCompletionListener);
            p.setOnErrorListener(mErrorListener);
            p.prepareAsync();

            // Set only after every step succeeded, so a later surfaceCreated retries the setup
            // after a failure.
            mIsDataSourceSet = true;
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "startPlay", e);
        } catch (IllegalStateException e) {
            Log.d(TAG, "startPlay", e);
        } catch (IOException e) {
            Log.d(TAG, "startPlay", e);
        }
    }

    /**
     * Start to play the video
     */
    public void startPlay() {
        if (DEBUG) Log.d(TAG, "startPlay");
        mMediaPlayer.start();
    }

    /**
     * Stop to play the video
     */
    public void stopPlay() {
        if (DEBUG) Log.d(TAG, "stopPlay");
        MediaPlayer p = mMediaPlayer;
        if (p != null) {
            p.stop();
        }
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mCallerOnCompletionListener = listener;
    }

    public void setOnVideoVisibleListener(MediaPlayer.OnCompletionListener listener) {
        mCallerOnVideoVisibleListener = listener;
    }

    boolean mIsDataSourceSet = false;

    /*** SurfaceHolder callbacks ***/

    SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (DEBUG) Log.d(TAG, "surfaceCreated");
            // A surface can be created again for the same player; the flag prevents a second
            // setDataSource on a player that is already initialized.
            if (!mIsDataSourceSet) {
                preparePlayer();
                setDataSource();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (DEBUG) Log.d(TAG, "surfaceDestroyed");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format,
                int width, int height) {
            if (DEBUG) Log.d(TAG, "surfaceChanged");

        }
    };

    /*** MediaPlayer Callbacks ***/

    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (DEBUG) Log.d(TAG, "onPrepared");

            // Fired just before start so the caller knows the overlay is about to show video; it
            // reuses the completion listener type.
            if (mCallerOnVideoVisibleListener != null) {
                mCallerOnVideoVisibleListener.onCompletion(mp);
            }

            startPlay();
        }
    };

    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (DEBUG) Log.d(TAG, "onCompletion");

            // Stop playing
            stop();

            // stop() has already released the player and removed the view, so this listener sees
            // isPlaying() false and gets a released mp.
            if (mCallerOnCompletionListener != null) {
                mCallerOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (DEBUG) Log.d(TAG, "onError " + what + " " + extra);
            // Returning false makes MediaPlayer also call onCompletion, which runs the normal stop
            // path.
            return false;
        }
    };

    private static final String TAG = "DemoModeMediaPlayer";
    private static final boolean DEBUG = true;
}
