/*
 * Acts as the app's Application object and a static toolbox: preferences, login and subscription
 * checks, video file discovery and gallery export, keyboard helpers, server requests through
 * ApiRequest, cached image loading, install-referrer handling, push topics and an optional debug
 * log file. onCreate must run before the static helpers, because it sets the singleton, the image
 * cache and the preferences store that most of them reach through getAppInstance(). Login, admin
 * and subscription answers are derived only from stored preference strings and are never checked
 * against the server here. Debug logging runs in a fixed order: startDebugLogging empties
 * DEBUG_video_logs.txt and opens an appending writer, log and logEvent forward to writeDebugLog
 * only while loggingEnabled is true, and endDebugLogging closes the writer. sendDebugLogs reads
 * that file back and ships it through sendErrorReport, which sends at most one report per process.
 */
package brivovo.tortetor;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class TorteTor extends Application {

    /**
     * Largest heap the runtime will try to use, in kilobytes; for example, a 256 MB limit gives
     * 262144.
     */
    static final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    /**
     * One eighth of the heap limit, for example 32768 KB when the limit is 262144 KB; onCreate
     * passes it to the image cache.
     */
    static final int cacheSizeKb = maxMemoryKb / 8;
    /**
     * Set only in onCreate and null before then, so helpers that dereference it fail if they run
     * earlier.
     */
    private static TorteTor instance;
    /**
     * The private "tortetor" SharedPreferences store opened in onCreate; every pref getter and
     * setter in the class reads or writes this one store.
     */
    private SharedPreferences prefs;
    public ImageCache imageCache;

    /**
     * Gate checked by log and logEvent; startDebugLogging sets it only after the writer opens, and
     * endDebugLogging clears it.
     */
    public boolean loggingEnabled = false;
    /**
     * Appending writer on DEBUG_video_logs.txt; it stays null until startDebugLogging succeeds,
     * and writeDebugLog skips writing while it is null.
     */
    public BufferedWriter logWriter;
    /**
     * Assigned in onCreate; logAnalyticsEvent drops events silently while it is still null.
     */
    FirebaseAnalytics analytics;

    /**
     * Once set, sendErrorReport returns early for the rest of the process lifetime; nothing in
     * this class resets it.
     */
    public boolean errorReported = false;

    /**
     * Returns the same field as getInstance(); both are null before onCreate.
     */
    public static TorteTor getAppInstance() {
        return TorteTor.instance;
    }

    /**
     * Returns log.txt in the internal files directory and creates it empty when absent. Returns
     * null when creation reports false or throws. The log calls here go to the debug log file, not
     * to log.txt.
     */
    public static File getLogFile(Context context) {
        String folderPath = getFilesDirPath(context);
        File folder = new File(folderPath);
        String filePath = folderPath + "/log.txt";
        File file = new File(filePath);

        if (!file.exists()) {
            try {
                if (file.createNewFile()) {
                    TorteTor.log("Log", "Created log file...");
                } else {
                    TorteTor.log("Log", "Unable to load log file... Couldn't create");
                    return null;
                }
            } catch (Exception e) {
                TorteTor.log("Log", "Unable to load log file... Error while creating");
                return null;
            }
        } else {
            TorteTor.log("Log", "Log file is: " + file.getAbsolutePath());
        }

        return file;
    }

    /**
     * Same create-if-missing pattern as getLocalizedString's neighbour getLogFile, applied to
     * custom.txt; returns null if the file can't be created.
     */
    public static File getCustomWordFile(Context context) {
        String folderPath = getFilesDirPath(context);
        File folder = new File(folderPath);
        String filePath = folderPath + "/custom.txt";
        File file = new File(filePath);

        if (!file.exists()) {
            try {
                if (file.createNewFile()) {
                    TorteTor.log("Log", "Created custom word file...");
                } else {
                    TorteTor.log("Log", "Unable to load custom word file... Couldn't create");
                    return null;
                }
            } catch (Exception e) {
                TorteTor.log("Log", "Unable to load custom word file... Error while creating");
                return null;
            }
        } else {
            TorteTor.log("Log", "Custom word file is: " + file.getAbsolutePath());
        }

        return file;
    }

    /**
     * Absolute path of the app's internal files directory, the base for every file path this class
     * builds.
     */
    public static String getFilesDirPath(Context context) {
        File file = context.getFilesDir();
        return file.getAbsolutePath();
    }

    /**
     * Collects .mp4 files from the app's external Movies directory (only when storage is mounted)
     * and then from the internal files directory, tags each with its storage, and returns them
     * newest first. Matching is by substring, so a name such as "a.mp4.part" also counts as a
     * video.
     */
    public static ArrayList<VideoFile> getReadableVideos(Context activity) {
        TorteTor.log("FILES", "getReadableVideosList()");
        ArrayList<VideoFile> videoFiles = new ArrayList<>();

        /*
         * Grab all external files
         */

        if (TorteTor.isExternalStorageMounted()) {
            // Same directory that getVideosDirectory returns when storage is mounted, so files
            // saved there are found again here.
            File externalVideoDir = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if (externalVideoDir.exists()) {
                File[] externalRawFiles = externalVideoDir.listFiles();

                // listFiles returns null when the path can't be listed and an empty array when the
                // folder is empty; in the empty case the loop simply adds nothing and no "No
                // files" line is logged.
                if (externalRawFiles != null) {
                    for (File externalFile : externalRawFiles) {
                        String name = externalFile.getName();
                        String fullPath = externalFile.getAbsolutePath();

                        // Skips working files by substring anywhere in the name, so "myupload.mp4"
                        // is excluded as well as "upload.mp4".
                        if (!name.contains("upload.mp4") && !name.contains("upload.jpg") && !name.contains("TorteTorSLSSurfaceTemp")) {
                            if (name.contains(".mp4")) {
                                // The storage tag records which of the two scanned directories the
                                // entry came from.
                                videoFiles.add(new VideoFile(name, externalFile, fullPath, VideoFile.STORAGE_EXTERNAL, externalFile.lastModified()));
                                TorteTor.log("FILE", "External: " + externalFile.getAbsolutePath());
                            }
                        }
                    }
                } else {
                    TorteTor.log("FILES", "No files in EXTERNAL directory");
                }
            }
        }

        /* Grab internal files */
        File internalVideoDir = activity.getFilesDir();
        // The internal directory is scanned even when external storage is mounted, so the result
        // can mix both locations.
        if (internalVideoDir.exists()) {
            File[] rawFiles = internalVideoDir.listFiles();

            if (rawFiles != null) {
                for (File file : rawFiles) {
                    String name = file.getName();
                    String fullPath = file.getAbsolutePath();

                    // Same exclusion rule as the external scan, so both locations filter working
                    // files identically.
                    if (!name.contains("upload.mp4") && !name.contains("upload.jpg") && !name.contains("TorteTorSLSSurfaceTemp")) {
                        if (name.contains(".mp4")) {
                            videoFiles.add(new VideoFile(name, file, fullPath, VideoFile.STORAGE_INTERNAL, file.lastModified()));
                            TorteTor.log("FILE", "Internal: " + file.getAbsolutePath());
                        }
                    }
                }
            } else {
                TorteTor.log("FILES", "No files in INTERNAL directory");
            }
        }

        /* Sort the files (most recent first) */
        TorteTor.log("FILES", "Sorting files...");
        // Swapping the arguments gives descending order: a file with lastModified 2000 sorts
        // before one with 1000. List.sort is stable, so equal times keep their insertion order,
        // which puts external entries ahead of internal ones.
        videoFiles.sort(new Comparator<VideoFile>() {
            @Override
            public int compare(VideoFile left, VideoFile right) {
                return Long.compare(right.lastModified, left.lastModified);
            }
        });
        return videoFiles;
    }

    /*
        Check for any referrers for this install
     */
    public static void checkReferral() {
        JSONObject data = new JSONObject();
        try {
            data.put("app", "original");
            data.put("device", "android");
        } catch (Exception e) {
            // If building the request body fails, no request is sent and no prefs change.
            return;
        }

        TorteTor.sendRequestWithoutFiles("POST", "https://referral-server.example/checkreferral.php", data, new ApiRequest.JsonCallback() {
            public void onSuccess(JSONObject response) {
                try {
                    // getString throws when "referrer" is missing, which sends control to the
                    // catch that clears the stored referrer.
                    String referrer = response.getString("referrer");
                    TorteTor.log("Referral", "Referrer (from server) is " + referrer);
                    TorteTor.setStringPref("referrer", referrer);
                    TorteTor.setBoolPref("hasCheckedReferrer", true);
                } catch (Exception e) {
                    TorteTor.log("Referral", "Bad response from server... ");
                    TorteTor.setStringPref("referrer", "");
                }
            }

            public void onError(String errorMessage, int code, JSONObject response) {
                TorteTor.log("Referral", "Error getting referral...");
                TorteTor.setStringPref("referrer", "");
            }
        });

    }

    /**
     * Expiry is stored as a string of epoch milliseconds; an empty value means no subscription and
     * yields null. A stored "5000" gives a Date five seconds after the epoch, and a non-numeric
     * value throws NumberFormatException to the caller.
     */
    public static Date getSubscriptionExpiry() {
        String value = getStringPref("subscriptionExpiry", "");
        if (value.equals("")) {
            return null;
        }

        long date = Long.parseLong(value);
        return new Date(date);
    }

    /**
     * Maps an empty stored id to null; isSubscribed skips the owner comparison in that case.
     */
    public static String getSubscriptionUserId() {
        String value = getStringPref("subscription_user_id", "");
        if (value.equals("")) {
            return null;
        }

        return value;
    }

    /**
     * Counts entries from getReadableVideos and reports 0 if the scan throws for any reason.
     */
    public static int countVideos(Context context) {
        try {
            ArrayList<VideoFile> videoFiles = getReadableVideos(context);
            int total = videoFiles.size();
            TorteTor.log("TorteTor", "Total videos counted: " + total);
            return total;
        } catch (Exception e) {
            TorteTor.log("TorteTor", "Error counting videos!");
            return 0;
        }
    }

    /**
     * Where new videos belong: the external Movies folder when mounted, otherwise internal
     * storage. Both are places getReadableVideos scans.
     */
    public static String getVideosDirectory(Context activity) {
        if (TorteTor.isExternalStorageMounted()) {
            File externalSaveFile = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            return externalSaveFile.getAbsolutePath();
        } else {
            File additionalSaveFile = activity.getFilesDir();
            return additionalSaveFile.getAbsolutePath();
        }
    }

    /**
     * In video-debug mode it always returns the same DEBUG_video.mp4 path, so each debug recording
     * replaces the last. Otherwise it returns the first InvestigationN.mp4 that doesn't exist yet.
     * The file isn't created here, so two calls before anything is written return the same path.
     */
    public static String getInvestigationFilePath(Context context) {
        String filePath;
        if (TorteTor.getBoolPref("isDebuggingVideoIssue", false)) {
            String basePath = getVideosDirectory(context);
            File baseDir = new File(basePath);
            filePath = basePath + "/DEBUG_video.mp4";
            File file = new File(filePath);
            return file.getAbsolutePath();
        } else {
            int i = 0;
            String basePath = getVideosDirectory(context);
            File baseDir = new File(basePath);

            // Probing starts at 0. With Investigation0 and Investigation1 present the loop stops
            // at Investigation2, and if only Investigation1 exists the result is Investigation0.
            filePath = basePath + "/Investigation" + i + ".mp4";
            File file = new File(filePath);
            while (file.exists()) {
                i++;
                filePath = basePath + "/Investigation" + i + ".mp4";
                file = new File(filePath);
            }

            return file.getAbsolutePath();
        }
    }

    /**
     * Purely local: a user counts as logged in when session_id, user_id and username are all
     * non-empty in prefs.
     */
    public static boolean isLoggedIn() {
        /* Retrieve all the user's info */
        String sessionId = getStringPref("session_id", "");
        String userId = getStringPref("user_id", "");
        String username = getStringPref("username", "");

        /* If any are empty, then user must not be logged in! */
        if (sessionId.equals("") || userId.equals("") || username.equals("")) {
            return false;
        }
        return true;
    }

    /**
     * Hides the keyboard using the focused view's window token. When nothing has focus it builds a
     * detached View so the call still has a view to take a token from.
     */
    public static void hideKeyboardForActivity(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
        if (v == null) {
            v = new View(activity);
        }
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void hideKeyboardForView(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard once per view using each view's window token; a null element in the array
     * throws.
     */
    public static void hideKeyboardForViews(Context context, View[] views) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (View view : views) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Installs a focus listener that hides the keyboard for the whole activity when the view loses
     * focus. setOnFocusChangeListener replaces any listener the view already had.
     */
    public static void setHideKeyboardOnFocusLoss(View view, final Activity activity) {
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TorteTor.log("TorteTor", "onFocusChange()...");
                if (!hasFocus) {
                    TorteTor.log("TorteTor", "Changing!");
                    TorteTor.hideKeyboardForActivity(activity);
                }
            }
        });
    }

    /**
     * The context must be an Activity because of the cast below; a null view returns early and
     * nothing is posted.
     */
    public static void hideViewOnUiThread(Context context, final View view) {
        if (view == null) {
            return;
        }

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The stored isAdmin flag counts only while logged in, so a stale true flag is ignored after
     * the session prefs are emptied.
     */
    public static boolean isAdmin() {
        if (!isLoggedIn()) {
            return false;
        }
        return TorteTor.getBoolPref("isAdmin", false);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount (MEDIA_MOUNTED_READ_ONLY) is treated as
     * unavailable, sending saves to internal storage.
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Usernames beginning with "AP-" or "FB-" are treated as non-native accounts; for example
     * "FB-77" gives false and "user99" gives true. A username of three characters or fewer, even
     * "FB-" itself, counts as native because the prefix check only runs when the length is over 3.
     */
    public static boolean hasNativeAccount() {
        if (!isLoggedIn()) {
            return false;
        }

        if (TorteTor.getStringPref("username", "").length() > 3) {
            String profileType = TorteTor.getStringPref("username", "").substring(0, 3);
            return !profileType.equals("AP-") && !profileType.equals("FB-");
        } else {
            return true;
        }
    }

    /**
     * On API 29+ it checks the active network for the INTERNET capability, which the network
     * declares but which doesn't prove it can reach the internet. Older versions return true if
     * any network reports connected. A missing ConnectivityManager means false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        // getActiveNetwork may be null when nothing is connected; getNetworkCapabilities then
        // gives null, handled just below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());

            if (networkCapabilities == null) {
                return false;
            }

            return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } else {
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkInfo network_status = connectivityManager.getNetworkInfo(network);

                if (network_status != null && network_status.isConnected()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks run in order: no stored expiry, expiry already passed, then an owner mismatch. If no
     * subscription user id is stored, the owner check is skipped and a future expiry alone is
     * enough. When logged out, getUserId is null, so any stored owner id fails to match and the
     * result is false.
     */
    public static Boolean isSubscribed() {
        Date expiry = getSubscriptionExpiry();
        if (expiry == null) {
            TorteTor.log("TorteTor", "Not subscribed - date is null");
            return false;
        } else if (expiry.before(new Date())) {
            TorteTor.log("TorteTor", "Not subscribed - date is before today");
            return false;
        } else if (getSubscriptionUserId() != null && !getSubscriptionUserId().equals(getUserId())) {
            TorteTor.log("TorteTor", "Not subscribed - user is not subscribed");
            return false;
        }
        TorteTor.log("TorteTor", "User is SUBSCRIBED");
        return true;
    }

    /**
     * The only getter that tolerates a missing instance or prefs and falls back to the default;
     * the int and string getters below throw instead when called before onCreate.
     */
    public static boolean getBoolPref(String key, boolean defaultValue) {
        try {
            return getAppInstance().getPrefs().getBoolean(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int getIntPref(String key, int defaultValue) {
        return getAppInstance().getPrefs().getInt(key, defaultValue);
    }

    public static String getStringPref(String key, String defaultValue) {
        return getAppInstance().getPrefs().getString(key, defaultValue);
    }

    /*
        Log an event to Firebase analytics
     */
    public static void logAnalyticsEvent(String key, String name, String id, String type) {
        if (getAppInstance() == null) {
            return;
        }
        if (getAppInstance().analytics == null) {
            return;
        }
        if (key == null) {
            return;
        }
        if (name == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        if (id != null) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        }
        if (type != null) {
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        }
        getAppInstance().analytics.logEvent(key, bundle);
    }

    /**
     * POST through ApiRequest without forcing auth; files may be null, as sendErrorReport passes.
     */
    public static void postWithFiles(String endpoint, JSONObject data, String[] files, ApiRequest.JsonCallback callback) {
        sendRequest("POST", endpoint, data, files, false, callback);
    }

    /**
     * Writes "prefix:text" to the debug file only while logging is enabled; otherwise, and before
     * onCreate, it does nothing.
     */
    public static void log(String prefix, String text) {
        if (TorteTor.getInstance() != null && TorteTor.getInstance().loggingEnabled) {
            writeDebugLog(prefix + ":" + text);
        }
    }

    /*
        Check if text contains blocked words by TorteTorSLS
     */
    public static boolean isBlockedTitle(String title) {
        String source = title.toLowerCase();
        for (String block : BlockedTerms.WORDS) {
            if (source.toLowerCase().contains(block)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inserts a MediaStore video row, copies the file's bytes into it through a writable
     * descriptor, then publishes it. On API 29+ the row sits under Movies/tortetor with
     * IS_PENDING=1, which keeps it hidden until the copy finishes. Older versions broadcast a
     * media-scan intent instead. Any exception deletes the row, closes the streams, sends an error
     * report and returns false.
     */
    public static boolean saveVideoToGallery(Context context, String path) {
        File source = null;
        source = new File(path);

        TorteTor.log("Gallery", "Attempting to save to gallery: " + source.getAbsolutePath());

        Exception ex = null;
        Uri video = null;

        /* Setup metadata */
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, source.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, source.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // DATE_ADDED is in seconds while DATE_TAKEN below is in milliseconds, hence the division
        // by 1000 here only.
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        ContentResolver resolver = context.getContentResolver();

        FileOutputStream fos = null;
        FileInputStream fis = null;
        ParcelFileDescriptor pfd = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/tortetor");
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
        }

        boolean isLegacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
        try {
            Uri collection;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            } else {
                collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
            // If insert returns null, the log line below throws NullPointerException, which the
            // catch turns into a false result.
            video = resolver.insert(collection, values);

            TorteTor.log("Gallery", "Collection: " + collection.toString());
            TorteTor.log("Gallery", "Video: " + video.toString());
            TorteTor.log("Gallery", "Writing file to public gallery... " + video.getPath());

            /* Open file descriptor to modify the video item */
            pfd = context.getContentResolver()
                    .openFileDescriptor(video, "w");

            fos = new FileOutputStream(pfd.getFileDescriptor());
            fis = new FileInputStream(source);

            // Copies in 8 KB chunks; read returns -1 at end of stream, which ends the loop.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, read);
            }

            // The streams and descriptor are closed before the row is made visible, so the copied
            // content is complete when IS_PENDING is cleared.
            fos.close();
            fis.close();
            pfd.close();

            TorteTor.log("Gallery", "FINISHED!");

            /* Clear values - mark file as public */
            values.clear();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                TorteTor.log("Gallery", "Triggering update modern");
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                context.getContentResolver().update(video, values, null, null);
            } else {
                TorteTor.log("Gallery", "Triggering update legacy");
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(video);
                context.sendBroadcast(mediaScanIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (video != null) {
                resolver.delete(video, null, null);
            }

            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e2) {

            }

            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e2) {

            }

            ex = e;
            // The report only goes out if no error report was sent earlier in this process.
            sendErrorReport(context, e, "Couldn't add to gallery (isLegacy: " + isLegacy + ")");
        }

        if (ex != null) {
            return false;
        }

        return true;
    }

    /**
     * Same behaviour as log: writes "prefix:text" to the debug file only while logging is enabled.
     */
    public static void logEvent(String prefix, String text) {
        if (TorteTor.getInstance() != null && TorteTor.getInstance().loggingEnabled) {
            writeDebugLog(prefix + ":" + text);
        }
    }

    /**
     * apply() updates the in-memory store at once and writes to disk asynchronously, so a
     * following getBoolPref already sees the new value. Failures are only logged.
     */
    public static void setBoolPref(String key, boolean value) {
        try {
            getAppInstance().getPrefs().edit().putBoolean(key, value).apply();
        } catch (Exception e) {
            TorteTor.log("TorteTor", "Error saving Boolean value " + key + ": " + value + " " + e.toString());
        }
    }

    /**
     * Unlike the bool and string setters there is no catch, so calling this before onCreate
     * throws.
     */
    public static void setIntPref(String key, int value) {
        getAppInstance().getPrefs().edit().putInt(key, value).apply();
    }

    /**
     * With no usable network it reports code 503 with a null message at once. Otherwise it makes a
     * GET request to Google's home page as a reachability probe. Success is passed on with a null
     * response, and errors keep the message and code but drop the body.
     */
    public static void checkInternetAccess(Context context, final ApiRequest.JsonCallback callback) {
        if (!isNetworkAvailable(context)) {
            callback.onError(null, 503, null);
            return;
        }

        /* Attempt an GET from google.com to see if we are REALLY connected */
        ApiRequest request = new ApiRequest("https://www.google.com", "GET", null, new ApiRequest.JsonCallback() {
            public void onSuccess(JSONObject response) {
                callback.onSuccess(null);
            }

            public void onError(String errorMessage, int code, JSONObject response) {
                callback.onError(errorMessage, code, null);
            }
        });
        request.execute();
    }

    /**
     * Failures, such as a call before onCreate, are swallowed and the value is simply not stored.
     */
    public static void setStringPref(String key, String value) {
        try {
            getAppInstance().getPrefs().edit().putString(key, value).apply();
        } catch (Exception e) {
        }
    }

    /*
        Check the install referrer, falling back to the server if it can't be read
     */
    public static void checkReferrer(Context context) {
        if (getBoolPref("hasCheckedReferrer", false)) {
            log("Referrer", "Already checked...");
            return;
        }

        log("Referrer", "Checking...");
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                boolean handled = false;
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        ReferrerDetails details = referrerClient.getInstallReferrer();
                        String referrerUrl = details.getInstallReferrer();
                        details.getReferrerClickTimestampSeconds();
                        details.getInstallBeginTimestampSeconds();
                        details.getGooglePlayInstantParam();
                        TorteTor.log("Referrer", "ReferrerURL: " + referrerUrl);

                        /* Split the referrer into key/value pairs */
                        Map<String, String> params = new HashMap<>();
                        // Splits on both separators and pairs alternate tokens;
                        // "utm_source=play&utm_campaign=spring" gives four parts and stores
                        // "spring". An odd token count, such as "a=1&b" or an empty referrer,
                        // makes parts[i + 1] throw. The catch then leaves handled false, which
                        // leads to the server fallback.
                        String[] parts = referrerUrl.split("[=&]");
                        for (int i = 0; i < parts.length; i += 2) {
                            params.put(parts[i], parts[i + 1]);
                        }

                        for (String key : params.keySet()) {
                            TorteTor.log("referrer", key + " is " + params.get(key));
                            if (key.equals("utm_campaign")) {
                                TorteTor.setStringPref("referrer", params.get(key));
                            }
                        }

                        // Marked as checked even when no utm_campaign was present, but the empty
                        // referrer then still sends control to the server check below.
                        TorteTor.setBoolPref("hasCheckedReferrer", true);
                        if (!TorteTor.getStringPref("referrer", "").equals("")) {
                            // The analytics event uses the referrer value as the item name and
                            // fires only when a non-empty referrer was stored.
                            TorteTor.logAnalyticsEvent("referred_install", TorteTor.getStringPref("referrer", ""), null, null);
                        }
                        handled = true;
                    } catch (Exception e) {
                        TorteTor.log("Referrer", "Failed to check");
                        e.printStackTrace();
                    }
                } else if (responseCode == InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE) {
                    TorteTor.log("Referrer", "Service unavailable... checking with server instead...");
                } else if (responseCode == InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED) {
                    TorteTor.log("Referrer", "Not supported, checking with server instead...");
                } else {
                    // Other response codes skip the retry reason, but the empty-referrer test
                    // below still calls the server when nothing is stored.
                    handled = true;
                }

                // The server is asked whenever the Play path failed or produced no referrer, so a
                // non-empty stored referrer is the only thing that prevents the call.
                if (!handled || TorteTor.getStringPref("referrer", "").equals("")) {
                    TorteTor.log("Referrer", "Checking with server...");
                    TorteTor.checkReferral();
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                TorteTor.log("Referrer", "Disconnected");
                TorteTor.checkReferral();
            }
        });
    }

    /*
        Check if a string contains any character outside the given set
     */
    public static boolean hasCharOutside(String string, String availableLetters) {
        char allChars[] = string.toCharArray();
        for (char character : allChars) {
            if (availableLetters.indexOf(character) == -1) {
                return true;
            }
        }
        return false;
    }

    /*
        General request with files and data, returning JSON Response for callback
     */
    public static void sendRequest(String type, String endpoint, JSONObject data, String[] files, boolean forceAuth, ApiRequest.JsonCallback callback) {
        log("TorteTor.Request()", "Request type with files and data");
        ApiRequest request = new ApiRequest(endpoint, type, data, files, forceAuth, callback);
        request.executeWithFiles(endpoint);
    }

    /*
        Register for push notifications via Firebase
     */
    public static void registerPushNotifications() {
        log("Push", "registerPushNotifications()");

        String token = getStringPref("pushToken", "");
        if (!token.equals("") && getBoolPref("registeredPushFirebase", false)) {
            log("Push", "Skipping because we already have a token!");
            return;
        }

        log("Push", "Requesting token...");

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("Push", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        String token = null;
                        try {
                            token = task.getResult();
                        } catch (Exception e) {
                            return;
                        }

                        // The subscription is requested without waiting on its result, so the
                        // prefs below are set whether or not the topic subscription succeeds.
                        FirebaseMessaging.getInstance().subscribeToTopic("general");

                        TorteTor.setBoolPref("registeredPushFirebase", true);
                        TorteTor.setBoolPref("pushNotifications", true);
                        TorteTor.setStringPref("pushToken", token);
                    }
                });
    }

    /*
        Retrieve userId
     */
    public static String getUserId() {
        if (!isLoggedIn()) {
            return null;
        }
        String userId = getStringPref("user_id", "");

        if (userId.equals("")) {
            return null;
        }

        return userId;
    }

    /*
        Send an error report to the server (at most once)
     */
    public static void sendErrorReport(Context ctx, Exception e, String type) {
        TorteTor.log("ERROR", "Attempting to send error report...");

        if (TorteTor.getInstance().errorReported) {
            TorteTor.log("ERROR", "Already sent!");
            return;
        }

        TorteTor.getInstance().errorReported = true;

        /* Construct JSON Object for error report */
        JSONObject errorJson = new JSONObject();

        /* Record device for identifying issues */
        try {
            TorteTor.log("ERROR", "Recording model...");
            String model = Build.MANUFACTURER + " " + Build.MODEL;
            errorJson.put("model", model);
        } catch (Exception e2) {
            TorteTor.log("ERROR", "Error recording model!");
            try {
                errorJson.put("model", "unavailable");
            } catch (Exception e3) {
                TorteTor.log("Error", "Couldn't put model unavailable");
            }
        }

        /* Record Android version for identifying issues */
        try {
            TorteTor.log("ERROR", "Recording version");
            // The version field joins codename, base OS and release, then appends the app's
            // versionName and the "- original" tag, matching the "app" value checkReferral sends.
            String version = Build.VERSION.CODENAME + " " + Build.VERSION.BASE_OS + " " + Build.VERSION.RELEASE;
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version += " AppVersion: " + pInfo.versionName + " - original";
            errorJson.put("version", version);
        } catch (Exception e2) {
            TorteTor.log("ERROR", "Error recording version");
            try {
                errorJson.put("version", "unavailable");
            } catch (Exception e3) {
                TorteTor.log("ERROR", "Couldnt put version unavailable");
            }
        }

        /* Grab message we were passed */
        try {
            TorteTor.log("ERROR", "Recording error...");
            errorJson.put("error", type);

            /* Retrieve exception message and stack trace for better tailoring of crashes */
            StringWriter stringWriter = new StringWriter();
            // The stack trace is printed into a StringWriter so the whole multi-line trace can
            // travel as one JSON string.
            e.printStackTrace(new PrintWriter(stringWriter));
            String exceptionMessage = stringWriter.toString();
            errorJson.put("exception", exceptionMessage);
            TorteTor.log("MainActivity", "Exception: " + exceptionMessage);
        } catch (Exception e2) {
            TorteTor.log("ERROR", "Failed to attach error!");
            sendErrorReport(ctx, e2, "Error generating exception report");
            return;
        }

        TorteTor.log("ERROR", "Submitting to server...");
        TorteTor.postWithFiles("/error", errorJson, null, new ApiRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                TorteTor.log("ERROR", "Success!");
            }

            @Override
            public void onError(String errorMessage, int code, JSONObject response) {
                TorteTor.log("ERROR", "Could not send to server: " + code + " - " + errorMessage);
            }
        });
    }

    /*
        Send a DELETE request with custom post data - calls back with JSON response
     */
    public static void deleteRequest(String endpoint, JSONObject data, ApiRequest.JsonCallback callback) {
        sendRequest("DELETE", endpoint, data, null, false, callback);
    }

    /*
        Send debug logs over error report (!)
     */
    public static void sendDebugLogs() {
        String logFile = getFilesDirPath(getInstance().getApplicationContext()) + "/DEBUG_video_logs.txt";
        File logFileObj = new File(logFile);

        if (!logFileObj.exists()) {
            return;
        }

        StringBuilder text = new StringBuilder();

        String line;
        BufferedReader br;

        try {
            br = new BufferedReader(new FileReader(logFileObj));
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            return;
        }

        TorteTor.sendErrorReport(TorteTor.getInstance().getApplicationContext(), new RuntimeException(), text.toString());
    }

    /*
        Remove a user's session from the server (and the app by proxy), invoking the callback
        with the response, so you can show success/failure
     */
    public static void logout(ApiRequest.JsonCallback callback) {
        TorteTor.unregisterPushNotifications();

        TorteTor.log("TorteTor.disconnect()", "Disconnecting session...");
        sendRequest("DELETE", "/auth", null, null, false, callback);
    }

    /*
        Share a standard video file
     */
    public static Uri shareVideo(Context context, String currentFile, int index) {
        try {
            TorteTor.log("SHARE", "Sharing file... " + currentFile);
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(currentFile));

            if (uri == null) {
                TorteTor.log("SHARE", "Failed. URI is null... " + currentFile);
                return null;
            }

            TorteTor.log("SHARE", "URI: " + uri.toString());
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/*");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, TorteTor.getFileName(context, uri));
            shareIntent.putExtra(Intent.EXTRA_TITLE, "TorteTorSLS - " + TorteTor.getFileName(context, uri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(shareIntent, "Share video"));
            return uri;
        } catch (Exception e) {
            TorteTor.log("SHARE", "Failed. Exception: " + e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /*
        Download an image from an endpoint on the API server
     */
    public static void downloadFromServer(String endpoint, ImageLoadListener callback) {
        TorteTor.downloadFromUrl("https://api-server.example" + endpoint, callback);
    }

    /*
        Show a generic modal with an "OK" button (to get feedback across entire app)
     */
    public static void showAlert(final Context context, final String alertMessage) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);

        String translationMessage = getLocalizedString(context, alertMessage);
        builder.setMessage(!translationMessage.equals("") ? translationMessage : alertMessage);
        // The button has an empty handler; the dialog closes by the default positive-button
        // behaviour.
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /*
        Standard method for downloading an image in the app (abstracting away
        a little image caching)
     */
    public static void downloadFromUrl(String url, TorteTor.ImageLoadListener listener) {
        TorteTor.log("TorteTor.downloadFromURL()", "Downloading url... " + url);
        TorteTor.loadImage(url, listener);
    }

    /*
        Focus a view and force the soft keyboard to show
     */
    public static void showKeyboard(Activity activity, View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /*
        Load an image from the cache, or download it on a background thread,
        reporting back on the main thread
     */
    public static void loadImage(final String url, final ImageLoadListener callback) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Posted before the cache lookup, so cached hits also report onStart first.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStart();
                    }
                });
                try {
                    HttpURLConnection urlConnection;
                    // Cache entries are keyed by the full URL string, so the same image under two
                    // URLs is fetched and stored twice.
                    final Bitmap img = getInstance().imageCache.getBitmap(url);

                    if (img != null) {
                        TorteTor.log("TorteTor.DownloadImagesTask", "Returning cached image: " + url);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onImageLoaded(img);
                            }
                        });
                        return;
                    }

                    TorteTor.log("TorteTor.DownloadImagesTask", "Image not cached!");
                    URL urlObj = new URL(url);
                    urlConnection = (HttpURLConnection) urlObj.openConnection();
                    urlConnection.setRequestMethod("GET");
                    // Both connect and read time out after 15000 ms, and a timeout reaches the
                    // catch as a failure.
                    urlConnection.setReadTimeout(15000);
                    urlConnection.setConnectTimeout(15000);

                    /*
                        If the user is logged in and the image is on the app's server, add
                        authentication header
                     */
                    if (TorteTor.isLoggedIn() && url.startsWith("https://api-server.example/")) {
                        TorteTor.log("HTTPRequest", "Has session, adding user/session to auth header");

                        String authToken = TorteTor.getStringPref("user_id", "") + ":" + TorteTor.getStringPref("session_id", "");
                        String headerValue = Base64.encodeToString(authToken.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                        urlConnection.addRequestProperty("Authorization", "Basic " + headerValue);
                    }

                    // decodeStream returns null for data it can't decode, and that null goes to
                    // the cache and to onImageLoaded rather than onFailure, so listeners must
                    // accept a null bitmap.
                    final Bitmap downloaded = BitmapFactory.decodeStream(urlConnection.getInputStream());

                    TorteTor.log("TorteTor.DownloadImagesTask", "Downloaded image: " + url);
                    TorteTor.getInstance().imageCache.putBitmap(url, downloaded);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onImageLoaded(downloaded);
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }

        });
    }

    /*
        Blow away a file with a new, empty log file
     */
    public static void startDebugLogging() {
        String logFile = getFilesDirPath(getInstance().getApplicationContext()) + "/DEBUG_video_logs.txt";
        File logFileObj = new File(logFile);

        try {
            if (!logFileObj.exists() && logFileObj.createNewFile()) {
                TorteTor.log("DEBUG", "Created debug logging file");
            }

            PrintWriter writer = new PrintWriter(logFileObj);
            writer.print("");
            writer.close();

            getInstance().logWriter = new BufferedWriter(new FileWriter(logFileObj, true));
        } catch (Exception e) {
            return;
        }

        getInstance().loggingEnabled = true;
        // Logged after the flag is set, so this line is the first one written to the new file.
        TorteTor.log("LOGGING", "Begin Logging!");
    }

    /*
        Standard server request with no files, returning a JSON response
     */
    public static void sendRequestWithoutFiles(String method, String endpoint, JSONObject data, ApiRequest.JsonCallback callback) {
        ApiRequest request = new ApiRequest(endpoint, method, data, callback);
        request.execute();
    }

    /*
        Close off log writer (if active!)
     */
    public static void endDebugLogging() {
        TorteTor.log("LOGGING", "End Logging!");
        getInstance().loggingEnabled = false;
        try {
            getInstance().logWriter.close();
        } catch (Exception e) {
            TorteTor.log("LOGGING", "Couldn't end logging!");
        }
    }

    /*
        Get static instance of main class (to get application context!)
     */
    public static TorteTor getInstance() {
        return instance;
    }

    /*
        Unregister for push notifications
     */
    public static void unregisterPushNotifications() {
        getStringPref("pushToken", "");

        FirebaseMessaging.getInstance().unsubscribeFromTopic("android");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("general");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("test");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("primary");

        setStringPref("pushToken", "");
        setBoolPref("pushNotifications", false);
    }

    /*
        Standard GET request with no files (returns JSON response)
     */
    public static void getRequest(String endpoint, JSONObject data, boolean forceAuth, ApiRequest.JsonCallback callback) {
        sendRequest("GET", endpoint, data, null, forceAuth, callback);
    }

    /*
        Write a message to the log file (if enabled)
     */
    public static void writeDebugLog(String msg) {
        try {
            String logFile = getFilesDirPath(getInstance().getApplicationContext()) + "/DEBUG_video_logs.txt";
            File logFileObj = new File(logFile);

            if (!logFileObj.exists()) {
                return;
            }

            if (getInstance().logWriter == null) {
                return;
            }

            if (msg != null) {
                try {
                    getInstance().logWriter.append(msg);
                    getInstance().logWriter.newLine();
                } catch (Exception e) {
                    Log.w("LOGGING", "Couldn't write log to file");
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * For content URIs, such as those from FileProvider, it queries DISPLAY_NAME. If that yields
     * nothing, or for other schemes, it takes the last path segment, so "/x/y/Investigation3.mp4"
     * becomes "Investigation3.mp4".
     */
    public static String getFileName(Context context, Uri videoUri) {
        String result = null;
        if (videoUri.getScheme().equals("content")) {
            try (Cursor cursor = context.getContentResolver().query(videoUri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
        }
        if (result == null) {
            result = videoUri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Each JSON helper returns a fixed default when the key is missing or of the wrong type: an
     * empty array here, then false, 0, 0, null and "". org.json coerces where it can, so "true"
     * reads as a boolean and the string "5" reads as int 5.
     */
    public static JSONArray getJsonArray(JSONObject response, String key) {
        try {
            return response.getJSONArray(key);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static boolean getJsonBoolean(JSONObject json, String key) {
        try {
            return json.getBoolean(key);
        } catch (Exception e) {
            return false;
        }
    }

    public static double getJsonDouble(JSONObject json, String key) {
        try {
            return json.getDouble(key);
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getJsonInt(JSONObject json, String key) {
        try {
            return json.getInt(key);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The only helper whose fallback is null, so callers must check before use.
     */
    public static JSONObject getJsonObject(JSONObject json, String key) {
        try {
            return json.getJSONObject(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * org.json's getString also converts non-string values, so a numeric 5 comes back as "5".
     */
    public static String getJsonString(JSONObject json, String key) {
        try {
            return json.getString(key);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Looks up a string resource whose name equals the given text. getIdentifier returns 0 when
     * none exists, so "OK" yields R.string.OK's text while arbitrary text is returned unchanged.
     */
    public static String getLocalizedString(Context context, String string) {
        String name = context.getPackageName();
        int resId = context.getResources().getIdentifier(string, "string", name);
        if (resId > 0) {
            return context.getString(resId);
        }
        return string;
    }

    public static void setListener(Listener l) {

    }

    /**
     * Null until onCreate assigns it, which is why the unguarded pref helpers fail before startup.
     */
    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * The opening log call does nothing because instance is still null and logging is off. The
     * instance is assigned before the cache and prefs so that helpers called afterwards can reach
     * them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        TorteTor.log("TorteTor", "Initialising application...");
        TorteTor.instance = this;
        imageCache = new ImageCache(cacheSizeKb);
        // MODE_PRIVATE keeps the "tortetor" store readable only by this app; every pref helper
        // uses it.
        prefs = getSharedPreferences("tortetor", MODE_PRIVATE);

        /* Initialise firebase stats */
        analytics = FirebaseAnalytics.getInstance(this);
        TorteTor.logEvent("Firebase", "Fetching messaging token...");
    }

    public interface Listener {

    }

    /**
     * loadImage calls these on the main thread: onStart first, then either onImageLoaded, whose
     * bitmap may be null, or onFailure.
     */
    public interface ImageLoadListener {
        void onFailure();

        void onStart();

        void onImageLoaded(Bitmap img);
    }
}
