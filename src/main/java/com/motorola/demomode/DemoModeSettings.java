/*
 * Locates the demo video among several candidates. These are a system path from a string resource,
 * a fixed file under external storage, language-suffixed variants of both, and a downloaded path
 * kept in shared preferences. Every lookup also tries the file with its .3gp and .mp4 extension
 * swapped, and for the two base paths a found alternative replaces the stored path.
 * getPreferredVideoPath applies a fixed precedence, while isVideoAvailable only asks whether any
 * candidate exists. getInstance keeps one shared instance, and mVideoSystemPath is static.
 */
package com.motorola.demomode;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Locale;

public class DemoModeSettings {

    /**
     * Created lazily without synchronization; only the first caller's context is used, and later
     * arguments are ignored.
     */
    private static DemoModeSettings sSingleton = null;

    private DemoModeSettings(ContentResolver resolver, Context context) {
        reset(resolver, context);
    }

    /**
     * Static even though reset() sets it per instance; CheckForMpFourFiles may also rewrite it to
     * the alternate extension.
     */
    public static String mVideoSystemPath = null;
    private String mVideoExternalStoragePath = null;

    void reset(ContentResolver resolver, Context context) {
        mVideoSystemPath = context.getString(R.string.demo_video_path_in_system);
        // Null when storage is missing or unmounted; every external lookup then returns null or
        // false.
        mVideoExternalStoragePath = getExternalStorageDirectory();
        if(mVideoExternalStoragePath != null)
            mVideoExternalStoragePath += File.separator + "MotoDemo" + File.separator + "Moto_Demo.3gp";
    }

    public static DemoModeSettings getInstance(ContentResolver resolver, Context context) {
        if (sSingleton == null) {
            sSingleton = new DemoModeSettings(resolver, context);
        }
        return sSingleton;
    }

    public static String getExternalStorageDirectory() {
        String path = null;
        // Requires both that the directory exists and that the state is MEDIA_MOUNTED.
        if (Environment.getExternalStorageDirectory().exists()) {
            if((Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED)) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        }
        return path;
    }

    public boolean isVideoAvailable(Context context) {
        // Any single hit is enough; the context is used only to read the downloaded path.
        return (isVideoInSystemAvailable() ||
                isRegionalVideoFileAvailable(mVideoSystemPath) ||
                isRegionalVideoFileAvailable(mVideoExternalStoragePath)
                || isVideoInExternalStorageAvailable() || getDownloadedVideoPath(context)!=null);
    }

    public boolean isVideoInSystemAvailable()
    {
        File file = getVideoFileInSystem();

        if(file == null)
            return false;
        return true;
    }

    public boolean isRegionalVideoFileAvailable(String videoPath)
    {
        File file = getRegionalVideoFile(videoPath);
        if(file == null)
            return false;
        return true;
    }

    public boolean isVideoInExternalStorageAvailable()
    {
        File file = getVideoFileInExternalStorage();

        if(file == null)
            return false;
        return true;
    }

    public String getVideoSystemPath() {
        return mVideoSystemPath;
    }

    public String getRegionalVideoPath(String videoPath) {
        String ResultString = null;
        try {
            // Rejects a path with no dot or a leading dot (pos <= 0) and one ending in a dot.
            int pos = videoPath.lastIndexOf(".");
            if(pos <= 0 || pos >= videoPath.length()-1) {
                return ResultString;
            }

            String videoFilename = videoPath.substring(0, pos);
            String extensionStr = videoPath.substring(pos);
            String languageStr = Locale.getDefault().getLanguage();

            /* See if the regional language demo file exists */
            if(languageStr != null && languageStr.length() > 0) {
                // For example, "/x/Moto_Demo.3gp" with language "fr" becomes
                // "/x/Moto_Demo_fr.3gp".
                ResultString = videoFilename + "_" + languageStr + extensionStr;
                Log.d("DemoModeSettings", "getRegionalVideoPath() result: " + ResultString);
            }
            // Yields the existing file, possibly with its extension swapped, or null. An empty
            // language leaves ResultString null, so the result is null.
            File file = getRegionalVideoFileIfExists(ResultString);
            ResultString = file != null ? file.toString() : null;
        }catch(Exception e) {
            // Failures such as a null videoPath end here, and null is returned.
            Log.d("DemoModeSettings", "getRegionalVideoPath() exception: " +e);
        }
        return ResultString;
    }

    public String getVideoExternalStoragePath() {
            return mVideoExternalStoragePath;
    }

