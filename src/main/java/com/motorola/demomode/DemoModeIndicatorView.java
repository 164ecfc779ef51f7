/*
 * Draws a touch-pointer icon, a demo title and a notice panel in two system overlay windows, and
 * coordinates video playback through a DemoModeMediaPlayer and a raw MediaPlayer. The constructor
 * starts a maximum-priority thread that prepares a Looper, inflates and adds both windows, creates
 * the event queue and a Handler, then wakes the waiting constructor. Callers on any thread feed
 * touches through setPointer, which copies them into a locked queue and sends one message per
 * event, so runEventCycle applies them one at a time on the view thread. Most visibility and
 * playback changes are posted as Runnables to that same Handler, while mMediaLock guards the
 * playback flags and the raw player across threads. Once Looper.loop returns, destroyView removes
 * the windows and clears the references.
 */
package com.motorola.demomode;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import junit.framework.Assert;

public class DemoModeIndicatorView {

    private Context mContext;
    final static String TAG = "DemoModeIndicatorView";

    /**
     * Monitor for the startup handshake: the view thread holds it for its whole setup block, and
     * the constructor waits on it.
     */
    final Object mLock = new Object();

    private WindowManager mWindowManager = null;
    private LayoutInflater mInflater = null;
    private WindowManager.LayoutParams mParams;
    /**
     * Pending pointer events; null before createEventQueue and after destroyView, and both
     * setPointer and runEventCycle treat null as "drop everything".
     */
    private BearEventQueue mQ = null;
    /**
     * Read by runEventCycle; while true, queued events stay in the queue unprocessed.
     */
    private boolean mIsStopping = false;

    /**
     * Bound to the view thread's looper, so every message it receives runs runEventCycle there,
     * and posted Runnables run on that thread too.
     */
    private Handler mCycleHandler = null;

    /**
     * Icon size in pixels, read again on each adjustPointerToScreen call because it is 0 until the
     * icon has been laid out.
     */
    int mPointerIconWidth = 0;
    int mPointerIconHeight = 0;
    /**
     * Correction between raw touch coordinates and the icon's setX/setY values, learned by
     * adjustPointerToScreen and kept for later events.
     */
    int mOnScreenOffsetX = 0;
    int mOnScreenOffsetY = 0;

    boolean mPointerVisible = false;

    // UI objects
    private RelativeLayout mRootView;
    /**
     * Static and only read here; while it is 0 the title keeps its own minimum height.
     */
    private static int sStatusBarHeight;
    private ImageView mPointerIcon;

    private TextView mDemoTitle;

    /**
     * Set under mLock by the view thread; the constructor keeps waiting while it and mMediaView
     * are both null.
     */
    Looper mViewLooper = null;

    // for notice
    private View mNoticeContainer;
    private View mNoticeView;
    private View mNoticeText;
    private View mNoticeIcon;

    DemoModeMediaPlayer mDemoModeMediaPlayer;

    // media
    private RelativeLayout mMediaCoverRootView;
    private SurfaceView mMediaView;
    private FrameLayout mMediaViewContainer;
    /**
     * Guards mMediaPlayer, the playing and prepared flags, and the wait in mCompletionListener for
     * the player to be released.
     */
    private Object mMediaLock = new Object();
    /**
     * isPlayingVideo reports playback from this being non-null; stopVideo releases it, nulls it
     * and notifies mMediaLock waiters.
     */
    private MediaPlayer mMediaPlayer = null;
    boolean mPlaying = false;
    boolean mVideoPrepared = false;
    boolean mSurfacePrepared = false;
    boolean mFocused = false;

