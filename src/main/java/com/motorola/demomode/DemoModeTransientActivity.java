/*
 * Base activity that shows a layout briefly and closes itself. Once setTimer is called, a named
 * Timer thread calls onTimeOut after getExpirationTime milliseconds. onStop cancels that timer and
 * clears mRestarted, so the next onResume finishes the activity instead of showing it again.
 * onCreate and onNewIntent re-arm the flags and pass the intent to parseIntent. Subclasses
 * customize the activity through getLayout, getExpirationTime, getTimerName and parseIntent.
 */
package com.motorola.demomode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import libcore.io.IoUtils;

/**
 * This class provides a base foundation for an Activity that is only shown to the user 
 * for a brief amount of time. It finishes itself when its timer expires, or when it is
 * resumed again after having been stopped.
 */
public class DemoModeTransientActivity extends Activity {
	/**
	 * True from onCreate or onNewIntent until onStop; onResume finishes the activity only when it
	 * is false, meaning the activity is returning after being stopped.
	 */
	boolean mRestarted;
	Timer mTimer;
	/**
	 * Set once finish() has been requested, so a later onResume does not call it again.
	 */
	boolean mfinished;
	long mExpiration = 5000;
	String mTimerName = "TransientActivity";
	public String getTimerName()
	{
		return mTimerName ;
	}
	public long getExpirationTime(){
		return mExpiration;
	}
	public  int getLayout() {
		return R.layout.notice;
	}

	private void cleartimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	public void onTimeOut() {
	    // Runs on the Timer thread when the delay expires.
	    cleartimer();
	    mfinished = true;
	    finish();
	}
	public void setTimer() {
		// Cancels any earlier timer so only one timeout is ever pending.
		cleartimer();
		mTimer = new Timer(getTimerName());
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				onTimeOut() ;
			}
		}, getExpirationTime());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mfinished = false;
		mRestarted = true;
		setContentView(getLayout());
		parseIntent(getIntent());
	}

	@Override
	protected void onStop() {
		super.onStop();
		mRestarted = false;
		// Leaving the screen cancels the timeout; the following resume then finishes the activity.
		cleartimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first onResume after onCreate or onNewIntent sees mRestarted true and keeps the
		// activity open.
		if (!mfinished && !mRestarted) {
			mfinished = true;
			finish();
		}
	}

	/**
	 * onCreate won't be called if the user switches to a live activity
	 * previously running in a task, so the new intent is parsed here.
	 * 
	 * @param intent
	 *            The new Intent that was delivered to this activity.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mfinished = false;
		mRestarted = true;
		setIntent(intent);
		parseIntent(intent);
	}

	public void parseIntent(Intent intent){}
	
	public static Bitmap getBitmap(Context context, String strName) {
	    InputStream istr = null;  
	    // Names carrying "asset:" load from the app assets, and anything else is treated as a file
	    // path. An open failure prints a trace and returns null without decoding.
	    if( strName.indexOf("asset:") >=0 ) {
	        AssetManager assetManager = context.getAssets();
	        try {
	            istr = assetManager.open(strName.substring("asset:".length()));
	        } catch (IOException e) {
	           e.printStackTrace();
	        }
	    } else {
	        try {
	          istr = new FileInputStream(strName) ;
	        } catch (FileNotFoundException e) {
	          e.printStackTrace();
	        }
	    }
	    Bitmap bitmap = istr != null ? BitmapFactory.decodeStream(istr):null;
	    // The stream is closed in both cases; closeQuietly also accepts null.
	    IoUtils.closeQuietly(istr);
	    return bitmap;
	}
}
