package com.motorola.demomode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.android.internal.widget.ILockSettings;

import java.lang.reflect.Proxy;
import java.security.Permission;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

/** The phone's part in the tests: what the host does for the app, and no more. */
final class Host {

    /** Delivers a broadcast to the receivers that the manifest declares for it. */
    static void deliver(Context context, Intent intent) throws Exception {
        for (ResolveInfo ri : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(ri.activityInfo.name).getDeclaredConstructor()
                    .newInstance()).onReceive(context, intent);
        }
    }

    /** The lock settings service reports this credential type for every user. */
    static void lockCredential(final int type) {
        ILockSettings settings = (ILockSettings) Proxy.newProxyInstance(
                Host.class.getClassLoader(), new Class<?>[] {ILockSettings.class},
                (proxy, method, args) -> method.getName().equals("getCredentialType") ? type
                        : method.getReturnType() == boolean.class ? false
                        : method.getReturnType() == int.class ? 0 : null);
        ShadowServiceManager.addBinderService("lock_settings", ILockSettings.class, settings);
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        if (!condition.call()) {
            throw new AssertionError("condition not reached");
        }
    }

    /** Runs the action with System.exit refused, so that the JVM stays up; true if exit was called. */
    static boolean exitCalled(Runnable action) {
        SecurityManager keep = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            System.setSecurityManager(keep);
        }
    }
}
