/*
 * Fetches a demo video from a server and installs it as the app's current video. initVideoDownload
 * allows one check per 24 hours and runs startDownload on a new thread. startDownload builds a URL
 * describing the device, reads the server's redirect target without following it, and queues that
 * target with DownloadManager into the public Movies directory. copyVideoToInternalUpdate then
 * copies the finished file into app-private storage, swaps it in as the current video and removes
 * the older copies. The steps share state through the "DemoModeSharedPref" preferences: the
 * current video path, the in-progress flag, the download ID and the last completion time.
 */
package com.motorola.demomode;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import libcore.io.IoUtils;

public class VideoDownloadUtil {
    /**
     * Fills the video_download_url format resource with the URI-encoded model, release, default
     * locale, product and the last path segment of the current video, so the server can see which
     * file the device already holds; for example "/x/files/demo.mp4" contributes "demo.mp4".
     */
    public static String prepareVideoDownloadURL(Context context, String currentVideoFileName) {
        String urlToSend = null;
        Log.d("DemoModeDownloadDetails", "Device Details:: model: " + Build.MODEL + ", carrier: "
                + Build.PRODUCT + ", android version: "
                + Build.VERSION.RELEASE + ", locale: " + Locale.getDefault());
        // A format string whose text contains "carrier" expects one extra argument, the ro.carrier
        // value, placed just before the file name.
        if (context.getString(R.string.video_download_url).contains("carrier")) {
            // with carrier information
            String ro_carrier_string = SystemProperties.get("ro.carrier", "unknown");
            // Any carrier value containing "unknown", including the default used when the property
            // is unset, is sent as an empty string.
            if (ro_carrier_string.contains("unknown"))
                ro_carrier_string = "";

            urlToSend = context.getString(R.string.video_download_url, Uri.encode(Build.MODEL),
                    Build.VERSION.RELEASE, Locale.getDefault(), Build.PRODUCT, ro_carrier_string,
                    currentVideoFileName.substring(currentVideoFileName.lastIndexOf("/") + 1));
        } else {
            // without carrier information
            urlToSend = context.getString(R.string.video_download_url, Uri.encode(Build.MODEL),
                    Build.VERSION.RELEASE, Locale.getDefault(), Build.PRODUCT,
                    currentVideoFileName.substring(currentVideoFileName.lastIndexOf("/") + 1));
        }
        Log.d("DemoModeDownloadDetails", "URL sent to SERVER with Device details: " + urlToSend);
        return urlToSend;
    }

    public static void initVideoDownload(final Context context) {
        SharedPreferences pref = context.getSharedPreferences("DemoModeSharedPref",
                Context.MODE_PRIVATE);
        // The default of 0 makes a device that has never completed a download pass the age check.
        long lastVideoDownloadTime = pref.getLong("last_video_download_time", 0);
        // if last video download was occurred before more than 24 hours, it
        // prompts to check for new media data
        if (System.currentTimeMillis() - lastVideoDownloadTime > 24 * 3600 * 1000) {
            // startDownload makes a blocking HTTP request, which Android does not allow on the
            // main thread.
            Thread t = new Thread() {
                @Override
                public void run() {
                    super.run();
                    startDownload(context);
                }

            };
            t.start();
        }
    }