    /**
     * Posted 350 ms after a release; it hides the icon only if the icon is still visible and its
     * background is an AnimationDrawable, otherwise it leaves the icon shown.
     */
    Runnable delayHidePointer = new Runnable() {
        public void run() {
            if (mPointerVisible) {
                Drawable curDrawable = mPointerIcon.getBackground();
                Log.d(TAG, "animation drawable? " + curDrawable+" "+(curDrawable instanceof AnimationDrawable));
                if(curDrawable != null && curDrawable instanceof AnimationDrawable) {
                    mPointerIcon.setVisibility(View.INVISIBLE);
                    mPointerVisible = false;
                    Log.d(TAG, "now hide pointer");
                } else {
                    Log.d(TAG, "skip hide pointer");
                }
            }
        }
    };

    /**
     * Snapshot of one touch event: count is the number of pointers kept, and ids and pointerCoords
     * hold copies of that many entries, or are null when count is 0.
     */
    public class BearEvent {
        int action;
        int count;
        int[] ids;
        MotionEvent.PointerCoords[] pointerCoords;
    }

    /**
     * FIFO of events; addLast appends through add, so order is kept. It has no locking of its own,
     * and callers synchronize on the instance.
     */
    public class BearEventQueue extends LinkedList<BearEvent> {
        public void addLast(BearEvent e) {
            super.add(e);
        }
    }