    public String getPreferredVideoPath(Context context) {
    /*
    * Precedence order:
    *       First check external storage with regional language
    *       Second check external storage with default language
    *       Third check system storage with regional language
    *       Fourth check downloaded video
    *       Fifth fall back to system video
    */
        String ResultPath = null;

        // Each branch only checks availability; the getters then recompute the same path.
        if(isRegionalVideoFileAvailable(mVideoExternalStoragePath)) {
            ResultPath = getRegionalVideoPath(mVideoExternalStoragePath);
        } else if(isVideoInExternalStorageAvailable()) {
            ResultPath = getVideoExternalStoragePath();
        } else if(isRegionalVideoFileAvailable(mVideoSystemPath)) {
            ResultPath = getRegionalVideoPath(mVideoSystemPath);
        } else if( (ResultPath = getDownloadedVideoPath(context)) ==null){
            if(isVideoInSystemAvailable()) {
                ResultPath = getVideoSystemPath();
            }
        }
        return  ResultPath;
    }

    private String getDownloadedVideoPath(Context ctx){
        String vPath = ctx.getSharedPreferences("DemoModeSharedPref",Context.MODE_PRIVATE).getString("downloaded_video_path",null);
        // A stale preference pointing to a deleted file is treated as absent.
        if(vPath!=null)
        {
            File f = new File(vPath);
            if(!f.exists()) {
                vPath = null;
            }
        }
        return vPath;
    }

    public File getVideoFileInSystem() {
        if(mVideoSystemPath == null)
            return null;
        File file = new File(mVideoSystemPath);
        if(!file.exists()) {
            // The true flag lets a found .mp4/.3gp alternative replace mVideoSystemPath, so
            // getVideoSystemPath later returns the real file.
            file = CheckForMpFourFiles(mVideoSystemPath, true);
            if(file == null)
                return null;
        }
        return  file;
    }

    public File getRegionalVideoFile(String orgPath) {

        File file = null;
        String path = getRegionalVideoPath(orgPath);

        if(path == null)
            return null;
        file = new File(path);
        if(!file.exists()) {
            // False, because regional paths are derived on every call and nothing is stored.
            file = CheckForMpFourFiles(path, false);
            if(file == null)
                return null;
        }
        return  file;
    }

    public File getRegionalVideoFileIfExists(String RegionVideoPath) {

        File file = null;

        if(RegionVideoPath == null)
            return null;
        // Same as getRegionalVideoFile but takes an already-derived regional path.
        file = new File(RegionVideoPath);
        if(!file.exists()) {
            file = CheckForMpFourFiles(RegionVideoPath, false);
            if(file == null)
                return null;
        }
        return  file;
    }

    public File getVideoFileInExternalStorage() {
        if(mVideoExternalStoragePath == null)
            return null;
        File file = new File(mVideoExternalStoragePath);
        if(!file.exists()) {
            file = CheckForMpFourFiles(mVideoExternalStoragePath, true);
            if(file == null)
                return null;
        }
        return  file;
    }

    private File CheckForMpFourFiles(String originalPath, boolean checkPathFlag) {
        File file = null;

        try {
        String filename = null;
        int pos = originalPath.lastIndexOf(".");
        // "a/Moto_Demo.3gp" becomes "a/Moto_Demo.mp4", and any other extension, ".mp4" included,
        // becomes ".3gp". Without a usable dot, filename stays null, the File constructor throws,
        // and null is returned from the catch.
        if(pos > 0 && pos < originalPath.length() - 1) {
            String videoFilename = originalPath.substring(0, pos);
            String extension = originalPath.substring(pos);
            if(extension.equals(".3gp")) {
                filename = videoFilename + ".mp4";
            }
            else {
                filename = videoFilename + ".3gp";
            }
        }
        file = new File(filename);
        if(file.exists()) {
            // The stored path is only rewritten when the flag is set and the original equals that
            // stored base path.
            if(checkPathFlag == true && originalPath.equals(mVideoSystemPath))
                mVideoSystemPath = filename;
            else if(checkPathFlag == true && originalPath.equals(mVideoExternalStoragePath))
                mVideoExternalStoragePath = filename;
        }
        else
            file = null;
        }
        catch(Exception e) {
            Log.e("DemoModeSettings", "CheckForMpFourFiles() exception: " +e);
        }
        return file;
    }

    public static boolean isScriptInExternalStorageAvailable() {
        File file = getScriptListInExternalStorage();

        if(file == null)
            return false;
        return true;
    }

    public static File getScriptListInExternalStorage() {
        File file = null;
        String scriptListFilePath = getExternalStorageDirectory();
        if(scriptListFilePath == null)
            return null;
        // The script list lives at a fixed location under external storage.
        scriptListFilePath += File.separator + "MotoDemo" + File.separator + "regional" + File.separator + "Moto_Demo_List";
        file = new File(scriptListFilePath);
        if(!file.exists())
            return null;
        return  file;
    }
}
