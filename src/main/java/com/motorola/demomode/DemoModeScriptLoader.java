/*
 * Runs a looper thread that plays the demo scripts named in a list file, one at a time. The list
 * comes from the external demo folder when that is available, and from app assets otherwise, and
 * is held in a ScriptList whose play order, index and counters every method here shares.
 * tryNextScript takes the current name and starts a ValidateThread. That thread authenticates the
 * best file variant for the locale and screen size and reports back to LauncherHandler on the
 * looper thread, which launches the script or schedules the next try. A setup-home mode holds back
 * the rotation and queues play requests until it ends.
 */
package com.motorola.demomode;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;

public class DemoModeScriptLoader extends Thread {

    /**
     * Play state for the loaded list; the arrays are all sized mCount, and mPlayOrder maps each
     * play position to a name index.
     */
    class ScriptList {
        int mCurrentScriptIndex = 0;
        String[] mNames = null;
        int[] mPlayOrder = null;
        boolean[] mSuccessed = null;
        int mFailed = 0;
        int mPlayed = 0;
        int mCount = 0;
        int mLastSuccessed = -1;
        boolean mInited = false;

        boolean allScriptFailed() {
            return mFailed == mCount;
        }

        /**
         * Example: with mCount 3, mPlayed 2 and mFailed 1 the sum is 3, so the round is over; an
         * index pushed to 3 also ends it.
         */
        boolean allScriptPlayed() {
            return mPlayed + mFailed == mCount || mCurrentScriptIndex == mCount;
        }

        /**
         * Marks the name at the current play position as good and counts it as played; the index
         * itself is advanced only by tryNextScript.
         */
        void successValidateScript() {
            mLastSuccessed = mPlayOrder[mCurrentScriptIndex];
            mSuccessed[mPlayOrder[mCurrentScriptIndex]] = true;
            mPlayed++;
            onSaveState();
        }

        void failValidateScript() {
            mSuccessed[mPlayOrder[mCurrentScriptIndex]] = false;
            mFailed++;
            onSaveState();
        }

        /**
         * Clears the position and counters only; mSuccessed and mLastSuccessed keep their values
         * from earlier rounds.
         */
        void resetPlayHistory() {
            mCurrentScriptIndex = 0;
            mFailed = 0;
            mPlayed = 0;
            onSaveState();
        }
    }

    /**
     * Runs one authentication off the looper thread and reports the outcome as a message to
     * mHandler.
     */
    private class ValidateThread extends Thread {

        /**
         * Authenticates up to four candidate files for mSplitScriptName, from most to least
         * specific; the first one whose DemoModeScriptAuth opens and passes validateMd5 becomes
         * mGoodScript.
         */
        private boolean validateScript() {
            String lang = Locale.getDefault().getLanguage();
            // The context is set before the display metrics are read, so the size suffix matches
            // this screen, for example "_1080x1920".
            ScreenInfo.setContext(mAppContext);
            int w = ScreenInfo.getDisplayMetrics().widthPixels;
            int h = ScreenInfo.getDisplayMetrics().heightPixels;
            String size = "_" + w + "x" + h;
            String prefix;
            // The same regional folder layout is used for external storage and for assets; only
            // the prefix differs.
            if (DemoModeSettings.isScriptInExternalStorageAvailable()) {
                prefix = DemoModeSettings.getExternalStorageDirectory() + File.separator
                        + "MotoDemo" + File.separator;
            } else {
                prefix = "asset:";
            }

            // Candidates for "DemoScript", language "en" and 1080x1920:
            // "Moto_Demo_DemoScript_en_1080x1920.txt", then
            // "Moto_Demo_DemoScript_1080x1920.txt", "Moto_Demo_DemoScript_en.txt" and
            // "Moto_Demo_DemoScript.txt".
            String srcLocalResolutionRegName = prefix + "regional/Moto_Demo_" + mSplitScriptName
                    + "_" + lang + size + ".txt";
            String srcResolutionRegName = prefix + "regional/Moto_Demo_" + mSplitScriptName + size
                    + ".txt";
            String srcRegName = prefix + "regional/Moto_Demo_" + mSplitScriptName + "_" + lang
                    + ".txt";
            String srcDefName = prefix + "regional/Moto_Demo_" + mSplitScriptName + ".txt";

            // Try the most specific script first, then fall back to less specific names.
            boolean result = false;
            String goodScript = null;
            // The loop runs at most once: a candidate that fails throws into the next catch, and
            // the last catch breaks before result is set.
            do {
                try {
                    DemoModeScriptAuth auth = new DemoModeScriptAuth(srcLocalResolutionRegName);
                    if (auth.validateMd5()) {
                        goodScript = srcLocalResolutionRegName;
                    } else {
                        throw new IOException("Auth fail");
                    }
                } catch (IOException e) {
                    try {
                        DemoModeScriptAuth auth = new DemoModeScriptAuth(srcResolutionRegName);
                        if (auth.validateMd5()) {
                            goodScript = srcResolutionRegName;
                        } else {
                            throw new IOException("Auth fail");
                        }
                    } catch (IOException e2) {
                        try {
                            DemoModeScriptAuth auth = new DemoModeScriptAuth(srcRegName);
                            if (auth.validateMd5()) {
                                goodScript = srcRegName;
                            } else {
                                throw new IOException("Auth fail");
                            }
                        } catch (IOException e3) {
                            try {
                                DemoModeScriptAuth auth = new DemoModeScriptAuth(srcDefName);
                                if (auth.validateMd5()) {
                                    goodScript = srcDefName;
                                } else {
                                    throw new IOException("Auth fail");
                                }
                            } catch (FileNotFoundException e4) {
                                e4.printStackTrace();
                                break;
                            } catch (IOException e4) {
                                e4.printStackTrace();
                                break;
                            }
                        }
                    }
                }
                // Reached only when some candidate passed, so goodScript is not null here.
                result = true;
                break;
            } while (true);

            // On failure mGoodScript keeps whatever name the previous validation stored.
            if (result) {
                mGoodScript = goodScript;
            }

            return result;
        }