        /**
         * Returns only after the view thread has finished its setup block: the thread holds mLock
         * from setting mViewLooper until notifyAll, so the loop below either finds mViewLooper set
         * or waits until that block ends.
         */
        public DemoModeIndicatorView(Context context)
        {
            mPointerIcon = null;
            mRootView = null;
            mWindowManager = null;

            mParams = new WindowManager.LayoutParams();
            mContext = context;

            // Created before the thread starts because the thread calls its createView and
            // createView reads its surface view.
            mDemoModeMediaPlayer=new DemoModeMediaPlayer(context);

            mThread = new Thread() {
                public void run() {
                    mWindowManager = (WindowManager) mContext
                            .getSystemService(Context.WINDOW_SERVICE);
                    mInflater = (LayoutInflater)mContext
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    synchronized (mLock) {
                        // Binds a looper to this thread; the Handler built below and the windows
                        // added here are served by it.
                        Looper.prepare();
                        Looper loop = Looper.myLooper();

                        mViewLooper = loop;
                        if (loop != null) {

                            // Both layouts must be inflated before createView, which adds them to
                            // the window manager.
                            mMediaCoverRootView = (RelativeLayout) mInflater
                                    .inflate(R.layout.media_cover, null);
                            mRootView = (RelativeLayout) mInflater
                                    .inflate(R.layout.pointer_indicator, null);

                            // The player's view is created first because createView takes its
                            // surface view and asserts it is non-null.
                            mDemoModeMediaPlayer.createView();
                            createView();
                            createEventQueue();

                            // The message content is ignored; each message drains exactly one
                            // event from the queue.
                            mCycleHandler = new Handler(loop) {
                                 @Override
                                 public void handleMessage(Message msg) {
                                    runEventCycle();
                                 }
                            };
                        } else {
                            Assert.assertNotNull(loop);

                            mCycleHandler = new Handler();
                        }
                        // Queues an event with no pointers; runEventCycle only logs it, because
                        // events with count 0 change nothing.
                        setPointer(MotionEvent.ACTION_UP,0,null,null);
                        mLock.notifyAll();
                    }

                    // Blocks here processing messages; destroyView runs only after the loop
                    // returns.
                    Looper.loop();

                    destroyView();
                }
            };

            mThread.setPriority(Thread.MAX_PRIORITY);
            mThread.start();
            synchronized (mLock) {
                while (mViewLooper == null
                        && mMediaView == null) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }

    Thread mThread;

        /**
         * Places the icon so its centre lands on the touch point. Example: 40x40 icon, offsets 0,
         * touch (100,200), and the icon reads back at screen (100,250); the expected top-left is
         * (80,180), so offsetX becomes 20 and offsetY 70, and the icon is set to (80,130). Later
         * touches reuse these offsets and land without a correction.
         */
        MotionEvent.PointerCoords adjustPointerToScreen(MotionEvent.PointerCoords p) {
            MotionEvent.PointerCoords res = new MotionEvent.PointerCoords();

            mPointerIconWidth = mPointerIcon.getWidth();
            mPointerIconHeight = mPointerIcon.getHeight();
            int[] pointerOnScreen = new int[2];

            res.x = p.x-mOnScreenOffsetX;
            res.y = p.y-mOnScreenOffsetY;
            mPointerIcon.setX((int) res.x);
            mPointerIcon.setY((int) res.y);
            mPointerIcon.getLocationOnScreen(pointerOnScreen);
            // Compares the expected top-left (touch minus half the icon size) with where the icon
            // actually sits on screen, and folds any difference into the offsets.
            if (p.x - mPointerIconWidth / 2 != pointerOnScreen[0] ||
                p.y - mPointerIconHeight / 2 != pointerOnScreen[1]) {
                mOnScreenOffsetX -= p.x - mPointerIconWidth / 2 - pointerOnScreen[0];
                mOnScreenOffsetY -= p.y - mPointerIconHeight / 2 - pointerOnScreen[1];
                res.x = p.x-mOnScreenOffsetX;
                res.y = p.y-mOnScreenOffsetY;
                mPointerIcon.setX((int) res.x);
                mPointerIcon.setY((int) res.y);
            }

            return res;

        }

        /**
         * Handles at most one event per message. On an empty queue, getFirst throws
         * NoSuchElementException, which is caught and leaves ev null.
         */
        void runEventCycle() {
                if (mIsStopping)
                    return;
                if (mQ == null)
                    return;

                BearEvent ev = null;

                try {
                    synchronized (mQ) {
                        ev = mQ.getFirst();
                        if (ev != null)
                            mQ.removeFirst();
                    }
                } catch (NoSuchElementException e) {
                }

                // Events with count 0, including those built from empty or invalid pointer data,
                // only log "no pointer".
                if (ev != null && ev.count > 0) {
                    if (ev.action == MotionEvent.ACTION_DOWN) {
                        Log.d(TAG, "some pointer(" + ev.count + ") contacted");
                        // Only the first pointer drives the icon; further pointers are ignored.
                        adjustPointerToScreen(ev.pointerCoords[0]);
                        mPointerIcon.setBackgroundResource(R.drawable.pointerpress);
                        if (!mPointerVisible) {
                           mPointerIcon.setVisibility(View.VISIBLE);
                           // While the media container is visible, the cover window is made
                           // visible along with it.
                           if(mMediaViewContainer.getVisibility()==View.VISIBLE) {
                              mMediaViewContainer.setVisibility(View.VISIBLE);
                              mMediaCoverRootView.setVisibility(View.VISIBLE);
                           }
                           mPointerVisible = true;
                           Log.d(TAG, "show pointer");
                        } else {
                           Log.d(TAG, "move pointer");
                        }
                        mPointerIcon.invalidate();
                        mPointerIcon.requestLayout();
                    } else if (ev.action == MotionEvent.ACTION_MOVE) {
                        Log.d(TAG, "some pointer(" + ev.count + ") contacted");
                        adjustPointerToScreen(ev.pointerCoords[0]);
                        mPointerIcon.setBackgroundResource(R.drawable.pointerpress);
                        mPointerIcon.invalidate();
                        mPointerIcon.requestLayout();
                    } else if (ev.action == MotionEvent.ACTION_UP) {
                        // Always true here because the outer branch already requires count > 0;
                        // the icon is shown at the release point if it was hidden.
                        if(ev.count>0) {
                           adjustPointerToScreen(ev.pointerCoords[0]);
                           if(!mPointerVisible){
                             mPointerIcon.setVisibility(View.VISIBLE);
                             if(mMediaViewContainer.getVisibility()==View.VISIBLE) {
                                mMediaViewContainer.setVisibility(View.VISIBLE);
                                mMediaCoverRootView.setVisibility(View.VISIBLE);
                             }
                             mPointerVisible = true;
                             Log.d(TAG, "delay for released pointer");
                           }
                        }
                        mPointerIcon.setBackgroundResource(R.drawable.pointerrelease);
                        Drawable curDrawable = mPointerIcon.getBackground();
                        Log.d(TAG, "animation drawable? " + curDrawable+" "+(curDrawable instanceof AnimationDrawable));
                        // Only an AnimationDrawable background starts the release animation and
                        // schedules delayHidePointer; any other background stays and the icon
                        // remains visible.
                        if(curDrawable != null && curDrawable instanceof AnimationDrawable) {
                            AnimationDrawable animation = (AnimationDrawable) curDrawable;
                            animation.start();
                            // Posted on the same handler, so the hide runs on the view thread
                            // after any events already queued before it.
                            mCycleHandler.postDelayed(delayHidePointer, 350);
                        }
                    }
                } else {
                    Log.d(TAG, "no pointer");
                }
        }

        /**
         * Runs on the view thread once the loop ends. mQ is nulled first so that later setPointer
         * calls drop their events; the windows are removed before mWindowManager is cleared.
         */
        public void destroyView() {
                mQ = null;
                mPointerIcon = null;

                mWindowManager.removeView(mMediaCoverRootView);
                mWindowManager.removeView(mRootView);
                mDemoModeMediaPlayer.destroyView();
                mDemoModeMediaPlayer = null;
                mRootView = null;
                mInflater = null;
                mWindowManager = null;
        }

        public void createEventQueue() {
            mQ = new BearEventQueue();
        }

        /**
         * Detaches the surface view from its container and removes both windows; stopVideo follows
         * this with createView to add them again.
         */
        public void removeView() {
            mMediaViewContainer.removeView(mMediaView);
            mWindowManager.removeView(mMediaCoverRootView);
            mWindowManager.removeView(mRootView);
        }

        /**
         * Adds the cover window as TYPE_SYSTEM_OVERLAY, then the root as TYPE_SYSTEM_ERROR,
         * reusing mParams for both; both are non-focusable and non-touchable, so touches pass
         * through to the apps below. It needs both layouts inflated and mWindowManager set, and
         * each required child lookup is asserted, throwing AssertionFailedError if the id is
         * absent.
         */
        public void createView() {
            Log.d(TAG, "onCreate start");

            mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            mParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            mParams.gravity = Gravity.TOP | Gravity.LEFT;
            mWindowManager.addView(mMediaCoverRootView, mParams);
            mMediaCoverRootView.setVisibility(View.INVISIBLE);

            mMediaView = mDemoModeMediaPlayer.getSurfaceView();

            Assert.assertNotNull(mMediaView);
            mMediaViewContainer = (FrameLayout)mRootView.findViewById(R.id.media_container);
            Assert.assertNotNull(mMediaViewContainer);
            mNoticeContainer=mRootView.findViewById(R.id.notice_container);
            Assert.assertNotNull(mNoticeContainer);
            mNoticeView=mRootView.findViewById(R.id.notice_view);
            Assert.assertNotNull(mNoticeView);
            mNoticeIcon=mRootView.findViewById(R.id.notice_icon);
            Assert.assertNotNull(mNoticeIcon);
            mNoticeText=mRootView.findViewById(R.id.notice_text);
            Assert.assertNotNull(mNoticeText);

            mDemoTitle = (TextView) mRootView
                    .findViewById(R.id.demo_title);
            Assert.assertNotNull(mDemoTitle);

            // Pins the title to the screen origin before it is hidden.
            placeDemoTitleOnStatusBar();
            mDemoTitle.setVisibility(View.INVISIBLE);

            mPointerIcon = (ImageView) mRootView
                    .findViewById(R.id.pointer_icon);
            mPointerIcon.setVisibility(View.INVISIBLE);

            // Usually 0 here, before layout; adjustPointerToScreen reads the size again.
            mPointerIconWidth = mPointerIcon.getWidth();
            mPointerIconHeight = mPointerIcon.getHeight();

            mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            mParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            mParams.gravity = Gravity.TOP | Gravity.LEFT;
            mWindowManager.addView(mRootView, mParams);
            mRootView.setVisibility(View.VISIBLE);
            Log.d(TAG, "create view: " + mRootView
                    + " on windowmanager " + mWindowManager
                    + " icon(" + mPointerIconWidth + ", "
                    + mPointerIconHeight + ")");
        }

        /**
         * Callable from any thread. A positive count with null or empty arrays becomes 0, and
         * otherwise count is clamped to the shorter array. Example: count 3, ids length 2 and
         * coordinates length 5 give count 2. Only x and y are copied, so later changes to the
         * caller's arrays do not affect queued events.
         */
        public void setPointer(int action, int count, int[] ids,
                MotionEvent.PointerCoords[] pointerCoords) {

            Log.d(TAG,"addPointer: "+Arrays.toString(ids)+", "+Arrays.toString(pointerCoords));

            // Once destroyView clears mQ, new pointer events are dropped.
            if (mQ == null)
                return;

            BearEvent e = new BearEvent();

            if (count > 0
                    && ((ids == null || pointerCoords == null 
                    || ids.length == 0 || pointerCoords.length == 0))) {
                count = 0;
            }

            if (count > 0) {
                if (count > ids.length) {
                    count = ids.length;
                }
                if (count > pointerCoords.length) {
                    count = pointerCoords.length;
                }

                e.action = action;
                e.count = count;
                e.ids = new int[count];
                e.pointerCoords = new MotionEvent.PointerCoords[count];

                for (int i = 0; i < count; i++) {
                    e.ids[i] = ids[i];
                    e.pointerCoords[i] = new MotionEvent.PointerCoords();
                    e.pointerCoords[i].x = pointerCoords[i].x;
                    e.pointerCoords[i].y = pointerCoords[i].y;
                }
            } else {
                // With no pointers, action is left at its default 0; this does not matter because
                // runEventCycle ignores events with count 0.
                e.count = 0;
                e.ids = null;
                e.pointerCoords = null;
            }

            // Appending and sending the message under the same lock keeps one message for each
            // queued event.
            synchronized (mQ) {
                mQ.addLast(e);
                mCycleHandler.sendEmptyMessage(0);
            }
        }

    private void setDemoPlayingVisibility(int visible) {
        mDemoTitle.setVisibility(visible);
    }

    /**
     * Showing the splash hides the media container and cover window; hiding it touches only the
     * notice container.
     */
    public void setDemoSplashCardVisibility(boolean flag) {
        Log.d(TAG, "setDemoSplashCardVisibility "+flag);
        final boolean isVisibility = flag;
        mCycleHandler.post(new Runnable() {
            public void run() {
                if (isVisibility) {
                    mNoticeContainer.setVisibility(View.VISIBLE);
                    if (mMediaViewContainer.getVisibility()==View.VISIBLE) {
                        mMediaViewContainer.setVisibility(View.INVISIBLE);
                    }
                    if (mMediaCoverRootView.getVisibility()==View.VISIBLE) {
                        mMediaCoverRootView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    mNoticeContainer.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Playing shows the title (and the cover window when the media container is visible); stopping
     * hides the title and pointer and resets mPointerVisible so the next press shows the icon
     * again.
     */
    public void setDemoPlaying(boolean flag) {
        Log.d(TAG, "setDemoPlaying "+flag);
        final boolean isPlaying = flag;
        mCycleHandler.post(new Runnable() {
            public void run() {
                if (isPlaying) {
                    setDemoPlayingVisibility(View.VISIBLE);
                    if(mMediaViewContainer.getVisibility()==View.VISIBLE) {
                        mMediaViewContainer.setVisibility(View.VISIBLE);
                        mMediaCoverRootView.setVisibility(View.VISIBLE);
                   }
                } else {
                    setDemoPlayingVisibility(View.INVISIBLE);
                    mPointerIcon.setVisibility(View.INVISIBLE);
                    mPointerVisible = false;
                }
            }
        });
    }

        /**
         * Same correction as for the pointer: the title is set to (0,0), its screen location is
         * read back, and it is moved by the negated offset. Example: it reads (0,24), so it is
         * moved to y = -24 and sits at the top edge.
         */
        MotionEvent.PointerCoords placeDemoTitleOnStatusBar() {
            MotionEvent.PointerCoords res = new MotionEvent.PointerCoords();
            int[] pointerOnScreen = new int[2];

            res.x = 0;
            res.y = 0;
            mDemoTitle.setX((int) res.x);
            mDemoTitle.setY((int) res.y);
            mDemoTitle.getLocationOnScreen(pointerOnScreen);
            if (pointerOnScreen[0] != 0 || pointerOnScreen[1] != 0) {
                res.x = -pointerOnScreen[0];
                res.y = -pointerOnScreen[1];
                mDemoTitle.setX((int) res.x);
                mDemoTitle.setY((int) res.y);
            }
            adjustStatusBarHeight();

            return res;
        }

        public void adjustStatusBarHeight() {
            if(sStatusBarHeight!=0){
                mDemoTitle.setMinimumHeight(sStatusBarHeight);
            }
        }

    /**
     * Posts the start to the view thread; there, under mMediaLock, it shows the surface view,
     * hides the cover and notice, binds the raw player's display, starts it and sets mPlaying. It
     * needs mMediaPlayer to be non-null by the time the Runnable runs.
     */
    void startVideo() {
        mCycleHandler.post(new Runnable() {
            public void run() {
                synchronized (mMediaLock) {
                    Log.d(TAG, "dev01: start logo "+isPlayingLogo());
                    mMediaView.setVisibility(View.VISIBLE);
                    mMediaCoverRootView.setVisibility(View.INVISIBLE);
                    mNoticeContainer.setVisibility(View.INVISIBLE);
                    // Called before the holder is taken, so the display is bound only after this
                    // call returns.
                    mDemoModeMediaPlayer.waitSurface();
                    SurfaceHolder theholder = mMediaView.getHolder();

                    mMediaPlayer.setDisplay(theholder);
                    setSurfacePrepared();
                    Log.d(TAG, "dev01: hold it "+theholder);
                    mMediaPlayer.start();
                    debugallview();
                    mPlaying = true;
                    // The logo's start also launches the setup-home script.
                    if(isPlayingLogo()) {
                        DemoModeScriptLoader.startSetupHomeScript();
                    }
                }
            }
        });
    }

    /**
     * Records that the video is ready and starts it unless it is already playing, so a repeated
     * prepared callback does not restart it.
     */
    void setVideoPrepared() {
        synchronized(mMediaLock) {
            Log.d(TAG, "setVideoPrepared "+mPlaying+" "+mSurfacePrepared+" "+mVideoPrepared+" "+mVideoPrepared);
            mVideoPrepared = true;
            if(!mPlaying) {
                Log.d(TAG, "start video onPreapred");
                startVideo();
            }
        }
    }

    /**
     * Only records that the surface is ready and logs; playback is started from setVideoPrepared.
     */
    void setSurfacePrepared() {
        synchronized(mMediaLock) {
            Log.d(TAG, "setVideoPrepared "+mPlaying+" "+mSurfacePrepared+" "+mVideoPrepared+" "+mVideoPrepared);
            mSurfacePrepared = true;
            if(!mPlaying) {
                if (mVideoPrepared) {
                    Log.d(TAG, "start video onFocused");
                }
            }
        }
    }

    /**
     * Completion handler that hides the notice, the media container and the cover window.
     */
    private MediaPlayer.OnCompletionListener mVideoVisibleListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            synchronized (mMediaLock) {
               mNoticeContainer.setVisibility(View.INVISIBLE);
               mMediaViewContainer.setVisibility(View.INVISIBLE);
               mMediaCoverRootView.setVisibility(View.INVISIBLE);
            }
        }
    };

   /**
    * Posts cleanup to the view thread (hide the surface, broadcast completion, close the file
    * stream, clear mPlaying), then blocks the calling thread until mMediaPlayer is null, and
    * finally starts the script for the logo.
    */
   private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            synchronized (mMediaLock) {

                Log.d(TAG, "onCompletion of Logo5 playing");
                mCycleHandler.post(new Runnable() {
                    public void run() {
                        synchronized (mMediaLock) {
                            mMediaLock.notifyAll();
                            mMediaView.setVisibility(View.INVISIBLE);
                            Log.d(TAG, "media view invisible");
                            if(DemoModeIndicatorView.this.isPlayingLogo()) {
                               DemoApplication.getApplication().sendBroadcast(new Intent("com.motorola.demomode.play_logo_complete"));
                            }else {
                               DemoApplication.getApplication().sendBroadcast(new Intent("com.motorola.demomode.play_video_complete"));
                               // The container is hidden only for a regular video; after the logo
                               // only the surface view is hidden.
                               mMediaViewContainer.setVisibility(View.INVISIBLE);
                            }
                            if(mVideoFileStream!=null) {
                                try{
                                    mVideoFileStream.close();
                                }catch(IOException e) {
                                    Log.d(TAG, "fail to close video file stream");
                                }
                                mVideoFileStream=null;
                            }
                            mPlaying = false;
                        }
                    }
                });
            }

            // wait until the media player has been released
            synchronized (mMediaLock) {
                // Checked in a loop because the notifyAll in the posted cleanup can wake this
                // waiter while mMediaPlayer is still set; only stopVideo nulls it.
                while (mMediaPlayer != null) {
                    try {
                        mMediaLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            if(DemoModeIndicatorView.this.isPlayingLogo()) {
                DemoModeScriptLoader.startScript();
            }
        }
    };

    /**
     * Forwards readiness to the view thread, so setVideoPrepared and any startVideo it triggers
     * are queued there.
     */
    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {

        public void onPrepared(MediaPlayer mp) {

            Log.d(TAG, "onPrepared of Logo5 playing");
            synchronized (mMediaLock) {

                Log.d(TAG, "onPrepared of Logo5 playing. lock ok");
                mCycleHandler.post(new Runnable() {
                    public void run() {
                        setVideoPrepared();
                        Log.d(TAG, "dev01: surface prepared. " + mMediaView.getWidth() +" X "+ mMediaView.getHeight());
                    }
                });
            }
        }
    };

    /**
     * Closed and set to null both on completion and in stopVideo; a failed close is only logged.
     */
    FileInputStream mVideoFileStream = null;

    /**
     * Non-null once the constructor returns, since the constructor waits for createView to finish.
     */
    public View getNoticeContainer() {
        return mNoticeContainer;
    }

    public View getNoticeView() {
        return mNoticeView;
    }

    public View getNoticeIcon() {
        return mNoticeIcon;
    }

    public View getNoticeText() {
        return mNoticeText;
    }

    /**
     * Asks the DemoModeMediaPlayer, not the raw player.
     */
    public boolean isPlayingLogo () {
        return mDemoModeMediaPlayer.isPlayingLogo();
    }

    /**
     * Reflects only the raw MediaPlayer; playback through DemoModeMediaPlayer is checked
     * separately with its isPlaying.
     */
    public boolean isPlayingVideo () {
        return mMediaPlayer != null;
    }

    /**
     * Hides every overlay element on the view thread and clears mPointerVisible so the next press
     * shows the icon again.
     */
    public void resetViews() {
        mCycleHandler.post(new Runnable() {
                @Override
                public void run() {
                      mPointerIcon.setVisibility(View.INVISIBLE);
                      mPointerVisible = false;
                      mMediaView.setVisibility(View.INVISIBLE);
                      mMediaViewContainer.setVisibility(View.INVISIBLE);
                      mNoticeContainer.setVisibility(View.INVISIBLE);
                      mMediaCoverRootView.setVisibility(View.INVISIBLE);
                }
            });
    }


    /**
     * Starts the setup-home script at once on the caller's thread; the player setup runs later on
     * the view thread, with both listeners installed before play so its completion is handled.
     */
    public void playLogo() {
        DemoModeScriptLoader.startSetupHomeScript();
        mCycleHandler.post(new Runnable() {
            @Override
            public void run() {
                mDemoModeMediaPlayer.reset();
                mDemoModeMediaPlayer.setVideoAsset(DemoApplication.getApplication().getResources().getString(
                                R.string.demo_logo_asset_file));
                mDemoModeMediaPlayer.setOnCompletionListener(mCompletionListener);
                mDemoModeMediaPlayer.setOnVideoVisibleListener(mVideoVisibleListener);
                mDemoModeMediaPlayer.play(false);
            }
        });
    }

    /**
     * Checks the two players independently, so both cancel paths can be posted. The checks run
     * under mMediaLock on the caller's thread, while the actual stops happen later on the view
     * thread.
     */
    public void stopVideo() {
        synchronized (mMediaLock){
            Log.d(TAG, "stop media player");

            if (mDemoModeMediaPlayer.isPlaying()) {
                mCycleHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized(mMediaLock){
                          mDemoModeMediaPlayer.stop();
                          if(isPlayingLogo()) {
                             DemoApplication.getApplication().sendBroadcast(new Intent("com.motorola.demomode.play_logo_cancel"));
                          } else {
                             DemoApplication.getApplication().sendBroadcast(new Intent("com.motorola.demomode.play_video_cancel"));
                          }
                        }
                    }
                });
            }
            // Stops, detaches, releases and nulls the raw player, then notifies mMediaLock so a
            // completion handler blocked waiting for the release can continue.
            if (isPlayingVideo()) {
                mCycleHandler.post(new Runnable() {
                public void run() {
                    synchronized(mMediaLock){
                        mMediaPlayer.stop();
                        mMediaPlayer.setDisplay(null);
                        mMediaPlayer.release();
                        Log.d(TAG, "surface released");
                        mMediaPlayer = null;
                        mMediaLock.notifyAll();
                        mMediaView.setVisibility(View.INVISIBLE);
                        Log.d(TAG, "media view invisible");
                        mMediaViewContainer.setVisibility(View.INVISIBLE);
                    }
                    if(DemoModeIndicatorView.this.isPlayingLogo()) {
                        DemoApplication.getApplication().sendBroadcast(new Intent("com.motorola.demomode.play_logo_cancel"));
                    } else {
                        DemoApplication.getApplication().sendBroadcast(new Intent("com.motorola.demomode.play_video_cancel"));
                    }
                    // The windows are removed first because createView adds the same views again,
                    // this time with the orientation reset to unspecified.
                    removeView();
                    mParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                    createView();
                    mRootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    mMediaCoverRootView.setVisibility(View.INVISIBLE);
                    mPlaying = false;
                    if(mVideoFileStream!=null) {
                        try{
                            mVideoFileStream.close();
                        }catch(IOException e) {
                            Log.d(TAG, "fail to close video file stream");
                        }
                        mVideoFileStream=null;
                    }
                }});
            }
        }
    }

    /**
     * Logs size, own visibility and window visibility of one view.
     */
    void debugView(View v) {
        Log.d(TAG, "View: " + v.getWidth() +" X "+ v.getHeight() + " " +v.getVisibility()+" "
            +v.getWindowVisibility());
    }

    /**
     * Logs the playback flags and the state of each overlay view, used after the video starts.
     */
    void debugallview() {
            Log.d(TAG, "setVideoPrepared "+mPlaying+" "+mSurfacePrepared+" "+mVideoPrepared+" "+mVideoPrepared);
            debugView(mNoticeContainer);
            debugView(mPointerIcon);
            debugView(mRootView);
            debugView(mMediaCoverRootView);
            debugView(mMediaView);
            debugView(mMediaViewContainer);

    }
}