    /**
     * Blocks on network I/O, so it must be called off the main thread. Any exception, including a
     * malformed URL, is printed and swallowed, and then nothing is queued and no preference
     * changes.
     */
    public static void startDownload(Context context) {
        SharedPreferences pref = context.getSharedPreferences("DemoModeSharedPref",
                Context.MODE_PRIVATE);
        try {
            if (pref == null) {
                pref = context.getSharedPreferences("DemoModeSharedPref", Context.MODE_PRIVATE);
            }
            String currentVideoPath = pref.getString("downloaded_video_path", "");
            String videoURL = prepareVideoDownloadURL(context, currentVideoPath);
            URL url = new URL(videoURL);

            // The server answers with a redirect whose Location is the real video URL; a null
            // result, from a missing header or a failed connection, ends the attempt silently.
            String downloadPath = readVideoFileName(url);
            if (downloadPath != null) {
                Uri uri = Uri.parse(downloadPath);
                String fileName = downloadPath.substring(downloadPath.lastIndexOf("/") + 1);
                if (isValidVideoFile(fileName)) {
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                            .mkdirs();
                    File filePath = new File(
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_MOVIES)
                                    + File.separator + fileName);

                    // copyVideoToInternalUpdate deletes this external file after copying it, so a
                    // file already present under this name means an earlier queued download has
                    // not been consumed yet.
                    if (filePath != null && filePath.exists()) {
                        // Video download already in progress. so no need to
                        // download again.
                        Log.d("DemoModeDownloadDetails",
                                "Video Download in progress, so no need to download again: " + uri);
                    } else {
                        // download the new video Data
                        Log.d("DemoModeDownloadDetails", "Downloading video from :" + uri);
                        DownloadManager mgr = (DownloadManager) context.getSystemService(
                                Context.DOWNLOAD_SERVICE);
                        // Wi-Fi or mobile but not roaming, hidden from the Downloads UI and
                        // notifications, and saved under Movies with the server's file name, which
                        // is the same path copyVideoToInternalUpdate later reads.
                        Long lastDownload = mgr.enqueue(new DownloadManager.Request(
                                uri)
                                        .setAllowedNetworkTypes(
                                                DownloadManager.Request.NETWORK_WIFI
                                                        | DownloadManager.Request.NETWORK_MOBILE)
                                        .setAllowedOverRoaming(false)
                                        .setVisibleInDownloadsUi(false)
                                        .setNotificationVisibility(
                                                DownloadManager.Request.VISIBILITY_HIDDEN)
                                        .setDestinationInExternalPublicDir(
                                                Environment.DIRECTORY_MOVIES, fileName));
                        Intent intent = new Intent("com.motorola.demomode.preload_data_complete");
                        intent.putExtra("DOWNLOAD_STARTED", true);
                        context.sendBroadcast(intent);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("is_video_downloadeding", true);
                        // The DownloadManager ID is kept so the completed download can be matched
                        // to this request.
                        editor.putLong("last_downloaded", lastDownload); //download ID
                        editor.apply();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks only the last three characters, case-sensitively: "clip.mp4" and "clip.3gp" pass, but
     * "clip.MP4" and "clip.mkv" do not.
     */
    private static boolean isValidVideoFile(String fileName) {
        boolean isValid = false;
        String extn = fileName.substring(fileName.length() - 3);
        if (extn.equals("mp4") || extn.equals("3gp")) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Returns the redirect target (Location header) of the given URL, or null.
     */
    private static String readVideoFileName(URL url) {
        String targetUrl = null;
        if (url == null)
            return targetUrl;
        try {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            // Redirects are not followed so that the first response's Location header can be read;
            // the file itself is fetched later by DownloadManager.
            c.setInstanceFollowRedirects(false);
            c.connect();
            targetUrl = c.getHeaderField("Location");
            c.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("DemoModeDownloadDetails", "VIDEO URL received from the SERVER for downloading: "
                + targetUrl);
        return targetUrl;
    }

    /**
     * Copies Movies/newVideoDataFile into internal storage and, on success, makes it the current
     * video. The check timestamp is written even when the copy fails, so a failed copy still
     * delays the next check by 24 hours.
     */
    public static void copyVideoToInternalUpdate(Context context, String newVideoDataFile) {
        SharedPreferences pref = context.getSharedPreferences("DemoModeSharedPref",
                Context.MODE_PRIVATE);
        String videoExternalPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES)
                + File.separator + newVideoDataFile;
        String downloadPath = moveVideoToInternal(context, videoExternalPath);
        String currentVideoPath = pref.getString("downloaded_video_path", "");
        SharedPreferences.Editor editor = pref.edit();
        // An empty or null result means the copy failed, and the stored video path stays as it
        // was.
        if (!TextUtils.isEmpty(downloadPath)) { // moveVideoToInternal success
            editor.putString("downloaded_video_path", downloadPath);
            editor.putBoolean("is_video_downloadeding", false);
            try {
            context.sendBroadcast(new Intent(
                    "com.motorola.demomode.video_download_from_server_complete"));
            // The previous internal video is deleted only when its name differs; a matching name
            // means the copy just overwrote it, and deleting it would remove the new video.
            if ( !newVideoDataFile.equals(currentVideoPath.substring(currentVideoPath.lastIndexOf("/") + 1))) {
                File f = new File(currentVideoPath);
                f.delete();
            }
            // The external download and the file at DemoModeSettings.mVideoSystemPath are removed;
            // errors here are ignored so the preference edits below still apply.
            File ef = new File(videoExternalPath);
            ef.delete();
            File demoVideo = new File(DemoModeSettings.mVideoSystemPath);
            demoVideo.delete();
            } catch (Exception e) {
            }
        }
        editor.putLong("last_video_download_time", System.currentTimeMillis());
        editor.apply();
        // Asks the media scanner to rescan the external path so the media store follows the file's
        // change.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(
                videoExternalPath))));
    }

    /**
     * Copies the file in 8 KB chunks to getFilesDir() under the same name and returns that path,
     * or null on any IOException, such as a missing source, after closing both streams.
     */
    public static String moveVideoToInternal(Context context, String videoExternalPath) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        String outFilePath = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(videoExternalPath), 4096);
            String filename = videoExternalPath.substring(videoExternalPath
                    .lastIndexOf(File.separator) + 1);
            outFilePath = context.getFilesDir() + File.separator + filename;
            bos = new BufferedOutputStream(new FileOutputStream(outFilePath), 8192);

            byte[] buffer;
            int length;
            buffer = new byte[8 * 1024];
            // read returns -1 at end of file, which ends the loop.
            while ((length = bis.read(buffer)) > 0) {
                bos.write(buffer, 0, length);
            }
            // The streams are flushed and closed before the path is returned, so the copy is
            // complete on disk by the time it becomes the current video.
            bos.flush();
            bos.close();
            bis.close();

        } catch (IOException e) {
            e.printStackTrace();
            IoUtils.closeQuietly(bis);
            IoUtils.closeQuietly(bos);
            outFilePath = null;
        }
        return outFilePath;
    }
}