        /**
         * mValidateThread is cleared before the message is sent, and the message carries this
         * thread as its object.
         */
        @Override
        public void run() {
            Message msg;
            if (validateScript()) {
                msg = mHandler.obtainMessage(LauncherHandler.VALIDATE_SUCCESSED, this);
            } else {
                msg = mHandler.obtainMessage(LauncherHandler.VALIDATE_FAILED, this);
            }
            mValidateThread = null;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Created in run() after Looper.prepare, so every message and posted runnable below is handled
     * on the loader thread.
     */
    class LauncherHandler extends Handler {
        public static final int VALIDATE_SUCCESSED = 2;
        public static final int VALIDATE_FAILED = 3;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case VALIDATE_SUCCESSED:
                mState = 4;
                // While a setup-home script is running, outcomes are not counted against the list.
                if (mScriptList != null && mScriptList.mInited && !inSetupHomeState) {
                    mScriptList.successValidateScript();
                }

                // State 6 is what lets the next tryNextScript move past this script.
                mState = 6;
                BearScript.launchBear(mGoodScript);
                break;

            case VALIDATE_FAILED:
                mState = 5;
                if (mScriptList != null && mScriptList.mInited && !inSetupHomeState) {
                    mScriptList.failValidateScript();

                }

                // In setup-home mode a failure schedules nothing more; the queued request waits
                // for onComplete or onInterrupted.
                if (!inSetupHomeState) {
                    if (mScriptList != null && mScriptList.allScriptPlayed()) {
                        Intent i = new Intent("com.motorola.demomode.play_all_script_complete");
                        DemoApplication.getApplication().sendBroadcast(i);
                    } else {
                        postPlay();
                    }
                }
                break;

            // Any other message code counts as a failure but always schedules another try, without
            // the end-of-round broadcast check.
            default:
                mState = 5;
                if (mScriptList != null && mScriptList.mInited && !inSetupHomeState) {
                    mScriptList.failValidateScript();
                }

                if (!inSetupHomeState) {
                    postPlay();
                }

                break;
            }
        }
    }

    /**
     * The single instance; the static methods all act on it, and its thread is started only by
     * init.
     */
    private static final DemoModeScriptLoader mMe = new DemoModeScriptLoader();
    /**
     * Static and null until a list file is read with at least one non-blank line; tryNextScript
     * sets it back to null when nothing can be prepared.
     */
    private static ScriptList mScriptList = null;

    private static boolean mPlayingRecordedScript = false;
    private static Context mAppContext = null;
    private ValidateThread mValidateThread;
    private Handler mHandler;
    /**
     * Progress code: 0 before init, 2 idle, 3 validating, 4 or 6 after success, 5 after failure, 7
     * after completion, 8 after interruption.
     */
    private int mState = 0;
    private String mGoodScript = null;
    /**
     * When true, play requests set playScriptQueued instead of running, until onComplete or
     * onInterrupted clears it.
     */
    private static boolean inSetupHomeState = false;
    private static boolean playScriptQueued = false;

