/*
 * Application subclass that, when the process starts, stores itself and its package name in
 * statics. It then sets the ScreenInfo context, calls DemoModeScriptLoader.init, creates the
 * indicator view, and calls DemoModeController.onCreate and MonitorInput, in that order; static
 * getters hand out the instance and the view.
 */
package com.motorola.demomode;

import android.app.Application;
import android.util.Log;

import junit.framework.Assert;

public class DemoApplication extends Application{
    public static String mAppPackageName;

    public DemoModeScriptLoader mScriptLoader;

    static DemoApplication mApp =null;

    private static DemoModeIndicatorView mDemoModeIndicatorView =null;

    @Override
    public void onCreate(){
    	Log.e("DemoApplication", "onCreate");
        mApp=this;
        mAppPackageName=this.getPackageName();
        ScreenInfo.setContext(this);
        mScriptLoader = DemoModeScriptLoader.init(this);
        mDemoModeIndicatorView = new DemoModeIndicatorView(this);
        DemoModeController.getInstance().onCreate();
        MonitorInput.monitorInput();
    }

    public static DemoApplication getApplication(){
        return mApp;
    }

    public static DemoModeIndicatorView getIndicatorView(){
    	// Throws AssertionFailedError if onCreate has not run yet.
    	Assert.assertNotNull(mDemoModeIndicatorView);
    	return mDemoModeIndicatorView;
    }
}
