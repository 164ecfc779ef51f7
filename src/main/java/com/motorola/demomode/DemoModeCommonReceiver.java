/*
 * Routes three broadcasts. The secret-code action with host "33666633", or the START_DEMO_MODE
 * action, opens DemoModeActivity in a new task. "android.intent.action.DOWNLOAD_COMPLETED" calls
 * DemoModeService.renameNewVideo. The DownloadManager completion broadcast makes queryStatusUpdate
 * look up the download id stored under "last_downloaded" and, if it succeeded, copy the file
 * through VideoDownloadUtil on a background thread.
 */
package com.motorola.demomode;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class DemoModeCommonReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Uri data = intent.getData();
            String host = data != null ? data.getHost() : null;
            // && binds tighter than ||, so the host check applies only to the secret-code action;
            // START_DEMO_MODE matches with any data or none.
            if ("android.provider.Telephony.SECRET_CODE".equals(action) && "33666633".equals(host) ||
                    "com.motorola.intent.action.START_DEMO_MODE".equals(action)) {
                Intent demoIntent = new Intent(Intent.ACTION_MAIN);
                // A receiver's context is not an activity, so starting one needs NEW_TASK.
                demoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                demoIntent.setClass(context, DemoModeActivity.class);
                context.startActivity(demoIntent);
            }else if ("android.intent.action.DOWNLOAD_COMPLETED".equals(action)) {
                DemoModeService.renameNewVideo();
            }else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
                queryStatusUpdate(downloadManager, context);
            }
        }
    }

    private static final String TAG = "DemoModeCommonReceiver";
    /**
     * A missing "last_downloaded" key gives -1, which matches no download. The file name is the
     * local URI text after the last separator, so ".../clip.mp4" gives "clip.mp4". Any exception,
     * including one from reading an empty cursor, is logged, and the cursor is closed in every
     * case.
     */
    private void queryStatusUpdate(DownloadManager manager, final Context context) {
        SharedPreferences sp = context.getSharedPreferences("DemoModeSharedPref",
                Context.MODE_PRIVATE);
        Long lastDownload = sp.getLong("last_downloaded", -1);
        Cursor cursor = null;
        try {
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(lastDownload);
            cursor = manager.query(query);

            if (cursor == null) {
                Log.d(TAG, "Cursor is null, lastDownload:" + lastDownload);
            }else {
                cursor.moveToFirst();
                final String externalpath = cursor.getString(cursor.getColumnIndex(
                        DownloadManager.COLUMN_LOCAL_URI));
                final String fileName = externalpath.substring(externalpath.lastIndexOf(File.separator) + 1);
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if(cursor.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                    // Only fileName and context are captured, so the copy does not depend on the
                    // cursor that the finally block closes.
                    new Thread() {
                    public void run() {
                        VideoDownloadUtil.copyVideoToInternalUpdate(context, fileName);
                    }
                    }.start();
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Video Download Failed : " + e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
   }

}