    private String mSplitScriptName = "DemoScript";
    private SecureRandom mRandom = new SecureRandom();

    /**
     * Null or empty names start nothing; otherwise the name is stored in the shared field that the
     * new thread reads.
     */
    void validateScript(String splitScriptName) {
        if (splitScriptName != null && splitScriptName.length() > 0) {
            mSplitScriptName = splitScriptName;

            mState = 3;
            mValidateThread = new ValidateThread();

            mValidateThread.start();
        }
    }

    public void onSaveState() {
    }

    public void onRestoreState() {
    }

    /**
     * Reads characters up to a newline or end of stream, without the newline.
     */
    String limitedReadLine(Reader in, int limit) throws IOException {
        StringBuilder line = new StringBuilder();
        int ch;
        while ((ch = in.read()) != -1 && (char) ch != '\n') {
            line.append((char) ch);
        }

        // Returns null only when the stream has ended and nothing was read, so a final line
        // without a newline is still returned.
        return ((line.length() == 0) && ch == -1) ? null : line.toString();
    }

    /**
     * Builds mScriptList from the list file only when none exists; if the file cannot be opened,
     * it returns and the list stays null.
     */
    private void getScriptList() {
        onRestoreState();
        if (mScriptList == null) {
            StringBuilder sb = new StringBuilder();
            String srcRegName = null;
            InputStream in = null;

            if (DemoModeSettings.isScriptInExternalStorageAvailable()) {
                String path = DemoModeSettings.getExternalStorageDirectory();

                sb.append(path);
                sb.append(File.separator);
                sb.append("MotoDemo");
                sb.append(File.separator);
                sb.append("regional");
                sb.append(File.separator);
                sb.append("Moto_Demo_List");

                srcRegName = sb.toString();
                try {
                    in = new FileInputStream(srcRegName);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                sb.append("regional");
                sb.append(File.separator);
                sb.append("Moto_Demo_List");

                srcRegName = sb.toString();
                AssetManager am = mAppContext.getAssets();

                try {
                    in = am.open(srcRegName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (in == null) {
                return;
            }

            try {
                BufferedReader buffer = new BufferedReader(new InputStreamReader(in), 1024);
                String line = null;
                int index = 0;
                HashMap<Integer, String> scriptNameSet = new HashMap<Integer, String>();
                // Blank lines are skipped and keys stay consecutive: lines "A", "", "B" give names
                // A and B with count 2.
                while ((line = limitedReadLine(buffer, 1024)) != null) {
                    line = line.trim();
                    if (line.length() > 0) {
                        scriptNameSet.put(index, line);
                        index++;
                    }
                }

                // An empty list file leaves mScriptList null, so callers treat it as not ready.
                if (scriptNameSet.size() > 0) {
                    mScriptList = new ScriptList();
                    mScriptList.mCount = scriptNameSet.size();
                    mScriptList.mPlayOrder = new int[mScriptList.mCount];
                    mScriptList.mSuccessed = new boolean[mScriptList.mCount];
                    mScriptList.mNames = new String[mScriptList.mCount];

                    // Every name starts as successful before its first validation.
                    for (int i = 0; i < mScriptList.mCount; i++) {
                        mScriptList.mSuccessed[i] = true;
                        mScriptList.mNames[i] = scriptNameSet.get(i);
                    }

                    // Set only after all arrays are filled, so checks on mInited never see a
                    // half-built list.
                    mScriptList.mInited = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Loads the list if needed, then puts the play order back to 0..mCount-1 and starts a new
     * round.
     */
    private void prepareScriptPlayList() {
        if (mScriptList == null) {
            getScriptList();
        }

        if (mScriptList != null && mScriptList.mInited) {
            mRandom = new SecureRandom();

            for (int index = 0; index < mScriptList.mCount; index++) {
                mScriptList.mPlayOrder[index] = index;
            }

            mScriptList.resetPlayHistory();
        }
    }

    /**
     * Advances to the next script and starts its validation; returns false when it could not,
     * after dropping the list and posting a retry.
     */
    public boolean tryNextScript() {
        boolean preparedScript = false;

        if (inSetupHomeState) {
            playScriptQueued = true;
            return preparedScript;
        }

        if (mScriptList != null && mScriptList.mInited && !mScriptList.allScriptFailed()) {
            // Only after a failure, a launch or a completion does the position move on, so a first
            // call plays the current name.
            switch (mState) {
            case 5:
            case 6:
            case 7:
                mScriptList.mCurrentScriptIndex++;
                break;
            }

            // Example: mCount 3, index 2 and state 7 give index 3, which ends the round, so the
            // play order is rebuilt and index 0 plays next.
            if (mScriptList.allScriptPlayed()) {
                prepareScriptPlayList();
            }

            String splitScriptName = mScriptList.mNames[mScriptList.mCurrentScriptIndex];
            validateScript(splitScriptName);
            preparedScript = true;
        }

        // Dropping the list makes the posted retry reload it from storage, for example after every
        // script has failed authentication.
        if (!preparedScript) {
            mScriptList = null;
            postPlay();
        }

        return preparedScript;
    }

    /**
     * Must run before any post, since postPlay and postSetupHome use mHandler.
     */
    public void init() {
        mState = 1;
        prepareScriptPlayList();
        mState = 2;
        // mHandler is assigned only once run() is executing on the new thread: wait for it, so
        // that a startScript right after init can post.
        start();
        synchronized (this) {
            while (mHandler == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Only the first call does any work, and the application context is stored first because
     * loading the list from assets needs it.
     */
    public static DemoModeScriptLoader init(Context context) {
        if (mMe.mState == 0) {
            mAppContext = context.getApplicationContext();
            mMe.init();
        }

        return mMe;
    }

    @Override
    public void run() {
        // The looper must exist before the Handler is built, since the Handler binds to the looper
        // of the thread that creates it.
        Looper.prepare();
        synchronized (this) {
            mHandler = new LauncherHandler();
            this.notifyAll();
        }
        Looper.loop();
    }

    /**
     * After a normal script this either broadcasts the end of the round or posts the next script.
     */
    public static void onComplete() {
        if (!inSetupHomeState) {
            mMe.mState = 7;
            if (mScriptList.allScriptPlayed()) {
                Intent i = new Intent("com.motorola.demomode.play_all_script_complete");
                DemoApplication.getApplication().sendBroadcast(i);
            } else {
                mMe.postPlay();
            }
        } else {
            // Ends setup-home mode, and then runs one play request if it was queued meanwhile.
            inSetupHomeState = false;
            mMe.mState = 2;

            if (playScriptQueued) {
                inSetupHomeState = false;
                playScriptQueued = false;
                mMe.mState = 2;
                mMe.postPlay();
            }
        }
    }

    /**
     * Posted by postPlay; it reloads the list if it is missing or not set up, then moves to the
     * next script.
     */
    final Runnable mRunnable = new Runnable() {
        public void run() {
            if (mScriptList == null || !mScriptList.mInited) {
                prepareScriptPlayList();
            }
            tryNextScript();
        }
    };

    final Runnable mSetupHomeRunnable = new Runnable() {
        public void run() {
            validateScript("Setup");
        }
    };

    /**
     * Any pending setup run is removed first, so repeated calls leave a single one 200 ms ahead.
     */
    void postSetupHome() {
        mHandler.removeCallbacks(mSetupHomeRunnable);
        long delay = 200;

        // If the handler refuses the post, the setup script is validated right away on the calling
        // thread.
        if (!mHandler.postDelayed(mSetupHomeRunnable, delay)) {
            validateScript("Setup");
        }
    }

    /**
     * Like postSetupHome, it keeps at most one pending play and falls back to the same steps run
     * directly on the calling thread.
     */
    void postPlay() {
        mHandler.removeCallbacks(mRunnable);
        long delay = 200;

        if (!mHandler.postDelayed(mRunnable, delay)) {
            if (mScriptList == null || !mScriptList.mInited) {
                prepareScriptPlayList();
            }
            tryNextScript();
        }
    }

    public static void startSetupHomeScript() {
        inSetupHomeState = true;
        mMe.postSetupHome();
    }

    /**
     * During setup-home, the request is only recorded and runs once onComplete ends that mode.
     */
    public static void startScript() {
        if (inSetupHomeState) {
            playScriptQueued = true;
            return;
        }

        mMe.postPlay();
    }

    /**
     * Drops any queued play request along with setup-home mode and marks the indicator as not
     * playing.
     */
    public static void onInterrupted() {
        if (inSetupHomeState == true) {
            inSetupHomeState = false;
            playScriptQueued = false;
        }

        mMe.mState = 8;
        DemoApplication.getIndicatorView().setDemoPlaying(false);
    }

    public static boolean isPlayingSetupScript() {
        return inSetupHomeState;
    }
}
