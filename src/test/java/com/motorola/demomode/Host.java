/*
 * Stands in for the phone in the tests: delivers broadcasts straight to manifest receivers,
 * answers lock-credential queries with a chosen type, waits on conditions while advancing the
 * looper, intercepts System.exit, and writes signed scripts and raw input events as test input.
 * All helpers are static; the only state left behind is the lock service registered with
 * ShadowServiceManager.
 */
package com.motorola.demomode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.android.internal.widget.ILockSettings;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Permission;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

/** The phone's part in the tests: what the host does for the app, and no more. */
final class Host {

    /** Delivers a broadcast to the receivers that the manifest declares for it. */
    static void deliver(Context context, Intent intent) throws Exception {
        // Each receiver is a fresh instance made by its no-argument constructor and called on the
        // test thread; disabled components are not returned by the query, so they get nothing.
        for (ResolveInfo ri : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(ri.activityInfo.name).getDeclaredConstructor()
                    .newInstance()).onReceive(context, intent);
        }
    }

    /** The lock settings service reports this credential type for every user. */
    static void lockCredential(final int type) {
        // Every ILockSettings call goes to this proxy: getCredentialType returns the given type,
        // other boolean methods false, int methods 0, and anything else null.
        ILockSettings settings = (ILockSettings) Proxy.newProxyInstance(
                Host.class.getClassLoader(), new Class<?>[] {ILockSettings.class},
                (proxy, method, args) -> method.getName().equals("getCredentialType") ? type
                        : method.getReturnType() == boolean.class ? false
                        : method.getReturnType() == int.class ? 0 : null);
        ShadowServiceManager.addBinderService("lock_settings", ILockSettings.class, settings);
    }

    /** Lets time pass, 20 ms a step, until the condition holds, for at most twenty seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds of 20 ms give the twenty seconds; each round sleeps in real time, so
        // other threads can run, and advances the main looper's clock by the same 20 ms.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        if (!condition.call()) {
            throw new AssertionError("condition not reached");
        }
    }

    /** Runs the action with System.exit refused, so that the JVM stays up; true if exit was called. */
    static boolean exitCalled(Runnable action) {
        SecurityManager keep = System.getSecurityManager();
        // checkPermission allows everything, which also lets the finally block put the old manager
        // back; only checkExit refuses, and its exception leaving action.run is the signal.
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

    /**
     * Writes a script signed the way a third party signs it: provider line and user digest, each
     * value right after its tag.
     */
    static File script(File file, String... data) throws Exception {
        String provider = "Test Shop";
        // The digest covers a fixed lead-in, each data line with all whitespace removed, a fixed
        // tail and then the provider name after both rewrites, in that order.
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update("Allow user to sign".getBytes());
        for (String line : data) {
            digest.update(line.replaceAll("\\s", "").getBytes());
        }
        digest.update("on their demo script".getBytes());
        digest.update(provider.replaceAll("\\s*", "_").replaceAll("_*", "_").getBytes());
        StringBuilder md5 = new StringBuilder();
        for (byte b : digest.digest()) {
            // Adding 512 forces three hex digits and substring(1) keeps the last two: byte -1
            // gives 511, "1ff", "ff"; byte 10 gives 522, "20a", "0a".
            md5.append(Integer.toHexString(b + 512).substring(1));
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("provider=" + provider + "\nmd5=" + md5 + "\nstart data >>\n"
                + String.join("\n", data) + "\n").getBytes());
        return file;
    }

    /** One raw input event of a Linux input device, at 3 s 250 us, in the device's byte order. */
    static byte[] rawEvent(int type, int code, int value) {
        // 16 bytes: seconds and microseconds as two ints, then type and code as shorts and value
        // as an int, the layout of struct input_event with a 32-bit time.
        return java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.nativeOrder())
                .putInt(3).putInt(250).putShort((short) type).putShort((short) code).putInt(value)
                .array();
    }
}
