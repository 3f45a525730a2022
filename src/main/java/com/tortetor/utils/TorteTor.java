/*
 * Application subclass that holds process-wide state and static helpers: login session,
 * subscription status, device and rollout identifiers, localized strings, server calls, image and
 * file downloads, and local video files. Settings live in two layers. The first is a private
 * SharedPreferences file whose keys end up under a truncated hash that includes the device id. The
 * second is the content providers of the sibling packages, reached by URI and written through one
 * background queue. onCreate sets the static instance and loads identifiers on a worker. Lifecycle
 * events then reload the session, daily data counters and subscription state, and run the server
 * check-in, whose reply is copied into both layers.
 */
package com.tortetor.utils;

import app.camera.LanguageAdapter;
import app.crypto.CryptoUtil;
import app.network.ApiClient;
import app.resources.ResourceIdTriple;
import app.startup.LaunchTracker;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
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
import androidx.core.content.pm.PackageInfoCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.tortetor.billing.BillingManager;
import com.tortetor.billing.SubscriptionFragment;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * TorteTor app wide utilities class
 * extends the Android Application object to provide
 * global utility functions that can be accessed from any
 * class / activity by using the getInstance method.
 */

public class TorteTor extends Application {

    /**
     * Set in onCreate from the package name to "sls", "vox", "seer" or "original". It stays null
     * until then, and many methods call equals on it, so they must not run before onCreate.
     */
    public static String appName;
    /**
     * onCreate replaces this with the first 32 characters of its own MD5 hex digest, so code that
     * reads it earlier sees the unhashed form.
     */
    public static String secretKey = "SECRET_KEY_PLACEHOLDER";
    /**
     * onCreate shortens this to the first 16 characters of its MD5 hex digest. After that it feeds
     * the validation header that loadImage and downloadFile add to API requests.
     */
    public static String saltKey = "SALT_PLACEHOLDER";
    /**
     * Both source fields are replaced together by setSourceTags.
     */
    public static String sourceTag = "";
    public static String sourceDetail = "";

    /**
     * Lowercase fragments that containsProfanity matches as plain substrings, so any longer word
     * that holds a fragment also matches. For example, "skill" matches "kill".
     */
    public static final String[] profanityWords = new String[]{"poo", "shit", "piss", "cunt", "bitch", "fuck", "boob", "tits", "arse", "fag", "gay",
            "whore", "anal", "penis", "vagina", "semen", "pussy", "fart", "cock", "amys crypt", "sucks", "suck",
            "sux", "fux", "hump", "boner", "drugs", "suicide", "kill", "stab", "slit", "wrist", "ahole", "areola",
            "areole", "sack", "beastial", "biatch", "biotch", "blow j", "blowj", "camel toe", "chink", "nigga", "niga",
            "niger", "nigger", "chode", "clito", "coon", "cummin", "dong", "dawg", "douche", "dyke", "lesbian",
            "fellatio", "felatio", "foreskin", "spastic", "retard", "gook", "gringo", "homo", "herpes", "jerk", "jizz",
            "kkk", "lesbo", "lezzi", "masterb", "menstur", "muff", "milf", "niglet", "penile", "poon", "prude", "queef",
            "queaf", "queer", "rape", "rectum", "rectal", "rimj", "rim j", "nazi", "schlong", "scrot", "scrog",
            "seaman", "seamen", "skank", "skag", "slut", "smut", "snuff", "spooge", "stiff", "tampon", "teste",
            "thrust", "titi", "turd", "urine", "vag", "wang", "wank", "wazoo", "weewee", "whoring", "screw", "shag",
            "yourself", "your se", "urself", "poof", "fucking", "bastard", "tortetor", "ghost tube", "ghostube", "scam", "fraud", "fake", "real"};

    /**
     * Starts as a plain object with no base context. onCreate swaps in the system-created
     * Application, so helpers that call getInstance().getApplicationContext() only get a usable
     * context after that.
     */
    private static TorteTor instance = new TorteTor();

    /**
     * Maximum heap in kilobytes, read once when the class loads.
     */
    static final int maxHeapKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    /**
     * One eighth of the heap, handed to MediaCache. For example, a 256 MB heap gives 262144 KB, so
     * the cache gets 32768 KB.
     */
    static final int cacheSizeKb = maxHeapKb / 8;

    /**
     * The order matters. openSiblingApp walks forward from this app's position, and
     * updatePrimaryApp checks installs in this same sequence.
     */
    public static final String[] siblingPackages = new String[]{
            "brivovo.tortetor",
            "appdev.ghosttubesls",
            "com.tortetor.vox",
            "com.tortetor.seer",
    };

    // one writer, so that writes to the provider store and to the local prefs land in the order they are made
    private static final Executor PROVIDER_WRITER = Executors.newSingleThreadExecutor();

    /**
     * Milliseconds. loadDataUsage raises it to 10,000,000 for seer and 5,000,000 for vox; other
     * apps keep 5000.
     */
    static long syncIntervalMs = 5 * 1000;
    /**
     * Filled by checkGyroscope, which onCreate runs first.
     */
    public static boolean hasGyroscope = false;

    /**
     * Empty until syncFromSiblings or loadDeviceId fills it. Every hashed preference key is built
     * from it, so a value written while it is still empty sits under a different hashed name than
     * the same key written after it is loaded.
     */
    private static String deviceId = "";
    /**
     * -1 means not loaded yet. loadRolloutId replaces it with a sibling's stored id or a random
     * value from 1 to 100.
     */
    private static int rolloutId = -1;
    /**
     * Plain token kept in memory only; the provider copy is encrypted by saveSession. An empty
     * string means logged out, which is what isLoggedIn tests.
     */
    private static String sessionToken = "";
    private static String userId = "";

    /**
     * Taken when the class loads; checkLoadOverload measures its 100 ms window from here.
     */
    final static long startTimeMs = System.currentTimeMillis();
    /**
     * Counts provider accesses inside that first window; see checkLoadOverload.
     */
    static int globalLoadCounter = 0;
    /**
     * Holds the last state read by isExternalStorageMounted.
     */
    static String externalStorageState = "";

    /**
     * Cached by onCreate and getPrefs. The static preference helpers open the same "tortetor" file
     * themselves instead of using this field.
     */
    private SharedPreferences prefs;
    /**
     * Created in onCreate. logout, clearSession, loadImage and downloadFile use it without a null
     * check, so they need onCreate to have run.
     */
    public MediaCache mediaCache;
    /**
     * Null until onCreate. While it is null, logFirebaseEvent returns without logging.
     */
    FirebaseAnalytics analytics;

    /**
     * Only updateSubscriptionState sets this. isSubscribed treats every state with a positive
     * value as subscribed.
     */
    public SubscriptionState subscriptionState = SubscriptionState.NOT_SUBSCRIBED;

    /**
     * Set on the first sendErrorReport call, so later calls in the same process return without
     * sending.
     */
    public boolean errorReported = false;
    public String pendingReferrer = "";
    /**
     * The list is final. setPremiumFeatures clears and refills it in place, so references held
     * elsewhere see the new contents.
     */
    public final ArrayList<String> premiumFeatures = new ArrayList<>();

    /**
     * Loaded by loadDataUsage. dataLimitBytes is always dataLimitMb times 1,048,576, and limitData
     * is forced off when the limit exceeds 50 MB.
     */
    public boolean limitData = false;
    public long dataUsageBytes = 0;
    public long dataLimitMb = 0;
    public long dataLimitBytes = 0;
    long freeDataUsageBytes = 0;

    /**
     * Replaced through setSupportedLanguages, which also re-runs LanguageAdapter.initLanguages.
     */
    private String[] supportedLanguages = new String[]{"en"};
    /**
     * Null means not read yet. hasHighPrivilege and hasMidPrivilege load it lazily from the
     * provider store, and setPrivilegeLevel keeps it in step with the store. Level 2 passes the
     * high check and 1 passes the mid check.
     */
    public Integer privilegeLevel = null;
    /**
     * Filled by loadLocalization with uppercase keys; getLocalizedString uppercases the key before
     * looking it up.
     */
    final Map<String, String> localizedStrings = new HashMap<>();

    /**
     * Posts device, account and subscription details to /checkin and copies the reply into the
     * provider stores of all sibling packages. Without force, it first reads nextCheckInDate; if
     * that is still in the future, it runs the callback and returns without a request. Otherwise
     * the callback, if given, runs after the reply or error has been handled.
     */
    public static void checkIn(boolean force, boolean resetMessageDate, SimpleCallback callback) {
        if (!force) {
            Date nextCheckIn;
            try {
                // The stored default "0" never matches this pattern, so a device that has never
                // checked in lands in the catch and goes straight to a forced check-in.
                nextCheckIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(getStringPref("nextCheckInDate", "0"));
            } catch (Exception e) {
                // The forced retry keeps the same resetMessageDate and callback, so the callback
                // still runs only once.
                checkIn(true, resetMessageDate, callback);
                return;
            }
            if (nextCheckIn != null && nextCheckIn.after(new Date())) {
                if (callback != null) callback.onDone();
                return;
            }
        }
        JSONObject body = new JSONObject();
        try {
            // A reset sends "0" in place of the stored lastMessageDate.
            if (resetMessageDate) {
                body.put("lastMessageDate", "0");
            } else {
                body.put("lastMessageDate", getStringPref("lastMessageDate", "0"));
            }
        } catch (Exception ignored) {
        }
        // Each field is put in its own try block, so a failure on one leaves the rest of the body
        // in place.
        try {
            body.put("app", appName);
        } catch (Exception ignored) {
        }
        try {
            body.put("deviceType", "android");
        } catch (Exception ignored) {
        }
        try {
            body.put("isSubscribed", isSubscribed());
        } catch (Exception ignored) {
        }
        try {
            // The language is whatever the "LanguageCode" localized string resolves to.
            body.put("language", getLocalizedString(getInstance().getApplicationContext(), "LanguageCode"));
        } catch (Exception ignored) {
        }
        try {
            body.put("device", getAppDeviceId());
        } catch (Exception ignored) {
        }
        try {
            body.put("push_token", getPushToken());
        } catch (Exception ignored) {
        }
        try {
            body.put("model", Build.MODEL);
        } catch (Exception ignored) {
        }
        try {
            body.put("make", Build.MANUFACTURER);
        } catch (Exception ignored) {
        }
        try {
            // The offset is in milliseconds, for example 3,600,000 at UTC+01:00.
            body.put("utc_offset_ms", getUtcOffset());
        } catch (Exception ignored) {
        }
        try {
            // getPackageInfo throws when the seer package is absent. The catch then skips the
            // flag, so it is sent only for seer itself or when seer is installed.
            if (appName.equals("seer") || instance.getPackageManager().getPackageInfo("com.tortetor.seer", 0) != null) {
                body.put("seer", true);
            }
        } catch (Exception ignored) {
        }
        try {
            // These feature flags are sent as true only while the matching local flag is still
            // false. Once a reply turns a flag on, later check-ins stop sending it.
            if (!getBooleanPrefAll("seerPrinting", false)) {
                body.put("seerPrinting", true);
            }
        } catch (Exception ignored) {
        }
        if (!getBooleanPrefAll("hasLens", false)) {
            try {
                body.put("hasLens", true);
            } catch (Exception ignored) {
            }
        }
        if (!getBooleanPrefAll("seerSharing", false)) {
            try {
                body.put("seerSharing", true);
            } catch (Exception ignored) {
            }
        }
        // Only logged-in users report a starred count.
        if (isLoggedIn()) {
            try {
                String starred = getStringPref("starred_locations", "");
                // The empty case is handled on its own because splitting "" gives one element. A
                // stored "12|40|7" counts as 3.
                if (starred.equals("")) {
                    body.put("starred", 0);
                } else {
                    body.put("starred", starred.split("\\|").length);
                }
            } catch (Exception ignored) {
            }
        }
        // The community flag is asked for only when it is not yet set and the china flag is off.
        if (!getBooleanPrefAll("hasCommunityTab", false) && !getBooleanPrefAll("china", false)) {
            try {
                body.put("hasCommunityTab", true);
            } catch (Exception ignored) {
            }
        }
        // Collects up to five stored original transaction ids, one per product key. The
        // "subscriptions" field is left out when none are stored.
        JSONArray transactions = new JSONArray();
        if (!getStringPref("subscription_original_transaction_id", "").equals("")) {
            transactions.put(getStringPref("subscription_original_transaction_id", ""));
        }
        if (!getStringPref("subscription_sls_transaction_id", "").equals("")) {
            transactions.put(getStringPref("subscription_sls_transaction_id", ""));
        }
        if (!getStringPref("subscription_vox_transaction_id", "").equals("")) {
            transactions.put(getStringPref("subscription_vox_transaction_id", ""));
        }
        if (!getStringPref("subscription_seer_transaction_id", "").equals("")) {
            transactions.put(getStringPref("subscription_seer_transaction_id", ""));
        }
        if (!getStringPref("subscription_bundle_transaction_id", "").equals("")) {
            transactions.put(getStringPref("subscription_bundle_transaction_id", ""));
        }
        if (transactions.length() > 0) {
            try {
                body.put("subscriptions", transactions);
            } catch (Exception ignored) {
            }
        }
        // A null context is passed; the request goes to API_URL plus "/checkin".
        sendPost("/checkin", body, null, null, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(int status, JSONObject response) {
                // For a logged-in user, a numeric "locked" value stores the lock and its expiry
                // time. When the value is missing, getLong throws and the catch clears both, so
                // every reply rewrites the lock state.
                if (TorteTor.isLoggedIn()) {
                    try {
                        long lockedUntil = response.getLong("locked");
                        TorteTor.setBooleanAllApps("locked", true);
                        TorteTor.setLongAllApps("lockedExpiry", lockedUntil);
                    } catch (Exception e) {
                        TorteTor.setBooleanAllApps("locked", false);
                        TorteTor.setLongAllApps("lockedExpiry", 0L);
                    }
                }
                try {
                    // These server flags are only ever switched on here. A false or missing value
                    // leaves the stored flag as it was.
                    if (response.getBoolean("seerSharing")) {
                        TorteTor.setBooleanAllApps("seerSharing", true);
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (response.getBoolean("seerPrinting")) {
                        // Turning printing on also sets hasShownPrintFeature back to false.
                        TorteTor.setBooleanAllApps("seerPrinting", true);
                        TorteTor.setBooleanAllApps("hasShownPrintFeature", false);
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (response.getBoolean("china")) {
                        TorteTor.setBooleanAllApps("china", true);
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (response.getBoolean("hasCommunityTab")) {
                        TorteTor.setBooleanAllApps("hasCommunityTab", true);
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (response.getBoolean("hasLens")) {
                        TorteTor.setBooleanAllApps("hasLens", true);
                    }
                } catch (Exception ignored) {
                }
                try {
                    TorteTor.setIntAllApps("SeerWords", response.getInt("seerCount"));
                } catch (Exception ignored) {
                }
                try {
                    // Every entry needs product, a numeric subscription_expiry string, app and
                    // original_transaction_id. If any of them is missing or the expiry does not
                    // parse, the entry is skipped. Optional fields fall back: will_renew to false,
                    // user and email to null, status to "ACTIVE", includes to the entry's own app.
                    JSONArray subscriptions = response.getJSONArray("subscriptions");
                    ArrayList<String> userTransactionIds = new ArrayList<>();
                    for (int i = 0; i < subscriptions.length(); i++) {
                        JSONObject subscription = subscriptions.getJSONObject(i);
                        String product;
                        Long expiry;
                        String app;
                        String transactionId;
                        try {
                            product = subscription.getString("product");
                            expiry = Long.parseLong(subscription.getString("subscription_expiry"));
                            app = subscription.getString("app");
                            transactionId = subscription.getString("original_transaction_id");
                        } catch (Exception e) {
                            continue;
                        }
                        boolean willRenew = false;
                        try {
                            willRenew = subscription.getBoolean("will_renew");
                        } catch (Exception ignored) {
                        }
                        String user = null;
                        try {
                            user = subscription.getString("user");
                            userTransactionIds.add(transactionId);
                        } catch (Exception ignored) {
                        }
                        String email = null;
                        try {
                            email = subscription.getString("email");
                        } catch (Exception ignored) {
                        }
                        String subscriptionStatus = "ACTIVE";
                        try {
                            subscriptionStatus = subscription.getString("status");
                        } catch (Exception ignored) {
                        }
                        String includes;
                        try {
                            includes = subscription.getString("includes");
                        } catch (Exception e) {
                            includes = app;
                        }
                        try {
                            if (product.contains("bundle") && willRenew && subscriptionStatus.equals("ACTIVE")) {
                            }
                            // Each valid entry is handed to BillingManager.updateSubscription; a
                            // failure there is caught, so the remaining entries are still
                            // processed.
                            BillingManager.getInstance().updateSubscription(product, transactionId, expiry, user, email, willRenew, app, includes);
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception ignored) {
                }
                if (TorteTor.isLoggedIn()) {
                    try {
                        // The server list replaces the local starred ids, joined with "|". For
                        // example, ["12","40"] is stored as "12|40", the format the request counts
                        // by splitting.
                        JSONArray starred = response.getJSONArray("starred");
                        String[] starredIds = new String[starred.length()];
                        for (int i = 0; i < starred.length(); i++) {
                            starredIds[i] = starred.getString(i);
                        }
                        TorteTor.setStringAllApps("starred_locations", String.join("|", starredIds));
                    } catch (Exception ignored) {
                    }
                }
                if (TorteTor.isLoggedIn()) {
                    try {
                        // The inbox count falls back to 0 when the reply lacks it.
                        TorteTor.setIntAllApps("inbox", response.getInt("inbox"));
                    } catch (Exception e) {
                        TorteTor.setIntAllApps("inbox", 0);
                    }
                }
                try {
                    // Both dates are written only when nextCheckInDate is present. If it is
                    // missing, the old date stays, and once it has passed the next unforced call
                    // checks in again.
                    TorteTor.setStringAllApps("nextCheckInDate", response.getString("nextCheckInDate"));
                    TorteTor.setStringAllApps("lastCheckedInDate", TorteTor.getCurrentUtcTimestamp());
                } catch (Exception ignored) {
                }
                // The level is reset to 0 first, so it only stays raised while the reply keeps
                // reporting the flag.
                TorteTor.setPrivilegeLevel(0);
                try {
                    if (response.getBoolean("is_admin")) TorteTor.setPrivilegeLevel(2);
                } catch (Exception ignored) {
                }
                try {
                    if (response.getBoolean("is_moderator")) TorteTor.setPrivilegeLevel(1);
                } catch (Exception ignored) {
                }
                try {
                    // The message fields are written in order, so a missing later field throws out
                    // of this block and leaves the earlier ones already updated. image_url alone
                    // is optional and falls back to "".
                    JSONObject message = response.getJSONObject("message");
                    TorteTor.setStringAllApps("lastMessageDate", message.getString("lastMessageDate"));
                    TorteTor.setGlobalBoolean("hasGlobalMessage", true);
                    TorteTor.setStringGlobal("globalMessage", message.getString("title"));
                    TorteTor.setStringGlobal("globalAction", message.getString("subtitle"));
                    TorteTor.setStringGlobal("globalTapAction", message.getString("action"));
                    try {
                        TorteTor.setStringGlobal("globalImageURL", message.getString("image_url"));
                    } catch (Exception e) {
                        TorteTor.setStringGlobal("globalImageURL", "");
                    }
                    String iconName;
                    // The server's icon word picks a drawable name; any unknown word falls to the
                    // mail outline icon.
                    switch (message.getString("icon")) {
                        case "question":
                            iconName = "ic_baseline_help_outline_24";
                            break;
                        case "layout":
                            iconName = "ic_baseline_picture_in_picture_alt_24";
                            break;
                        case "youtube":
                            iconName = "youtubeicon";
                            break;
                        case "cogwheel":
                            iconName = "ic_baseline_settings_24";
                            break;
                        case "book":
                            iconName = "ic_baseline_menu_book_24";
                            break;
                        case "info":
                            iconName = "ic_baseline_info_24";
                            break;
                        case "link":
                            iconName = "ic_baseline_link_24";
                            break;
                        case "star":
                            iconName = "ic_baseline_star_outline_24";
                            break;
                        case "globe":
                            iconName = "ic_baseline_language_24";
                            break;
                        default:
                            iconName = "ic_baseline_mail_outline_24";
                            break;
                    }
                    TorteTor.setStringGlobal("globalIcon", iconName);
                    try {
                        TorteTor.setBooleanAllApps("lastMessageIsGlobal", true);
                    } catch (Exception e) {
                        TorteTor.setBooleanAllApps("lastMessageIsGlobal", false);
                    }
                } catch (Exception ignored) {
                }
                // Reached after all reply handling, whichever optional fields were missing.
                if (callback != null) callback.onDone();
            }

            @Override
            public void onError(String message, int status, JSONObject response) {
                // A 4xx reply flags a logged-out notice and clears the session. Other failures
                // only finish and run the callback.
                if (status >= 400 && status <= 499) {
                    TorteTor.setGlobalBoolean("showLoggedOutError", true);
                    TorteTor.clearSession();
                }
                if (callback != null) callback.onDone();
            }
        });
    }

    /**
     * Same as checkIn but with no callback.
     */
    public static void checkInQuietly(boolean force, boolean resetMessageDate) {
        checkIn(force, resetMessageDate, null);
    }

    /**
     * Positive values count as subscribed in isSubscribed. Negative values describe lapsed or
     * mismatched subscriptions, and NOT_SUBSCRIBED is 0.
     */
    public enum SubscriptionState {
        NOT_SUBSCRIBED(0),
        EXPIRED_APP(-1),
        EXPIRED_BUNDLE(-2),
        WRONG_USER(-3),
        EXPIRED_BUT_RENEWING_APP(1),
        EXPIRED_BUT_RENEWING_BUNDLE(2),
        SUBSCRIBED_APP(3),
        SUBSCRIBED_ALL(4);

        private final int value;
        private SubscriptionState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Copies a local video into the shared video collection. It throws IOException when the source
     * cannot be read or the target cannot be opened.
     */
    public static void saveToGallery(Context context, String fromPath) throws IOException {
        File source = new File(fromPath);
        ContentValues values = new ContentValues();
        // Title and display name append the current Date's toString to the file name, so repeated
        // saves of one file get different names.
        values.put(MediaStore.Video.Media.TITLE, source.getName() + "_" + Calendar.getInstance().getTime());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, source.getName() + "_" + Calendar.getInstance().getTime());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        int sdk = Build.VERSION.SDK_INT;
        // From Android 10 the entry goes under Movies/TorteTor and is marked pending while bytes
        // are written, which keeps it out of the collection until the flag is cleared below.
        if (sdk >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/TorteTor");
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
        }
        Uri uri = context.getContentResolver().insert(sdk >= Build.VERSION_CODES.Q ?
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL) :
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        ParcelFileDescriptor file = context.getContentResolver().openFileDescriptor(uri, "w");
        FileOutputStream fileOutputStream = new FileOutputStream(file.getFileDescriptor());
        FileInputStream inputStream = new FileInputStream(source);
        // Copies in 8 KB chunks. read returns -1 at end of file, which ends the loop.
        byte[] buf = new byte[8192];
        int len;
        while ((len = inputStream.read(buf)) > 0) {
            fileOutputStream.write(buf, 0, len);
        }
        try {
            fileOutputStream.close();
        } catch (Exception ignored) {
        }
        try {
            inputStream.close();
        } catch (Exception ignored) {
        }
        try {
            file.close();
        } catch (Exception ignored) {
        }
        // The values are cleared so the update below only changes IS_PENDING.
        values.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.IS_PENDING, 0);
            context.getContentResolver().update(uri, values, null, null);
        } else {
            // Before Android 10 there is no pending flag; a media-scan broadcast announces the new
            // entry instead.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        }
    }

    public static String[] getSupportedLanguages() {
        return instance.supportedLanguages;
    }

    /**
     * The array is replaced before initLanguages runs, so the adapter sees the new list.
     */
    public static void setSupportedLanguages(String[] languages) {
        instance.supportedLanguages = languages;
        LanguageAdapter.initLanguages();
    }

    public static void setPremiumFeatures(String[] premiumFeatures) {
        instance.premiumFeatures.clear();
        instance.premiumFeatures.addAll(Arrays.asList(premiumFeatures));
    }

    /**
     * Reads assets/localized.txt, a "|"-separated table. The first line with more than three
     * columns is taken as the header of language codes, and the column matching this app's
     * "LanguageCode" becomes the value column. For example, with header "key|en|de|fr" and code
     * "de" the index is 2, so the row "HELLO|Hello|Hallo|Bonjour" stores HELLO→Hallo. A missing
     * asset or a read error leaves the map as it was.
     */
    public void loadLocalization() {
        InputStream inputStream;
        try {
            inputStream = getAssets().open("localized.txt");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        try {
            line = bufferedReader.readLine();
            boolean isHeader = true;
            int languageIndex = 0;
            String languageCode = TorteTor.getLocalizedString(getApplicationContext(), "LanguageCode");
            while (line != null) {
                String[] parts = line.split("\\|");
                // Lines with three or fewer columns are skipped wherever they appear, including
                // before the header.
                if (parts.length > 3) {
                    if (isHeader) {
                        // the first full line lists the language codes per column
                        int column = 0;
                        for (String header : parts) {
                            if (header.equals(languageCode)) {
                                languageIndex = column;
                            }
                            column++;
                        }
                        isHeader = false;
                        line = bufferedReader.readLine();
                    } else {
                        // If no header column matched, languageIndex stays 0 and each key maps to
                        // its own first column.
                        if (languageIndex < parts.length) {
                            localizedStrings.put(parts[0].toUpperCase(), parts[languageIndex]);
                        }
                        line = bufferedReader.readLine();
                    }
                } else {
                    line = bufferedReader.readLine();
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Starts the next installed sibling after this app in siblingPackages, wrapping around. For
     * example, if this app sits at index 1, it tries 2, then 3, then 0, and stops without
     * launching anything when it comes back to index 1.
     */
    public static void openSiblingApp() {
        int index = 0;
        for (String s : siblingPackages) {
            if (siblingPackages[index].equals(getInstance().getPackageName())) {
                break;
            }
            index++;
        }
        int i = index + 1;
        PackageManager manager = getInstance().getApplicationContext().getPackageManager();
        while (true) {
            if (i >= siblingPackages.length) {
                i = 0;
            }
            if (siblingPackages[i].equals(getInstance().getPackageName())) {
                return;
            }
            if (isPackageInstalled(siblingPackages[i], manager)) {
                try {
                    // A launch failure is ignored; the method still returns after the first
                    // installed sibling.
                    Intent intent = getInstance().getApplicationContext().getPackageManager().getLaunchIntentForPackage(siblingPackages[i]);
                    getInstance().getApplicationContext().startActivity(intent);
                } catch (Exception ignored) {
                }
                return;
            }
            i++;
        }
    }

    @SuppressWarnings("all")
    public void checkGyroscope() {
        PackageManager packageManager = getPackageManager();
        // Feature lookup only; no sensor is opened.
        hasGyroscope = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }

    /**
     * Loads the data-usage settings and counters from local preferences and starts a fresh daily
     * count when the UTC date has changed.
     */
    public void loadDataUsage() {
        if (appName.equals("seer")) {
            syncIntervalMs = 10 * 1000 * 1000;
        } else if (appName.equals("vox")) {
            syncIntervalMs = 5 * 1000 * 1000;
        }
        dataUsageBytes = getLongPrefDefault("dataUsageBytes", 0);
        // The default limit is 15 MB, which gives dataLimitBytes = 15 × 1,048,576 = 15,728,640.
        dataLimitMb = getIntPrefDefault("dataLimit", 15);
        limitData = getBooleanPref("limitData", false);
        if (dataLimitMb > 50) limitData = false;
        dataLimitBytes = dataLimitMb * (1024L * 1024L);

        freeDataUsageBytes = getLongPrefDefault("freeDataUsageBytes", 0);

        // The day key is the UTC calendar date in yyyy-MM-dd form.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);
        String date = LocalDateTime.now().format(dtf);
        String lastDate = getStringGlobal("dataUsageDate", "");
        // A new day, or a missing or placeholder stored date, zeroes both counters and stores
        // today's date, so the usage counts always cover one UTC day.
        if (!lastDate.equals(date) || lastDate.equals("") || lastDate.equals(" ") || lastDate.equalsIgnoreCase("null")) {
            freeDataUsageBytes = 0;
            dataUsageBytes = 0;
            setStringGlobal("dataUsageDate", date);
            setLongPrefGlobal("dataUsageBytes", dataUsageBytes);
            setLongPrefGlobal("freeDataUsageBytes", freeDataUsageBytes);
        }
    }

    /**
     * Returns at once when a device id is already held, for example one set by syncFromSiblings.
     * Otherwise it adopts the first non-empty id found in another verified sibling's provider, or
     * makes a new one, and then writes it to every sibling.
     */
    private static void loadDeviceId() {
        if (!deviceId.equals("")) return;
        String found = "";
        for (SubscriptionFragment.ProductInfo product : SubscriptionFragment.PRODUCTS) {
            if (product.key.equals(appName)) continue;
            if (!isSiblingProvider(getInstance().getApplicationContext(), product.packageName)) continue;
            try {
                // For each sibling it tries the string table first and the sharedPreference table
                // second.
                Uri account = Uri.parse("content://" + product.packageName + ".contentProvider/string/deviceId");
                Cursor c = getInstance().getApplicationContext().getContentResolver().query(account, null, null, null, null);
                c.moveToFirst();
                String result = c.getString(0);
                c.close();

                // An empty string from the string table moves on to the next product without
                // trying its sharedPreference table. A null value, or an exception such as a null
                // cursor, falls through to that second lookup.
                if (result != null) {
                    if (!result.equals("")) {
                        found = result;
                        break;
                    }
                    continue;
                }
            } catch (Exception ignored) {
            }
            try {
                Uri account = Uri.parse("content://" + product.packageName + ".contentProvider/sharedPreference/deviceId");
                Cursor c = getInstance().getApplicationContext().getContentResolver().query(account, null, null, null, null);
                c.moveToFirst();
                String result = c.getString(0);
                c.close();

                if (result != null && !result.equals("")) {
                    found = result;
                    break;
                }
            } catch (Exception ignored) {
            }
        }
        if (!found.equals("")) {
            deviceId = found;
        } else {
            // A new id is the MD5 of the current milliseconds joined with a random number below
            // 10,000,000.
            int nextInt = new Random().nextInt(10000000);
            deviceId = CryptoUtil.md5("" + System.currentTimeMillis() + nextInt);
        }
        // The write is queued on PROVIDER_WRITER, so a read straight after this may still see the
        // old value.
        setStringAllApps("deviceId", deviceId);
    }

    /**
     * Logs nothing when the app or analytics is not ready, or when action or item is null. value,
     * when present, becomes the item id.
     */
    public static void logFirebaseEvent(String action, String item, String value, String contentType) {
        if (TorteTor.getAppInstance() == null) return;
        if (TorteTor.getAppInstance().analytics == null) return;
        if (action == null) return;
        if (item == null) return;
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item);
        if (value != null) bundle.putString(FirebaseAnalytics.Param.ITEM_ID, value);
        if (contentType != null) bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
        TorteTor.getAppInstance().analytics.logEvent(action, bundle);
    }

    /**
     * Checks real reachability by requesting a fixed public host. The callback gets only the
     * status, never a body. With no network it reports HTTP 503 at once, without a request.
     */
    public static void checkNetworkReachable(ApiClient.ResponseCallback callback) {
        if (isNetworkAvailable()) {
            (new ApiClient("https://www.google.com", "GET", null, TorteTor.getInstance().getApplicationContext(), new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(int status, JSONObject json) {
                    callback.onSuccess(status, null);
                }

                @Override
                public void onError(String message, int status, JSONObject json) {
                    callback.onError(message, status, null);
                }
            })).execute();
        } else {
            callback.onError(null, HttpURLConnection.HTTP_UNAVAILABLE, null);
        }
    }

    /**
     * Keeps a non-zero id from this app's store and rebroadcasts it to all siblings. Otherwise it
     * takes the first non-zero id from another verified sibling, or draws a new one, so all
     * installed siblings share one rollout bucket.
     */
    private static void loadRolloutId() {
        rolloutId = getIntPref("rolloutId", 0);
        if (rolloutId != 0) {
            setIntAllApps("rolloutId", rolloutId);
            return;
        }

        int newId = 0;
        // A sibling's int table is read first. Its sharedPreference table is tried only when that
        // read throws, and a stored 0 counts as missing.
        for (SubscriptionFragment.ProductInfo p : SubscriptionFragment.PRODUCTS)
            if (!p.key.equals(appName) && isSiblingProvider(getInstance().getApplicationContext(), p.packageName))
                try {
                    Uri account = Uri.parse("content://" + p.packageName + ".contentProvider/int/rolloutId");
                    Cursor c = getInstance().getApplicationContext().getContentResolver().query(account, null, null, null, null);
                    c.moveToFirst();
                    int storedId = c.getInt(0);
                    c.close();

                    if (storedId != 0) {
                        newId = storedId;
                        break;
                    }
                } catch (Exception ignored) {
                    try {
                        Uri account = Uri.parse("content://" + p.packageName + ".contentProvider/sharedPreference/rolloutId");
                        Cursor c = getInstance().getApplicationContext().getContentResolver().query(account, null, null, null, null);
                        c.moveToFirst();
                        int storedId = c.getInt(0);
                        c.close();

                        if (storedId != 0) {
                            newId = storedId;
                            break;
                        }
                    } catch (Exception ignored2) {
                    }
                }
        if (newId != 0) {
            rolloutId = newId;
        } else {
            // nextInt(100) yields 0 to 99, so the id lands in 1 to 100 and never in the 0 that
            // marks missing.
            rolloutId = (new Random()).nextInt(100) + 1;
        }
        setIntAllApps("rolloutId", rolloutId);
    }

    /**
     * Checks that the provider of a sibling app belongs to that package
     * and is signed with the same certificate as this app.
     */
    private static boolean isSiblingProvider(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ProviderInfo info = pm.resolveContentProvider(packageName + ".contentProvider", 0);
            if (info == null || !packageName.equals(info.packageName)) return false;
            return pm.checkSignatures(context.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True unless PackageManager throws NameNotFoundException for the name.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        boolean found = true;
        try {
            packageManager.getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }

    /**
     * The first installed package in the fixed order is treated as primary. If that package is not
     * this app, this app leaves the primary topic; otherwise it joins it. For example, with only
     * vox and seer installed, vox marks itself primary and seer unsubscribes.
     */
    public static void updatePrimaryApp() {
        Context context = getInstance();
        if (context == null) return;
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) return;
        if (isPackageInstalled("brivovo.tortetor", packageManager)) {
            if (!appName.equals("original")) {
                unsubscribePrimary();
                return;
            }
        } else if (isPackageInstalled("appdev.ghosttubesls", packageManager)) {
            if (!appName.equals("sls")) {
                unsubscribePrimary();
                return;
            }
        } else if (isPackageInstalled("com.tortetor.vox", packageManager)) {
            if (!appName.equals("vox")) {
                unsubscribePrimary();
                return;
            }
        } else if (isPackageInstalled("com.tortetor.seer", packageManager)) {
            if (!appName.equals("seer")) {
                unsubscribePrimary();
                return;
            }
        }
        markPrimaryApp();
    }

    /**
     * Zero means never locked. Otherwise the lock holds until the stored millisecond expiry
     * passes, inclusive.
     */
    public static boolean isLocked() {
        long expiry = TorteTor.getLongPref("lockedExpiry", 0);
        if (expiry == 0) return false;
        return expiry >= System.currentTimeMillis();
    }

    /**
     * Acts only while this app is marked primary. The flag is cleared before the topic call, and a
     * failure of that call is ignored.
     */
    public static void unsubscribePrimary() {
        if (!getBooleanPref("isPrimaryApp", false)) return;
        TorteTor.setGlobalBoolean("isPrimaryApp", false);
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("primary");
        } catch (Exception ignored) {
        }
    }

    /**
     * The global setters write this app's local preferences through the put*Pref helpers, not the
     * sibling providers.
     */
    public static void setGlobalBoolean(String key, boolean value) {
        putBooleanPref(key, value, TorteTor.getInstance().getApplicationContext());
    }

    public static void setGlobalFloat(String key, float value) {
        putFloatPref(key, value, TorteTor.getInstance().getApplicationContext());
    }

    public static void setIntPrefGlobal(String key, int value) {
        putIntPref(key, value, TorteTor.getInstance().getApplicationContext());
    }

    public static void setLongPrefGlobal(String key, long value) {
        putLongPref(key, value, TorteTor.getInstance().getApplicationContext());
    }

    /**
     * The write is queued on PROVIDER_WRITER and stores the plain key. The next
     * getBooleanPrefStored moves it under the hashed name. A ClassCastException leads to removing
     * the key and writing it again.
     */
    public static void putBooleanPref(String key, boolean value, Context context) {
        if (key == null) return;
        {
            PROVIDER_WRITER.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        context.getSharedPreferences("tortetor", Context.MODE_PRIVATE).edit()
                                .putBoolean(key, value).commit();
                    } catch (ClassCastException ex) {
                        context.getSharedPreferences("tortetor", Context.MODE_PRIVATE).edit().remove(key).commit();
                        context.getSharedPreferences("tortetor", Context.MODE_PRIVATE).edit()
                                .putBoolean(key, value).commit();
                    } catch (Exception ex) {
                    }
                }
            });

        }
    }

    /**
     * Same queued plain-key write as putBooleanPref, for floats.
     */
    public static void putFloatPref(String key, float value, Context context) {
        if (key == null) return;
        {
            PROVIDER_WRITER.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        context.getSharedPreferences("tortetor", Context.MODE_PRIVATE).edit()
                                .putFloat(key, value).commit();
                    } catch (ClassCastException ex) {
                        context.getSharedPreferences("tortetor", Context.MODE_PRIVATE).edit().remove(key).commit();
                        context.getSharedPreferences("tortetor", Context.MODE_PRIVATE).edit()
                                .putFloat(key, value).commit();
                    } catch (Exception ex) {
                    }
                }
            });

        }
    }

    /**
     * Same queued plain-key write as putBooleanPref, for ints.
     */
    public static void putIntPref(String key, int value, Context context) {
        if (key == null) return;
        {
            PROVIDER_WRITER.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        context.getSharedPreferences("tortetor", Context.MODE_PRIVATE).edit()
                                .putInt(key, value).commit();
                    } catch (ClassCastException ex) {
                        context.getSharedPreferences("tortetor", Context.MODE_PRIVATE).edit().remove(key).commit();
                        context.getSharedPreferences("tortetor", Context.MODE_PRIVATE).edit()
                                .putInt(key, value).commit();
                    } catch (Exception ex) {
                    }
                }
            });

        }
    }

    /**
     * Same queued plain-key write as putBooleanPref, for longs.
     */
    public static void putLongPref(String key, long value, Context context) {
        if (key == null) return;
        {
            PROVIDER_WRITER.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        context.getSharedPreferences("tortetor", Context.MODE_PRIVATE).edit()
                                .putLong(key, value).commit();
                    } catch (ClassCastException ex) {
                        context.getSharedPreferences("tortetor", Context.MODE_PRIVATE).edit().remove(key).commit();
                        context.getSharedPreferences("tortetor", Context.MODE_PRIVATE).edit()
                                .putLong(key, value).commit();
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    /**
     * Unlike the numeric setters, this runs on the caller's thread and writes the hashed name
     * directly, after removing any plain-key copy.
     */
    public static void putStringPref(String key, String value, Context context) {
        {
            SharedPreferences prefs = context.getSharedPreferences("tortetor", Context.MODE_PRIVATE);
            prefs.edit().remove(key).commit();

            // stored under a shortened hash of the key and the device id
            String hash = CryptoUtil.sha256(key + TorteTor.deviceId);
            // The name is the first 15 hex characters of SHA-256 of the key joined with the device
            // id, the same name the getters compute.
            int maxLen = 15;
            hash = hash.substring(0, Math.min(hash.length(), maxLen));

            // written at once: a read of the key before a later write landed stored the default there
            try {
                prefs.edit()
                        .putString(hash, value).commit();
            } catch (ClassCastException ex) {
                prefs.edit().remove(hash).commit();
                prefs.edit()
                        .putString(hash, value).commit();
            } catch (Exception ex) {
            }

        }
    }

    /**
     * These "All" readers, and getIntPref, getLongPref and getStringPref, read this app's own
     * content provider, where setXAllApps writes land. Each one counts toward checkLoadOverload. A
     * provider that fails the sibling check returns the default.
     */
    public static boolean getBooleanPrefAll(String key, boolean defaultValue) {
        checkLoadOverload();
        return getBooleanProvider(TorteTor.getInstance().getPackageName(), key, defaultValue);
    }

    public static float getFloatPrefAll(String key, float defaultValue) {
        checkLoadOverload();
        return getFloatProvider(TorteTor.getInstance().getPackageName(), key, defaultValue);
    }

    public static int getIntPref(String key, int defaultValue) {
        checkLoadOverload();
        return getIntProvider(TorteTor.getInstance().getPackageName(), key, defaultValue);
    }

    public static long getLongPref(String key, long defaultValue) {
        checkLoadOverload();
        return getLongProvider(TorteTor.getInstance().getPackageName(), key, defaultValue);
    }

    public static String getStringPref(String key, String defaultValue) {
        checkLoadOverload();
        return getStringProvider(TorteTor.getInstance().getPackageName(), key, defaultValue);
    }

    /**
     * By contrast, these readers use the local hashed preferences written by the global setters.
     */
    public static boolean getBooleanPref(String key, boolean defaultValue) {
        return getBooleanPrefStored(key, defaultValue, TorteTor.getInstance().getApplicationContext());
    }

    public static float getFloatPref(String key, float defaultValue) {
        return getFloatPrefStored(key, defaultValue, TorteTor.getInstance().getApplicationContext());
    }

    public static int getIntPrefDefault(String key, int defaultValue) {
        return getIntPrefStored(key, defaultValue, TorteTor.getAppInstance().getApplicationContext());
    }

    public static long getLongPrefDefault(String key, long defaultValue) {
        return getLongPrefStored(key, defaultValue, TorteTor.getInstance().getApplicationContext());
    }

    /**
     * Reads the local value (default if absent) and queues the sum. For example, default 0 and
     * increment 1 store 1 on the first call.
     */
    public static void incrementCounter(String key, int defaultValue, int increment) {
        setIntPrefGlobal(key, getIntPrefDefault(key, defaultValue) + increment);
    }

    public static String getStringGlobal(String key, String defaultValue) {
        return getStringPrefStored(key, defaultValue, TorteTor.getAppInstance().getApplicationContext());
    }

    public static void setStringGlobal(String key, String value) {
        putStringPref(key, value, TorteTor.getInstance().getApplicationContext());
    }

    /**
     * Three cases. A plain key is migrated to the hashed name and returned. A missing hashed name
     * is created with the default, so the default is persisted. Otherwise the hashed value is
     * read, with the default used on a type mismatch.
     */
    public static boolean getBooleanPrefStored(String key, boolean defaultValue, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("tortetor", Context.MODE_PRIVATE);

        String hash = CryptoUtil.sha256(key + TorteTor.deviceId);
        int maxLen = 15;
        hash = hash.substring(0, Math.min(hash.length(), maxLen));

        if (prefs.contains(key)) {
            // migrate the plain key to the hashed key
            boolean result = defaultValue;
            try {
                result = prefs.getBoolean(key, defaultValue);
            } catch (ClassCastException ignored) {

            }
            prefs.edit().remove(key).commit();
            prefs.edit().putBoolean(hash, result).commit();

            return result;

        } else if (!prefs.contains(hash)) {
            prefs.edit().putBoolean(hash, defaultValue).commit();

            return defaultValue;
        } else {

            boolean result = defaultValue;
            try {
                result = prefs.getBoolean(hash, defaultValue);
            } catch (ClassCastException ignored) {
                prefs.edit().remove(key).commit();
            }

            return result;
        }
    }

    /**
     * Same three-case migration as getBooleanPrefStored. A null stored string is replaced by the
     * default, both when returned and when migrated.
     */
    public static String getStringPrefStored(String key, String defaultValue, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("tortetor", Context.MODE_PRIVATE);

        String hash = CryptoUtil.sha256(key + TorteTor.deviceId);
        int maxLen = 15;
        hash = hash.substring(0, Math.min(hash.length(), maxLen));

        if (prefs.contains(key)) {
            String result = null;
            try {
                result = prefs.getString(key, defaultValue);
            } catch (ClassCastException ignored) {
            }
            prefs.edit().remove(key).commit();
            prefs.edit().putString(hash, (result == null) ? defaultValue : result).commit();

            return (result == null) ? defaultValue : result;

        } else if (!prefs.contains(hash)) {
            prefs.edit().putString(hash, defaultValue).commit();

            return defaultValue;
        } else {
            String result = null;
            try {
                result = prefs.getString(hash, defaultValue);
            } catch (ClassCastException ignored) {
                prefs.edit().remove(key).commit();
            }
            return (result == null) ? defaultValue : result;
        }
    }

    /**
     * Same three-case migration as getBooleanPrefStored, for ints.
     */
    public static int getIntPrefStored(String key, int defaultValue, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("tortetor", Context.MODE_PRIVATE);

        String hash = CryptoUtil.sha256(key + TorteTor.deviceId);
        int maxLen = 15;
        hash = hash.substring(0, Math.min(hash.length(), maxLen));

        if (prefs.contains(key)) {
            int result = defaultValue;
            try {
                result = prefs.getInt(key, defaultValue);
            } catch (ClassCastException ignored) {
            }
            prefs.edit().remove(key).commit();
            prefs.edit().putInt(hash, result).commit();

            return result;

        } else if (!prefs.contains(hash)) {
            prefs.edit().putInt(hash, defaultValue).commit();

            return defaultValue;
        } else {
            int result = defaultValue;
            try {
                result = prefs.getInt(hash, defaultValue);
            } catch (ClassCastException ignored) {
                prefs.edit().remove(key).commit();
            }
            return result;
        }
    }

    /**
     * Same three-case migration as getBooleanPrefStored, for longs.
     */
    public static long getLongPrefStored(String key, long defaultValue, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("tortetor", Context.MODE_PRIVATE);
        String hash = CryptoUtil.sha256(key + TorteTor.deviceId);
        int maxLen = 15;
        hash = hash.substring(0, Math.min(hash.length(), maxLen));

        if (prefs.contains(key)) {
            long result = defaultValue;
            try {
                result = prefs.getLong(key, defaultValue);
            } catch (ClassCastException ignored) {

            }
            prefs.edit().remove(key).commit();
            prefs.edit().putLong(hash, result).commit();

            return result;

        } else if (!prefs.contains(hash)) {
            prefs.edit().putLong(hash, defaultValue).commit();

            return defaultValue;
        } else {

            long result = defaultValue;
            try {
                result = prefs.getLong(hash, defaultValue);
            } catch (ClassCastException ignored) {
                prefs.edit().remove(key).commit();
            }
            return result;
        }
    }

    /**
     * Same three-case migration as getBooleanPrefStored, for floats.
     */
    public static float getFloatPrefStored(String key, float defaultValue, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("tortetor", Context.MODE_PRIVATE);
        String hash = CryptoUtil.sha256(key + TorteTor.deviceId);
        int maxLen = 15;
        hash = hash.substring(0, Math.min(hash.length(), maxLen));

        if (prefs.contains(key)) {
            float result = defaultValue;
            try {
                result = prefs.getFloat(key, defaultValue);
            } catch (ClassCastException ignored) {
            }
            prefs.edit().remove(key).commit();
            prefs.edit().putFloat(hash, result).commit();

            return result;

        } else if (!prefs.contains(hash)) {
            prefs.edit().putFloat(hash, defaultValue).commit();

            return defaultValue;
        } else {
            float result = defaultValue;
            try {
                result = prefs.getFloat(hash, defaultValue);
            } catch (ClassCastException ignored) {
                prefs.edit().remove(key).commit();
            }
            return result;
        }
    }

    /**
     * Maps an app key or package name to the package name of the sibling app.
     */
    private static String mapPackageName(String app) {
        // Accepts either the short app key or the full package, ignoring case. Every other value,
        // "original" included, maps to the remaining package.
        if (app.equalsIgnoreCase("sls") || app.equalsIgnoreCase("appdev.ghosttubesls")) {
            return "appdev.ghosttubesls";
        }
        if (app.equalsIgnoreCase("vox") || app.equalsIgnoreCase("com.tortetor.vox")) {
            return "com.tortetor.vox";
        }
        if (app.equalsIgnoreCase("seer") || app.equalsIgnoreCase("com.tortetor.seer")) {
            return "com.tortetor.seer";
        }
        return "brivovo.tortetor";
    }

    /**
     * Queues one provider write per product. Each write is skipped for a package whose provider
     * fails isSiblingProvider, such as one that is not installed.
     */
    public static void setBooleanAllApps(String key, boolean value) {
        checkLoadOverload();
        for (SubscriptionFragment.ProductInfo product : SubscriptionFragment.PRODUCTS)
            putBooleanForApp(product.packageName, key, value);
    }

    public static void putBooleanForApp(String appPackageName, String key, boolean value) {
        String packageName = mapPackageName(appPackageName);
        PROVIDER_WRITER.execute(() -> putBooleanProvider(packageName, key, value));
    }

    public static boolean getBooleanProvider(String app, String key, boolean defaultValue) {
        String packageName = mapPackageName(app);
        if (!isSiblingProvider(TorteTor.getInstance().getApplicationContext(), packageName)) return defaultValue;
        try {
            Uri account = Uri.parse("content://" + packageName + ".contentProvider/boolean/" + key);
            Cursor c = TorteTor.getInstance().getApplicationContext().getContentResolver().query(account, null, null, null, null);
            if (c == null) return defaultValue;
            boolean moved = c.moveToFirst();
            int count = c.getCount();
            if (moved && count >= 1) {
                boolean isTrue = c.getShort(0) == 1;
                c.close();
                return isTrue;
            }
            c.close();
            return defaultValue;
        } catch (Exception exe) {
            exe.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Same fan-out as setBooleanAllApps, for floats.
     */
    public static void setFloatAllApps(String key, float value) {
        checkLoadOverload();
        for (SubscriptionFragment.ProductInfo product : SubscriptionFragment.PRODUCTS) {
            putFloatForApp(product.packageName, key, value);
        }
    }

    public static void putFloatForApp(String appPackageName, String key, float value) {
        String packageName = mapPackageName(appPackageName);
        PROVIDER_WRITER.execute(() -> putFloatProvider(packageName, key, value));
    }

    public static float getFloatProvider(String app, String key, float defaultValue) {
        String packageName = mapPackageName(app);
        if (!isSiblingProvider(TorteTor.getInstance().getApplicationContext(), packageName)) return defaultValue;
        try {
            Uri account = Uri.parse("content://" + packageName + ".contentProvider/float/" + key);
            Cursor c = TorteTor.getInstance().getApplicationContext().getContentResolver().query(account, null, null, null, null);
            if (c == null) return defaultValue;
            // An empty cursor makes getFloat throw; the catch then returns the default.
            c.moveToFirst();
            float result = c.getFloat(0);
            c.close();

            // -99999 marks a missing value
            if (result != -99999)
                return result;
        } catch (Exception ignored) {

        }

        return defaultValue;
    }

    /**
     * Same fan-out as setBooleanAllApps, for ints.
     */
    public static void setIntAllApps(String key, int value) {
        checkLoadOverload();
        for (SubscriptionFragment.ProductInfo product : SubscriptionFragment.PRODUCTS) {
            putIntForApp(product.packageName, key, value);
        }
    }

    public static void putIntForApp(String appPackageName, String key, int value) {
        String packageName = mapPackageName(appPackageName);
        PROVIDER_WRITER.execute(() -> putIntProvider(packageName, key, value));
    }

    public static int getIntProvider(String app, String key, int defaultValue) {
        String packageName = mapPackageName(app);
        if (!isSiblingProvider(TorteTor.getInstance().getApplicationContext(), packageName)) return defaultValue;
        try {
            Uri account = Uri.parse("content://" + packageName + ".contentProvider/int/" + key);
            Cursor c = TorteTor.getInstance().getApplicationContext().getContentResolver().query(account, null, null, null, null);
            if (c == null) return defaultValue;
            c.moveToFirst();
            int result = c.getInt(0);
            c.close();

            // -99999 marks a missing value
            return result != -99999 ? result : defaultValue;
        } catch (Exception exe) {
            exe.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Same fan-out as setBooleanAllApps, for longs.
     */
    public static void setLongAllApps(String key, long value) {
        checkLoadOverload();
        for (SubscriptionFragment.ProductInfo product : SubscriptionFragment.PRODUCTS) {
            TorteTor.putLongForApp(product.packageName, key, value);
        }
    }

    public static void putLongForApp(String appPackageName, String key, Long value) {
        String packageName = mapPackageName(appPackageName);
        PROVIDER_WRITER.execute(() -> putLongProvider(packageName, key, value));
    }

    public static long getLongProvider(String app, String key, long defaultValue) {
        String packageName = mapPackageName(app);
        if (!isSiblingProvider(TorteTor.getInstance().getApplicationContext(), packageName)) return defaultValue;
        try {
            Uri account = Uri.parse("content://" + packageName + ".contentProvider/long/" + key);
            Cursor c = TorteTor.getInstance().getApplicationContext().getContentResolver().query(account, null, null, null, null);
            if (c == null) return defaultValue;
            // An empty cursor skips straight to the default.
            if (c.moveToFirst()) {
                Long result = c.getLong(0);
                c.close();

                if (result != null)
                    return result;
            }
        } catch (Exception ignored) {

        }
        return defaultValue;
    }

    /**
     * Same fan-out as setBooleanAllApps, for strings.
     */
    public static void setStringAllApps(String key, String value) {
        checkLoadOverload();
        for (SubscriptionFragment.ProductInfo product : SubscriptionFragment.PRODUCTS)
            putStringForApp(product.packageName, key, value);
    }

    public static void putStringForApp(String appPackageName, String key, String value) {
        String packageName = mapPackageName(appPackageName);
        PROVIDER_WRITER.execute(() -> putStringProvider(packageName, key, value));
    }

    public static String getStringProvider(String app, String key, String defaultValue) {
        String packageName = mapPackageName(app);
        if (!isSiblingProvider(TorteTor.getInstance().getApplicationContext(), packageName)) return defaultValue;
        try {
            Uri account = Uri.parse("content://" + packageName + ".contentProvider/string/" + key);
            Cursor c = TorteTor.getInstance().getApplicationContext().getContentResolver().query(account, null, null, null, null);
            if (c == null) return defaultValue;
            c.moveToFirst();
            String result = c.getString(0);
            c.close();

            // The provider returns "NULL" for a missing key, which maps to the default. A null
            // value throws here and also ends at the default.
            if (!result.equals("NULL"))
                return result;
        } catch (Exception ignored) {

        }
        return defaultValue;
    }

    public static void setSourceTags(String _sourceTag, String _sourceDetail) {
        sourceTag = _sourceTag;
        sourceDetail = _sourceDetail;
    }

    /**
     * Returns the first free InvestigationN.mp4 in the video directory. For example, with
     * Investigation0 and Investigation1 present it returns Investigation2. The debug flag returns
     * one fixed name instead, and null comes back when no directory is available.
     */
    public static String nextInvestigationPath(Context context) {
        if (getBooleanPref("isDebuggingVideoIssue", false)) {
            String path = TorteTor.getVideoDirectory(context) + "/DEBUG_video.mp4";
            return (new File(path)).getAbsolutePath();
        }
        String folder = TorteTor.getVideoDirectory(context);
        if (folder == null) return null;
        String path = folder + "/Investigation0.mp4";
        File f = new File(path);
        int num = 0;
        while (f.exists()) {
            num++;
            path = folder + "/Investigation" + num + ".mp4";
            f = new File(path);
        }
        return f.getAbsolutePath();
    }

    /**
     * On success it joins the "general" topic and stores the token with both push flags. A failed
     * task or an unreadable result changes nothing.
     */
    private static void onPushTokenReceived(Task task) {
        if (!task.isSuccessful()) {
            Log.w("Push", "Fetching FCM registration token failed", task.getException());
            return;
        }
        String token;
        try {
            token = (String) task.getResult();
        } catch (Exception e) {
            return;
        }
        FirebaseMessaging.getInstance().subscribeToTopic("general");
        TorteTor.setGlobalBoolean("registeredPushFirebase", true);
        TorteTor.setGlobalBoolean("pushNotifications", true);
        TorteTor.setStringGlobal("pushToken", token);
    }

    public static boolean containsProfanity(String title) {
        // The title is lowercased before matching; a null title throws.
        String check = title.toLowerCase();
        for (String word : profanityWords) {
            if (check.toLowerCase().contains(word)) return true;
        }
        return false;
    }

    /**
     * Asks for a token only when none is stored or the registration flag is unset.
     */
    public static void registerPush() {
        if (TorteTor.getStringGlobal("pushToken", "").equals("") || !TorteTor.getBooleanPref("registeredPushFirebase", false)) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> onPushTokenReceived(task));
        }
    }

    /**
     * Asks the referral endpoint which referrer matches this app and device and stores it, storing
     * "" on any failure or when the reply lacks a referrer.
     */
    public static void sendReferral(String app, String device) {
        // The checked flag is set before the inputs are validated, so fetchReferrer will not query
        // the install referrer again even when this returns early.
        setGlobalBoolean("hasCheckedReferrer", true);
        if (app == null || device == null) return;
        if (app.equals("") || device.equals("")) return;
        JSONObject data = new JSONObject();
        try {
            data.put("app", app);
            data.put("device", device);
        } catch (Exception e) {
            return;
        }
        TorteTor.postRequest("POST", System.getProperty("tortetor.api.url", "https://referral.example") + "/checkreferral.php", data, null, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(int status, JSONObject json) {
                try {
                    TorteTor.setStringGlobal("referrer", json.getString("referrer"));
                } catch (Exception ignored) {
                    TorteTor.setStringGlobal("referrer", "");
                }
            }

            @Override
            public void onError(String error, int status, JSONObject json) {
                TorteTor.setStringGlobal("referrer", "");
            }
        });
    }

    /**
     * Records the first-seen time as installDate. It then reads the Play install referrer once,
     * keeps its utm_campaign as the referrer, and falls back to sendReferral when that gives
     * nothing.
     */
    public static void fetchReferrer() {
        long time = TorteTor.getLongPrefDefault("installDate", 0);
        // No install date but already checked means the state was reset, so the referrer is
        // cleared and nothing more is done.
        if (time == 0 && TorteTor.getBooleanPref("hasCheckedReferrer", false)) {
            TorteTor.setStringGlobal("referrer", "");
            return;
        }
        if (time == 0) {
            time = System.currentTimeMillis();
            TorteTor.setLongPrefGlobal("installDate", time);
        }
        // the referrer is only kept for 30 days after install
        if ((System.currentTimeMillis() - time) / (float) (24 * 60 * 60 * 1000) >= 30f) {
            // For example, 31 days since installDate gives 31 ≥ 30, so the referrer is cleared; at
            // 29.5 days it is kept.
            TorteTor.setStringGlobal("referrer", "");
        }
        if (TorteTor.getBooleanPref("hasCheckedReferrer", false)) return;
        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(TorteTor.getInstance().getApplicationContext()).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                boolean success = false;
                // SERVICE_UNAVAILABLE and FEATURE_NOT_SUPPORTED leave success false. Other non-OK
                // codes set it, but the final check still falls back to the server whenever no
                // referrer is stored.
                if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
                    if (responseCode != InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE
                            && responseCode != InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED) {
                        success = true;
                    }
                } else {
                    try {
                        String referrer = referrerClient.getInstallReferrer().getInstallReferrer();
                        Map<String, String> referrerMap = new HashMap<>();
                        // The string is split on "=" and "&" into alternating keys and values. For
                        // example, "utm_source=a&utm_campaign=b" gives utm_campaign→b. An odd
                        // count makes pairs[c+1] throw, which leaves success false.
                        String[] pairs = referrer.split("[=&]");
                        for (int c = 0; c < pairs.length; c += 2) {
                            referrerMap.put(pairs[c], pairs[c + 1]);
                        }
                        for (String key : referrerMap.keySet()) {
                            if (key.equals("utm_campaign")) {
                                TorteTor.setStringGlobal("referrer", referrerMap.get(key));
                            }
                        }
                        TorteTor.setGlobalBoolean("hasCheckedReferrer", true);

                        if (!TorteTor.getStringGlobal("referrer", "").equals("")) {
                            TorteTor.logFirebaseEvent("referred_install", TorteTor.getStringGlobal("referrer", ""), null, null);
                        }
                        success = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!success || TorteTor.getStringGlobal("referrer", "").equals("")) {
                    TorteTor.sendReferral(TorteTor.appName, "android");
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // A dropped connection also falls back to the server lookup.
                TorteTor.sendReferral(TorteTor.appName, "android");
            }
        });
    }

    /**
     * Mirror of unsubscribePrimary: it acts only when not yet primary and sets the flag before
     * joining the topic.
     */
    public static void markPrimaryApp() {
        if (getBooleanPref("isPrimaryApp", false)) return;
        TorteTor.setGlobalBoolean("isPrimaryApp", true);
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("primary");
        } catch (Exception ignored) {
        }
    }

    public static String getCurrentProfile() {
        // Null when logged out; "" when logged in with no profile stored.
        if (!TorteTor.isLoggedIn()) return null;
        return TorteTor.getStringPref("current_profile", "");
    }

    public static String getCurrentProfileName() {
        if (!TorteTor.isLoggedIn()) return null;
        String result = TorteTor.getStringPref("current_profile_name", "");
        return result.equals("") ? null : result;
    }

    public static String getPushToken() {
        String result = TorteTor.getStringGlobal("pushToken", "");
        return result.equals("") ? null : result;
    }

    /**
     * True for the two SUBSCRIBED states and the two EXPIRED_BUT_RENEWING states.
     */
    public static Boolean isSubscribed() {
        return instance.subscriptionState.getValue() > 0;
    }

    public static String getSubscriptionUserId() {
        String result = null;
        // The id comes from the per-app key for app-level states and from the bundle key for
        // bundle-level states. Any other state, or an empty stored id, gives null.
        if (TorteTor.getInstance().subscriptionState == TorteTor.SubscriptionState.SUBSCRIBED_APP || TorteTor.getInstance().subscriptionState == TorteTor.SubscriptionState.EXPIRED_BUT_RENEWING_APP) {
            result = TorteTor.getStringPref("subscription_" + appName + "_user_id", "");
        } else if (TorteTor.getInstance().subscriptionState == TorteTor.SubscriptionState.SUBSCRIBED_ALL || TorteTor.getInstance().subscriptionState == TorteTor.SubscriptionState.EXPIRED_BUT_RENEWING_BUNDLE) {
            result = TorteTor.getStringPref("subscription_bundle_user_id", "");
        }
        if (result == null || result.equals("")) return null;
        return result;
    }

    public static String getRawUserId() {
        return userId;
    }

    /**
     * Null rather than "" when logged out, unlike getRawUserId.
     */
    public static String getCurrentUserId() {
        if (userId.equals("")) return null;
        return userId;
    }

    public static boolean hasHighPrivilege() {
        if (!isLoggedIn()) return false;
        // The level is loaded from the provider only once; setPrivilegeLevel keeps the cached
        // value current after that.
        if (instance.privilegeLevel == null)
            instance.privilegeLevel = TorteTor.getIntPref("privilegeLevel", 0);
        return instance.privilegeLevel >= 2;
    }

    public static boolean hasMidPrivilege() {
        if (!isLoggedIn()) return false;
        if (instance.privilegeLevel == null)
            instance.privilegeLevel = TorteTor.getIntPref("privilegeLevel", 0);
        return instance.privilegeLevel >= 1;
    }

    public static String getEmail() {
        String result = TorteTor.getStringPref("email", "");
        return result.equals("") ? null : result;
    }

    public static String getSessionToken() {
        if (sessionToken.equals("")) return null;
        return sessionToken;
    }

    /**
     * Counts calls only during the first 100 ms after the class loaded, and throws once a 101st
     * call lands inside that window. Every later call just sets the counter back to 0.
     */
    public static void checkLoadOverload() {
        if (System.currentTimeMillis() - startTimeMs > 100) {
            globalLoadCounter = 0;
        } else {
            ++globalLoadCounter;
            if (globalLoadCounter > 100)
                throw new RuntimeException("Global load overload! Check your loops for calls to load global references!");
        }
    }

    /**
     * Compares each other product's stored expiry with now, without the seven-day grace that
     * updateSubscriptionState adds.
     */
    public static boolean hasSiblingSubscription() {
        for (SubscriptionFragment.ProductInfo product : SubscriptionFragment.PRODUCTS) {
            if (!product.key.equals(appName)) {
                long expiry = getLongPref("subscription_" + product.key, 0L);
                if (System.currentTimeMillis() < expiry) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void shareVideo(Context context, String filePath) {
        try {
            // The FileProvider authority is this package plus ".fileProvider"; the recipient gets
            // read permission through the grant flag.
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileProvider", new File(filePath));
            if (uri == null) return;
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("video/*");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getFileName(context, uri));
            intent.putExtra(android.content.Intent.EXTRA_TITLE, "TorteTor - " + getFileName(context, uri));
            intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, "Share video"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a list of path strings. Any failure is only printed, and the chooser is then not
     * shown.
     */
    public static void shareVideos(Context context, ArrayList filePaths) {
        try {
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < filePaths.size(); i++) {
                File file = new File((String) filePaths.get(i));
                Uri uri = FileProvider.getUriForFile(getInstance(), getInstance().getPackageName() + ".fileProvider", file);
                if (uri != null) uris.add(uri);
            }
            Intent intent = new Intent(
                    android.content.Intent.ACTION_SEND_MULTIPLE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("video/*");
            intent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM,
                    uris);
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "TorteTor Videos");
            intent.putExtra(android.content.Intent.EXTRA_TITLE, "TorteTor Videos");

            context.startActivity(Intent.createChooser(intent, "Share videos"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From Android 10 it checks the INTERNET capability of the active network; earlier versions
     * accept any connected network. A null context is treated as online, and any exception as
     * offline.
     */
    public static boolean isNetworkAvailable() {
        try {
            final Context context = TorteTor.getInstance().getApplicationContext();
            if (context == null) return true;
            final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
            if (connectivityManager == null) return false;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (capabilities == null) return false;
                return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            } else {
                @SuppressWarnings("all") Network[] networks = connectivityManager.getAllNetworks();
                for (Network network : networks) {
                    @SuppressWarnings("all") NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if (networkInfo != null && networkInfo.isConnected()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Looks up the uppercased key in the table from localized.txt, then a string resource of the
     * same name in this package. If both miss, it returns the key itself.
     */
    public static String getLocalizedString(Context context, String key) {
        if (context == null) return key;
        String packageName = context.getPackageName();
        if (packageName == null) {
            Context appc = getAppInstance();
            if (appc == null) return key;
            context = appc.getApplicationContext();
            if (context == null) return key;
            packageName = context.getPackageName();
            if (packageName == null) return key;
        }

        if (instance == null) return key;
        String result = instance.localizedStrings.get(key.toUpperCase());
        if (result == null) {
            Resources resources = context.getResources();
            if (resources == null) return key;
            try {
                final int resId = resources.getIdentifier(key, "string", packageName);
                if (resId > 0) {
                    return context.getString(resId);
                }
            } catch (Exception ignored) {
            }
            return key;
        }
        return result;
    }

    public static int getUtcOffset() {
        TimeZone tz = TimeZone.getDefault();
        // The offset in milliseconds at this moment, daylight saving included. For example,
        // UTC+02:00 gives 7,200,000.
        return tz.getOffset(new Date().getTime());
    }

    /**
     * Minute precision in UTC, with a literal Z suffix.
     */
    public static String getCurrentUtcTimestamp() {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        format.setTimeZone(timeZone);
        return format.format(new Date());
    }

    public static void getRequest(String path, JSONObject params, boolean cache, Context context, ApiClient.ResponseCallback callback) {
        sendRequest("GET", path, params, null, cache, context, callback);
    }

    public static void getRequestText(String path, JSONObject params, boolean cache, Context context, ApiClient.TextCallback callback) {
        sendRequestText("GET", path, params, null, cache, context, callback);
    }

    public static void sendPost(String path, JSONObject params, String[] headers, Context context, ApiClient.ResponseCallback callback) {
        sendRequest("POST", path, params, headers, false, context, callback);
    }

    public static void sendPatch(String path, JSONObject params, String[] headers, Context context, ApiClient.ResponseCallback callback) {
        sendRequest("PATCH", path, params, headers, false, context, callback);
    }

    public static void sendDelete(String path, JSONObject params, Context context, ApiClient.ResponseCallback callback) {
        sendRequest("DELETE", path, params, null, false, context, callback);
    }

    /**
     * Sends to API_URL plus path through ApiClient. Only getRequest passes a caller-chosen cache
     * flag; POST, PATCH and DELETE never cache.
     */
    public static void sendRequest(String method, String path, JSONObject params, String[] headers, boolean cache, Context context, ApiClient.ResponseCallback responseCallback) {
        ApiClient apiClient = new ApiClient(API_URL, path,
                method, params, headers, cache, context, responseCallback);
        apiClient.execute(path);
    }

    public static void sendRequestText(String method, String path, JSONObject params, String[] headers, boolean cache, Context context, ApiClient.TextCallback responseCallback) {
        ApiClient apiClient = new ApiClient(API_URL, path,
                method, params, headers, cache, context, responseCallback);
        apiClient.execute(path);
    }

    /**
     * Takes a full URL instead of an API path.
     */
    public static void postRequest(String method, String url, JSONObject params, Context context, ApiClient.ResponseCallback responseCallback) {
        ApiClient apiClient = new ApiClient(url, method, params, context, responseCallback);
        apiClient.execute();
    }

    /**
     * Clears the media cache first, then asks the server to end the session. The local session is
     * cleared and the subscription state recomputed on success and on failure alike, before the
     * caller's callback runs.
     */
    public static void logout(ApiClient.ResponseCallback callback) {
        TorteTor.getInstance().mediaCache.clear(true);
        sendRequest("DELETE", "/auth", null, null, false, null, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(int status, JSONObject json) {
                TorteTor.clearSession();
                TorteTor.getInstance().updateSubscriptionState();
                callback.onSuccess(status, json);
            }

            @Override
            public void onError(String message, int status, JSONObject json) {
                TorteTor.clearSession();
                TorteTor.getInstance().updateSubscriptionState();
                callback.onError(message, status, json);
            }
        });
    }

    /**
     * Implemented by callers of loadImage. Callbacks are posted to the main thread: onStart first,
     * then either onBitmap or onError.
     */
    public interface BitmapCallback {
        void onStart();

        void onError(int status);

        void onBitmap(Bitmap bmp);
    }

    /**
     * Single completion hook used by checkIn and the callback dialogs.
     */
    public interface SimpleCallback {
        void onDone();
    }

    /**
     * The context must be an Activity, because of the cast. The dialog is built on the caller's
     * thread and shown on the UI thread.
     */
    public static void showTitledAlert(Context context, String title, String message) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(context, ResourceIdTriple.dialogTheme);
        String localizedTitle = getLocalizedString(context, title);
        builder.setMessage(getLocalizedString(context, message))
                .setTitle(localizedTitle)
                .setPositiveButton(getLocalizedString(context, "OK"), (dialog, which) -> onAlertDismissNoop(dialog, which));
        ((Activity) context).runOnUiThread(() -> onAlertDialogShow(builder));
    }

    private static void onAlertDialogShow(AlertDialog.Builder builder) {
        builder.create().show();
    }

    private static void onAlertDismissNoop(DialogInterface dialog, int which) {
    }

    /**
     * Shows an alert with a title and a callback handler
     *
     * @param context
     * @param title
     * @param message
     * @param callback
     */
    public static void showTitledAlertCallback(Context context, String title, String message, SimpleCallback callback) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(context, ResourceIdTriple.dialogTheme);
        String localizedTitle = getLocalizedString(context, title);
        String localizedMessage = getLocalizedString(context, message);
        builder.setTitle(localizedTitle)
                .setMessage(localizedMessage)
                .setPositiveButton(getLocalizedString(context, "Ok"), (dialog, which) -> onTitledDialogOk(callback, dialog, which));
        ((Activity) context).runOnUiThread(() -> showTitledAlertCallbackBuilder(builder));
    }

    private static void onTitledDialogOk(SimpleCallback callback, DialogInterface dialog, int which) {
        callback.onDone();
    }

    private static void showTitledAlertCallbackBuilder(AlertDialog.Builder builder) {
        builder.create().show();
    }

    /**
     * Display an alert dialog
     *
     * @param context The context of the activity
     * @param message The message shown by the dialog
     */
    public static void showAlert(Context context, String message) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(context, ResourceIdTriple.dialogTheme);

        String localized = getLocalizedString(context, message);

        // An empty localized string falls back to the raw message.
        builder.setMessage(!localized.equals("") ? localized : message)
                .setPositiveButton(getLocalizedString(context, "OK"), (dialog, which) -> onDialogDismiss(dialog, which));
        ((Activity) context).runOnUiThread(() -> showAlertDialogBuilder(builder));
    }

    /**
     * Shows a dismissible alert with a callback handler
     *
     * @param context
     * @param message
     * @param callback
     */
    public static void showAlertCallback(Context context, String message, SimpleCallback callback) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(context, ResourceIdTriple.dialogTheme);

        String localized = getLocalizedString(context, message);

        // Same fallback as showAlert; the callback runs when the positive button is pressed.
        builder.setMessage(!localized.equals("") ? localized : message)
                .setPositiveButton(getLocalizedString(context, "OK"), (dialog, which) -> onSimpleDialogOk(callback, dialog, which));
        ((Activity) context).runOnUiThread(() -> showAlertDialogBuilderCallback(builder));
    }

    private static void onSimpleDialogOk(SimpleCallback callback, DialogInterface dialog, int which) {
        callback.onDone();
    }

    private static void showAlertDialogBuilderCallback(AlertDialog.Builder builder) {
        builder.create().show();
    }

    private static void onDialogDismiss(DialogInterface dialog, int which) {
    }

    private static void showAlertDialogBuilder(AlertDialog.Builder builder) {
        builder.create().show();
    }

    /**
     * Copies the device id and account data from an installed sibling app,
     * unless a device id is already stored and no sync is forced
     */
    public static void syncFromSiblings(boolean force) {
        // With a device id already stored and no force, it only loads that id into memory.
        if (!TorteTor.getStringPref("deviceId", "").equals("") && !force) {
            deviceId = TorteTor.getStringPref("deviceId", "");
            return;
        }
        for (SubscriptionFragment.ProductInfo product :
                SubscriptionFragment.PRODUCTS) {
            // Skips this app, packages that are not installed, and siblings whose provider gives
            // no deviceId. The "-1" default also covers a provider that fails the sibling check.
            if (product.key.equals(appName)
                    || !isPackageInstalled(product.packageName, TorteTor.getInstance().getPackageManager())
                    || TorteTor.getStringProvider(product.packageName, "deviceId", "-1").equals("-1")) {
                continue;
            }
            // Each key is read from the chosen sibling, with the local value as fallback, and
            // written to every sibling. Because these writes are queued, the local fallbacks are
            // read before earlier writes land.
            TorteTor.setStringAllApps("deviceId", TorteTor.getStringProvider(product.packageName, "deviceId", deviceId));
            deviceId = TorteTor.getStringProvider(product.packageName, "deviceId", deviceId);
            TorteTor.setIntAllApps("rolloutId", TorteTor.getIntProvider(product.packageName, "rolloutId", rolloutId));
            TorteTor.setStringAllApps("subscription_user_id", TorteTor.getStringProvider(product.packageName, "subscription_user_id", TorteTor.getStringPref("subscription_user_id", "")));
            TorteTor.setStringAllApps("subscription_original_user_id", TorteTor.getStringProvider(product.packageName, "subscription_original_user_id", TorteTor.getStringPref("subscription_original_user_id", "")));
            TorteTor.setStringAllApps("subscription_sls_user_id", TorteTor.getStringProvider(product.packageName, "subscription_sls_user_id", TorteTor.getStringPref("subscription_sls_user_id", "")));
            TorteTor.setStringAllApps("subscription_vox_user_id", TorteTor.getStringProvider(product.packageName, "subscription_vox_user_id", TorteTor.getStringPref("subscription_vox_user_id", "")));
            TorteTor.setStringAllApps("subscription_seer_user_id", TorteTor.getStringProvider(product.packageName, "subscription_seer_user_id", TorteTor.getStringPref("subscription_seer_user_id", "")));
            TorteTor.setStringAllApps("subscription_bundle_email", TorteTor.getStringProvider(product.packageName, "subscription_bundle_email", TorteTor.getStringPref("subscription_bundle_email", "")));
            TorteTor.setStringAllApps("subscription_original_email", TorteTor.getStringProvider(product.packageName, "subscription_original_email", TorteTor.getStringPref("subscription_original_email", "")));
            TorteTor.setStringAllApps("subscription_sls_email", TorteTor.getStringProvider(product.packageName, "subscription_sls_email", TorteTor.getStringPref("subscription_sls_email", "")));
            TorteTor.setStringAllApps("subscription_vox_email", TorteTor.getStringProvider(product.packageName, "subscription_vox_email", TorteTor.getStringPref("subscription_vox_email", "")));
            TorteTor.setStringAllApps("subscription_seer_email", TorteTor.getStringProvider(product.packageName, "subscription_seer_email", TorteTor.getStringPref("subscription_seer_email", "")));

            TorteTor.setBooleanAllApps("subscription_bundle_renews", TorteTor.getBooleanProvider(product.packageName, "subscription_bundle_renews", TorteTor.getBooleanPrefAll("subscription_bundle_renews", false)));
            TorteTor.setBooleanAllApps("subscription_original_renews", TorteTor.getBooleanProvider(product.packageName, "subscription_original_renews", TorteTor.getBooleanPrefAll("subscription_original_renews", false)));
            TorteTor.setBooleanAllApps("subscription_sls_renews", TorteTor.getBooleanProvider(product.packageName, "subscription_sls_renews", TorteTor.getBooleanPrefAll("subscription_sls_renews", false)));
            TorteTor.setBooleanAllApps("subscription_vox_renews", TorteTor.getBooleanProvider(product.packageName, "subscription_vox_renews", TorteTor.getBooleanPrefAll("subscription_vox_renews", false)));
            TorteTor.setBooleanAllApps("subscription_seer_renews", TorteTor.getBooleanProvider(product.packageName, "subscription_seer_renews", TorteTor.getBooleanPrefAll("subscription_seer_renews", false)));

            TorteTor.setStringAllApps("subscription_bundle_transaction_id", TorteTor.getStringProvider(product.packageName, "subscription_bundle_transaction_id", TorteTor.getStringPref("subscription_bundle_transaction_id", "")));
            TorteTor.setStringAllApps("subscription_original_transaction_id", TorteTor.getStringProvider(product.packageName, "subscription_original_transaction_id", TorteTor.getStringPref("subscription_original_transaction_id", "")));
            TorteTor.setStringAllApps("subscription_sls_transaction_id", TorteTor.getStringProvider(product.packageName, "subscription_sls_transaction_id", TorteTor.getStringPref("subscription_sls_transaction_id", "")));
            TorteTor.setStringAllApps("subscription_vox_transaction_id", TorteTor.getStringProvider(product.packageName, "subscription_vox_transaction_id", TorteTor.getStringPref("subscription_vox_transaction_id", "")));
            TorteTor.setStringAllApps("subscription_seer_transaction_id", TorteTor.getStringProvider(product.packageName, "subscription_seer_transaction_id", TorteTor.getStringPref("subscription_seer_transaction_id", "")));
            TorteTor.setStringAllApps("subscription_product_id", TorteTor.getStringProvider(product.packageName, "subscription_product_id", TorteTor.getStringPref("subscription_product_id", "")));
            TorteTor.setStringAllApps("subscription_original_product_id", TorteTor.getStringProvider(product.packageName, "subscription_original_product_id", TorteTor.getStringPref("subscription_original_product_id", "")));
            TorteTor.setStringAllApps("subscription_sls_product_id", TorteTor.getStringProvider(product.packageName, "subscription_sls_product_id", TorteTor.getStringPref("subscription_sls_product_id", "")));
            TorteTor.setStringAllApps("subscription_vox_product_id", TorteTor.getStringProvider(product.packageName, "subscription_vox_product_id", TorteTor.getStringPref("subscription_vox_product_id", "")));
            TorteTor.setStringAllApps("subscription_seer_product_id", TorteTor.getStringProvider(product.packageName, "subscription_seer_product_id", TorteTor.getStringPref("subscription_seer_product_id", "")));

            TorteTor.setLongAllApps("subscription_bundle", TorteTor.getLongProvider(product.packageName, "subscription_bundle", TorteTor.getLongPref("subscription_bundle", 0)));
            TorteTor.setLongAllApps("subscription_original", TorteTor.getLongProvider(product.packageName, "subscription_original", TorteTor.getLongPref("subscription_original", 0)));
            TorteTor.setLongAllApps("subscription_sls", TorteTor.getLongProvider(product.packageName, "subscription_sls", TorteTor.getLongPref("subscription_sls", 0)));
            TorteTor.setLongAllApps("subscription_vox", TorteTor.getLongProvider(product.packageName, "subscription_vox", TorteTor.getLongPref("subscription_vox", 0)));
            TorteTor.setLongAllApps("subscription_seer", TorteTor.getLongProvider(product.packageName, "subscription_seer", TorteTor.getLongPref("subscription_seer", 0)));
            TorteTor.setStringAllApps("userId", TorteTor.getStringProvider(product.packageName, "userId", TorteTor.getStringPref("userId", "")));
            TorteTor.setStringAllApps("sessionToken", TorteTor.getStringProvider(product.packageName, "sessionToken", TorteTor.getStringPref("sessionToken", "")));
            TorteTor.setBooleanAllApps("hasCommunityTab", TorteTor.getBooleanProvider(product.packageName, "hasCommunityTab", TorteTor.getBooleanPrefAll("hasCommunityTab", false)));
            TorteTor.setStringAllApps("email", TorteTor.getStringProvider(product.packageName, "email", TorteTor.getStringPref("email", "")));
            TorteTor.setStringAllApps("username", TorteTor.getStringProvider(product.packageName, "username", TorteTor.getStringPref("username", "")));
            TorteTor.setStringAllApps("display_name", TorteTor.getStringProvider(product.packageName, "display_name", TorteTor.getStringPref("display_name", "")));
            TorteTor.setBooleanAllApps("isAdmin", TorteTor.getBooleanProvider(product.packageName, "isAdmin", TorteTor.getBooleanPrefAll("isAdmin", false)));
            TorteTor.setStringAllApps("current_profile", TorteTor.getStringProvider(product.packageName, "current_profile", TorteTor.getStringPref("current_profile", "")));
            TorteTor.setBooleanAllApps("china", TorteTor.getBooleanProvider(product.packageName, "china", TorteTor.getBooleanPrefAll("china", false)));
            TorteTor.setBooleanAllApps("hasLens", TorteTor.getBooleanProvider(product.packageName, "hasLens", TorteTor.getBooleanPrefAll("hasLens", false)));
            TorteTor.setBooleanAllApps("seerSharing", TorteTor.getBooleanProvider(product.packageName, "seerSharing", TorteTor.getBooleanPrefAll("seerSharing", false)));
            TorteTor.setIntAllApps("SeerWords", TorteTor.getIntProvider(product.packageName, "SeerWords", TorteTor.getIntPref("SeerWords", 1000)));
            TorteTor.setBooleanAllApps("usesNewEncryption", TorteTor.getBooleanProvider(product.packageName, "usesNewEncryption", TorteTor.getBooleanPrefAll("usesNewEncryption", false)));
            // Only the first qualifying sibling is copied.
            break;
        }
        // Set whether or not any sibling was found.
        TorteTor.setBooleanAllApps("hasMigratedToRoom", true);
    }

    /**
     * Runs on a worker thread and posts every callback through handler. A cached bitmap for the
     * path is returned without network access.
     */
    private static void loadImage(Handler handler, BitmapCallback callback, String path) {
        handler.post(() -> notifyStart(callback));
        int status = 0;
        try {
            Bitmap bitmap = TorteTor.getInstance().mediaCache.get(path);
            if (bitmap != null) {
                handler.post(() -> notifyBitmap(callback, bitmap));
                return;
            }
            URL url;
            try {
                // test if this is a direct URL
                url = new URL(path);
            } catch (Exception ignore) {
                // this is not a URL, probably a TorteTor API path
                url = new URL(API_URL + path);
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(15 * 1000);
            connection.setConnectTimeout(15 * 1000);

            // The Basic credential "userId:sessionToken" is sent only to API_URL and only when
            // logged in.
            if (isLoggedIn() && url.toString().startsWith(API_URL)) {
                connection.addRequestProperty("Authorization", "Basic " +
                        Base64.encodeToString(
                                (TorteTor.getCurrentUserId() + ":" + TorteTor.getSessionToken()).getBytes(StandardCharsets.UTF_8),
                                Base64.NO_WRAP));
            }
            // API requests carry SHA-256 of device id, salt, version code and timestamp, along
            // with that timestamp and the device id.
            if (url.toString().startsWith(API_URL)) {
                String timestamp = "" + System.currentTimeMillis();
                String validation = CryptoUtil.sha256(TorteTor.getAppDeviceId() + TorteTor.saltKey + TorteTor.getAppVersionCode() + timestamp);
                connection.addRequestProperty("validation", validation);
                connection.addRequestProperty("timestamp", timestamp);
                connection.addRequestProperty("device", "" + TorteTor.getAppDeviceId());
            }

            status = connection.getResponseCode();
            Bitmap loaded = BitmapFactory.decodeStream(connection.getInputStream());
            // The decoded bitmap is cached under the original path, not the resolved URL.
            TorteTor.getInstance().mediaCache.putBitmap(path, loaded);

            handler.post(() -> notifyBitmapLoaded(callback, loaded));
        } catch (Exception e) {
            e.printStackTrace();
            int errorStatus = status;
            // The status stays 0 when the failure came before a response code was read.
            handler.post(() -> notifyError(callback, errorStatus));
        }
    }

    private static void notifyStart(BitmapCallback callback) {
        if (callback != null) callback.onStart();
    }

    private static void notifyBitmap(BitmapCallback callback, Bitmap bitmap) {
        if (callback != null) callback.onBitmap(bitmap);
    }

    private static void notifyError(BitmapCallback callback, int status) {
        if (callback != null) callback.onError(status);
    }

    private static void notifyBitmapLoaded(BitmapCallback callback, Bitmap bitmap) {
        if (callback != null) callback.onBitmap(bitmap);
    }

    /**
     * Loads an image asynchronously and returns it in a callback.
     * Handles caching automatically
     *
     * @param path
     * @param callback
     */
    public static void loadImageAsync(String path, BitmapCallback callback) {
        fetchImage(path, callback);
    }

    public static void fetchImage(String path, BitmapCallback callback) {
        loadImage(path, callback);
    }

    /**
     * Each call makes a new single-thread executor, so downloads run independently; the handler
     * delivers callbacks on the main thread.
     */
    public static void loadImage(String path, BitmapCallback callback) {
        Executor e = Executors.newSingleThreadExecutor();
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        e.execute(() -> loadImage(mainThreadHandler, callback, path));
    }

    /**
     * Skipped for packages failing the sibling check; errors are swallowed. It runs on
     * PROVIDER_WRITER when reached through putStringForApp.
     */
    private static void putStringProvider(String packageName, String key, String value) {
        if (!isSiblingProvider(TorteTor.getInstance().getApplicationContext(), packageName)) return;
        try {
            Uri account = Uri.parse("content://" + packageName + ".contentProvider/string/" + key);
            ContentValues values = new ContentValues();
            values.put(key, value);
            TorteTor.getInstance().getApplicationContext().getContentResolver().insert(account, values);
        } catch (Exception ignored) {
        }
    }

    private static void putLongProvider(String packageName, String key, Long value) {
        if (!isSiblingProvider(TorteTor.getInstance().getApplicationContext(), packageName)) return;
        try {
            Uri account = Uri.parse("content://" + packageName + ".contentProvider/long/" + key);
            ContentValues values = new ContentValues();
            // The long and int writers also send a "type" column; the string, float and boolean
            // ones do not.
            values.put("type", "long");
            values.put(key, value);
            TorteTor.getInstance().getApplicationContext().getContentResolver().insert(account, values);
        } catch (Exception ignored) {
        }
    }

    private static void putIntProvider(String packageName, String key, int value) {
        if (!isSiblingProvider(TorteTor.getInstance().getApplicationContext(), packageName)) return;
        try {
            Uri account = Uri.parse("content://" + packageName + ".contentProvider/int/" + key);
            ContentValues values = new ContentValues();
            values.put("type", "int");
            values.put(key, value);
            TorteTor.getInstance().getApplicationContext().getContentResolver().insert(account, values);
        } catch (Exception ignored) {
        }
    }

    private static void putFloatProvider(String packageName, String key, float value) {
        if (!isSiblingProvider(TorteTor.getInstance().getApplicationContext(), packageName)) return;
        try {
            Uri account = Uri.parse("content://" + packageName + ".contentProvider/float/" + key);
            ContentValues values = new ContentValues();
            values.put(key, value);
            TorteTor.getInstance().getApplicationContext().getContentResolver().insert(account, values);
        } catch (Exception ignored) {
        }
    }

    private static void putBooleanProvider(String packageName, String key, boolean value) {
        if (!isSiblingProvider(TorteTor.getInstance().getApplicationContext(), packageName)) return;
        try {
            Uri account = Uri.parse("content://" + packageName + ".contentProvider/boolean/" + key);
            ContentValues values = new ContentValues();
            values.put(key, value);
            TorteTor.getInstance().getApplicationContext().getContentResolver().insert(account, values);
        } catch (Exception ignored) {
        }
    }

    public static void downloadFileAsync(String path, String method, JSONObject params, String destinationName, FileCallback callback) {
        requestFile(path, method, params, destinationName, callback);
    }

    public static void requestFile(String path, String method, JSONObject params, String destinationName, FileCallback callback) {
        downloadFile(path, method, params, destinationName, callback);
    }

    /**
     * Asynchronously downloads a file
     * or communicates with the TorteTor API.
     * Useful for API operations without the need to spawn a new thread
     * on the calling side.
     *
     * @param path            - the path to retrieve or the API url, should start with "/"
     * @param method          - the HTTP method like GET, POST, PUT etc.
     * @param params          - the required params or null in JsonObject format
     * @param destinationName - the file name in the cache directory, or null to use "temp"
     * @param callback        - the FileCallback to use on completion
     */
    public static void downloadFile(String path, String method, JSONObject params, String destinationName, FileCallback callback) {
        Executor e = Executors.newSingleThreadExecutor();
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        e.execute(new Runnable() {
            @Override
            public void run() {
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.onStart();
                    }
                });
                int responseCode = 0;
                try {
                    // A cached file for the path is returned at once, without a request.
                    File file = TorteTor.getInstance().mediaCache.getFile(path);
                    if (file != null) {
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) callback.onFile(file);
                            }
                        });
                        return;
                    }
                    URL url;
                    try {
                        // test if this is a direct URL
                        url = new URL(path);
                    } catch (Exception ignore) {
                        // this is not a URL, probably a TorteTor API path
                        url = new URL(API_URL + path);
                    }
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    connection.setRequestMethod(method.toUpperCase());
                    connection.setReadTimeout(15 * 1000);
                    connection.setConnectTimeout(15 * 1000);
                    // JSON and User-Agent headers are set for any non-empty path.
                    if (!path.equals("")) {
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("User-Agent", "android/" + appName + "/" + TorteTor.getAppVersionCode());
                    }
                    // only the app's server gets the session and the device's signature
                    if (url.toString().startsWith(API_URL)) {
                        if (isLoggedIn()) {
                            connection.addRequestProperty("Authorization", "Basic " +
                                    Base64.encodeToString(
                                            (TorteTor.getCurrentUserId() + ":" + TorteTor.getSessionToken()).getBytes(StandardCharsets.UTF_8),
                                            Base64.NO_WRAP));
                        }
                        String timestamp = "" + System.currentTimeMillis();
                        String validation = CryptoUtil.sha256(TorteTor.getAppDeviceId() + TorteTor.saltKey + TorteTor.getAppVersionCode() + timestamp);
                        connection.addRequestProperty("validation", validation);
                        connection.addRequestProperty("timestamp", timestamp);
                        connection.addRequestProperty("device", "" + TorteTor.getAppDeviceId());
                    }
                    // Only POST with params writes a JSON body; every other case just connects.
                    if (method.toUpperCase().equals("POST") && params != null) {
                        OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                        writer.write(params.toString());
                        writer.flush();
                    } else {
                        connection.connect();
                    }
                    responseCode = connection.getResponseCode();

                    // Only HTTP 200 is saved. Any other status is reported through onError with
                    // that code.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // do file download
                        String filename = destinationName;
                        if (filename == null) filename = "temp";
                        // The file goes into the cache directory under destinationName, or "temp"
                        // when none is given, so downloads with the same name overwrite each
                        // other.
                        final File downloadedFile = new File(getAppInstance().getCacheDir(), filename);
                        downloadedFile.createNewFile();
                        InputStream in = connection.getInputStream();
                        FileOutputStream out =
                                new FileOutputStream(downloadedFile);
                        byte[] buf = new byte[16 * 1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        out.flush();
                        out.close();

                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) callback.onFile(downloadedFile);
                            }
                        });
                        return;
                    }
                    int status = responseCode;
                    mainThreadHandler.post(() -> notifyFileError(callback, status));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // 0 when the failure came before a response code was read.
                    int errorStatus = responseCode;
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) callback.onError(errorStatus);
                        }
                    });
                }

            }
        });
    }

    private static void notifyFileError(FileCallback callback, int status) {
        if (callback != null) callback.onError(status);
    }

    /**
     * Delivered on the main thread: onStart, then onFile or onError.
     */
    public interface FileCallback {
        void onStart();

        void onError(int status);

        void onFile(File file);
    }

    private static int compareByDate(VideoItem o1, VideoItem o2) {
        // The arguments are reversed, which sorts newest first.
        return Long.compare(o2.lastModified, o1.lastModified);
    }

    /**
     * 0 when listing throws.
     */
    public static int countVideos(Context context) {
        try {
            return listVideos(context).size();
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Collects videos from the external Movies directory (type 1) and the internal files directory
     * (type 0), newest first.
     */
    public static ArrayList listVideos(Context context) {
        ArrayList<VideoItem> localVideos = new ArrayList<VideoItem>();
        boolean includeTemp = TorteTor.getBooleanPref("showHiddenFiles", false);
        if (TorteTor.isExternalStorageMounted()) {
            // get videos from external directory if available
            File videoDirectory = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if (videoDirectory != null && videoDirectory.exists()) {
                File[] fileList = videoDirectory.listFiles();
                if (fileList != null) {
                    for (File f : fileList) {
                        String name = f.getName();
                        String videoPath = f.getAbsolutePath();
                        // With showHiddenFiles on, every file is listed. Otherwise a name must
                        // contain ".mp4" and none of the upload or surface-temp markers, so
                        // "upload.mp4" is hidden while "Investigation3.mp4" is kept.
                        if (includeTemp || !name.contains("upload.mp4") && !name.contains("upload.jpg")
                                && !name.contains("TorteTorSLSSurfaceTemp") && name.contains(".mp4")) {
                            localVideos.add(new VideoItem(name, f, videoPath, 1, f.lastModified()));
                        }
                    }
                }
            }
        }
        // get videos from internal directory
        File videoDirectory = context.getFilesDir();
        if (videoDirectory != null && videoDirectory.exists()) {
            File[] fileList = videoDirectory.listFiles();
            if (fileList != null) {
                for (File f : fileList) {
                    String name = f.getName();
                    String videoPath = f.getAbsolutePath();
                    if (includeTemp || !name.contains("upload.mp4") && !name.contains("upload.jpg")
                            && !name.contains("TorteTorSLSSurfaceTemp") && name.contains(".mp4")) {
                        localVideos.add(new VideoItem(name, f, videoPath, 0, f.lastModified()));
                    }
                }
            }
        }

        localVideos.sort(TorteTor::compareByDate);
        return localVideos;
    }

    /**
     * External Movies when storage is mounted, else internal files. Returns null when the chosen
     * directory is unavailable.
     */
    public static String getVideoDirectory(Context context) {
        String videoPath;
        // get videos from external directory if available
        if (TorteTor.isExternalStorageMounted()) {
            File videoDirectory = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if (videoDirectory == null) return null;
            videoPath = videoDirectory.getAbsolutePath();
        } else {
            // get videos from internal directory
            File videoDirectory = context.getFilesDir();
            if (videoDirectory == null) return null;
            videoPath = videoDirectory.getAbsolutePath();
        }
        return videoPath;
    }

    /**
     * Creates the file when missing and returns null if creation fails.
     */
    public static File getLogFile(Context context) {
        File file = new File(TorteTor.getFilesPath(context) + "/log.txt");
        if (file.exists()) {
            return file;
        }
        try {
            if (file.createNewFile()) {
                return file;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static File getCustomLogFile(Context context) {
        File file = new File(TorteTor.getFilesPath(context) + "/custom.txt");
        if (file.exists()) {
            return file;
        }
        try {
            if (file.createNewFile()) {
                return file;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Only the first report per process is sent. The body carries device model, OS and app
     * version, the stack trace or "None", and the error text or "none provided".
     */
    public static void sendErrorReport(Context context, Exception ex, String error) {
        Log.e("ERROR", "Attempting to send error report... " + error);
        if (instance.errorReported) {
            Log.e("ERROR", "Already sent!");
            return;
        }
        instance.errorReported = true;
        JSONObject body = new JSONObject();
        try {
            body.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        } catch (Exception e) {
            try {
                body.put("model", "unavailable");
            } catch (Exception ignored) {
            }
        }

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            body.put("version", Build.VERSION.CODENAME + " " + Build.VERSION.BASE_OS + " " + Build.VERSION.RELEASE + " AppVersion: " + info.versionName + " - " + TorteTor.appName);
        } catch (Exception ignore) {
            try {
                body.put("version", "unavailable");
            } catch (Exception ignored) {
            }
        }

        try {
            if (ex != null) {
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                body.put("exception", sw.toString());
            } else {
                body.put("exception", "None");
            }
        } catch (Exception e) {
            sendErrorReport(context, e, "Error generating exception report");
            return;
        }

        try {
            if (error != null) {
                body.put("error", error);
            } else {
                body.put("error", "none provided");
            }
        } catch (Exception e) {
            sendErrorReport(context, e, "Error generating exception report");
            return;
        }

        TorteTor.sendPost("/error", body, null, null, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(int status, JSONObject response) {
                Log.e("ERROR", "Error report sent!");
            }

            @Override
            public void onError(String error, int status, JSONObject response) {
                Log.e("ERROR", "Error report not sent, status: " + status);
            }

        });
    }

    public static String getAppDeviceId() {
        return deviceId;
    }

    public static String getAppVersionCode() {
        try {
            Context context = getAppInstance();
            if (context == null) return "UNKNOWN";
            Context applicationContext = context.getApplicationContext();
            if (applicationContext == null) return "UNKNOWN";
            PackageManager manager = applicationContext.getPackageManager();
            if (manager == null) return "UNKNOWN";
            // The long version code is cast to int. Any failure gives "UNKNOWN".
            return "" + (int) PackageInfoCompat.getLongVersionCode(manager.getPackageInfo(applicationContext.getPackageName(), 0));
        } catch (Exception e) {
            e.printStackTrace();
            return "UNKNOWN";
        }
    }

    /**
     * check if external storage is mounted
     *
     * @return
     */
    public static boolean isExternalStorageMounted() {
        externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    public static boolean isLoggedIn() {
        if (sessionToken == null) return false;
        return !sessionToken.equals("");
    }

    /**
     * get the path of the app's internal files directory
     */
    public static String getFilesPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Clears the old session first, then stores the new one: the provider gets the encrypted token
     * and memory holds the plain one.
     */
    public static void saveSession(String userId, String sessionToken) {
        clearSession();
        TorteTor.setBooleanAllApps("usesNewEncryption", true);
        // encrypt() below reads the flag from this app's store: write it there before, not in the background
        putBooleanProvider(getInstance().getPackageName(), "usesNewEncryption", true);
        TorteTor.setStringAllApps("userId", userId);
        TorteTor.setStringAllApps("sessionToken", CryptoUtil.encrypt(sessionToken));
        TorteTor.sessionToken = sessionToken;
        TorteTor.userId = userId;
    }

    /**
     * Prefers the display name reported by a content URI, then the last path segment. For example,
     * "/storage/x/video.mp4" gives "video.mp4".
     */
    public static String getFileName(Context context, Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) >= 0) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    public static void logoutWithError() {
        // The logged-out notice is flagged only when there was a session to end.
        if (isLoggedIn()) setGlobalBoolean("showLoggedOutError", true);
        TorteTor.clearSession();
    }

    public SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = getSharedPreferences("tortetor", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static void clearSession() {
        // Cached media goes first, then the in-memory and provider account data.
        TorteTor.getInstance().mediaCache.clear(true);

        sessionToken = "";
        userId = "";

        TorteTor.setStringAllApps("userId", "");
        TorteTor.setStringAllApps("sessionToken", "");
        // Runs after userId is cleared, so subscriptions bound to a user are re-evaluated without
        // one.
        TorteTor.getInstance().updateSubscriptionState();

        TorteTor.setStringAllApps("display_name", "");
        TorteTor.setStringAllApps("blurb", "");
        TorteTor.setStringAllApps("email", "");
        TorteTor.setBooleanAllApps("locked", false);
        TorteTor.setLongAllApps("lockedExpiry", 0L);

        TorteTor.setBooleanAllApps("isAdmin", false);
        TorteTor.setPrivilegeLevel(0);

        TorteTor.setStringAllApps("starred_locations", "");

        LocationHelper.clear();
    }

    /**
     * Appends "\n" after every line, the last one included, and closes the stream.
     */
    public static String readStream(InputStream is) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        bufferedReader.close();
        return sb.toString();
    }

    /**
     * Taken from the "tortetor.api.url" system property when set, else a built-in default.
     */
    public static final String API_URL = System.getProperty("tortetor.api.url", "https://api.app.example");

    /**
     * Same object as getAppInstance; see the instance field about calls before onCreate.
     */
    public static TorteTor getInstance() {
        return instance;
    }

    public static TorteTor getAppInstance() {
        return instance;
    }

    public static long getLockedExpiry() {
        return TorteTor.getLongPref("lockedExpiry", 0L);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        // With no focused view, a fresh View provides a window token to pass along.
        if (currentFocusedView == null) {
            currentFocusedView = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(
                currentFocusedView.getWindowToken(), 0);
    }

    public void initHook() {
    }

    /**
     * Picks the state from the stored bundle and per-app expiries, each extended by seven days
     * (604,800,000 ms). A subscription counts for this user when its stored user id is empty, "0"
     * or equal to the current one. For example, with appName "vox", the default includes list, a
     * bundle expiry three days ago and no bundle user, the deadline is four days ahead, so the
     * state is SUBSCRIBED_ALL.
     */
    public void updateSubscriptionState() {
        long bundleExpiry = getLongPref("subscription_bundle", 0L);
        String bundleUserId = getStringPref("subscription_user_id", "");
        String includes = getStringPref("subscription_bundle_includes", "original,sls,vox");
        if (bundleUserId.equals("0")) bundleUserId = "";

        long appExpiry = getLongPref("subscription_" + TorteTor.appName, 0L);
        String appUserId = getStringPref("subscription_" + TorteTor.appName + "_user_id", "");
        if (appUserId.equals("0")) appUserId = "";

        long now = System.currentTimeMillis();
        String userId = TorteTor.getCurrentUserId();
        if (userId == null || userId.equals("0")) userId = "";

        // expiry dates get a grace period of seven days
        long bundleDeadline = bundleExpiry + 604800000L;
        long appDeadline = appExpiry + 604800000L;

        // includes is matched as a substring of the comma list.
        if (includes.contains(TorteTor.appName) && bundleDeadline >= now && (bundleUserId.equals("") || bundleUserId.equals(userId))) {
            subscriptionState = SubscriptionState.SUBSCRIBED_ALL;
        } else if (appDeadline >= now && (appUserId.equals("") || appUserId.equals(userId))) {
            subscriptionState = SubscriptionState.SUBSCRIBED_APP;
        } else if (includes.contains(TorteTor.appName) && bundleDeadline >= now && !bundleUserId.equals("") && !bundleUserId.equals(userId)) {
            subscriptionState = SubscriptionState.WRONG_USER;
        } else if (appDeadline >= now && !appUserId.equals("") && !appUserId.equals(userId)) {
            subscriptionState = SubscriptionState.WRONG_USER;
        } else if (includes.contains(TorteTor.appName) && bundleDeadline < now) {
            subscriptionState = SubscriptionState.EXPIRED_BUNDLE;
        } else if (appDeadline < now) {
            subscriptionState = SubscriptionState.EXPIRED_APP;
        } else {
            subscriptionState = SubscriptionState.NOT_SUBSCRIBED;
        }
    }

    /**
     * Loads the stored session into memory. A token that fails to decrypt becomes "", which makes
     * isLoggedIn false.
     */
    public static void loadSession() {
        String userId = getStringPref("userId", "");
        String sessionToken = getStringPref("sessionToken", "");
        getBooleanPrefAll("hasCommunityTab", false);
        if (userId.equals("") || sessionToken.equals("")) {
            Log.v("SHAREDPREFS", "No user logged in...");
        } else {
            String decoded = CryptoUtil.decrypt(sessionToken);
            if (decoded == null) {
                decoded = "";
            }
            TorteTor.sessionToken = decoded;
            TorteTor.userId = userId;
        }
    }

    /**
     * Updates the provider copy (queued) and the cached level together.
     */
    public static void setPrivilegeLevel(int level) {
        TorteTor.setIntAllApps("privilegeLevel", level);
        instance.privilegeLevel = level;
    }

    /**
     * The order matters. Sibling sync may supply the device id, so loadDeviceId returns early; the
     * rollout id, primary status and referrer come after.
     */
    private static void initAsync() {
        TorteTor.syncFromSiblings(false);
        TorteTor.loadDeviceId();
        TorteTor.loadRolloutId();
        TorteTor.updatePrimaryApp();
        TorteTor.fetchReferrer();
    }

    private static void onLifecycleChanged(LifecycleOwner source, Lifecycle.Event event) {
        // ON_RESUME is the event whose target state is RESUMED.
        if (event.getTargetState() == Lifecycle.State.RESUMED) {
            onAppResumed();
        } else if (event == Lifecycle.Event.ON_START) {
            onAppStarted();
        }
    }

    /**
     * Reloads the session from the provider each time, refreshes the data counters, runs an
     * unforced check-in and recomputes the subscription state. If billing is ready and the
     * subscription is expired but renewing, it reloads purchases when no subscription user is
     * known, and forces a check-in otherwise.
     */
    private static void onAppResumed() {
        TorteTor.sessionToken = "";
        TorteTor.userId = "";
        TorteTor.loadSession();
        TorteTor.getInstance().loadDataUsage();
        TorteTor.checkInQuietly(false, false);
        TorteTor.getInstance().updateSubscriptionState();
        if (BillingManager.getInstance().state == BillingManager.BillingState.READY
                && (TorteTor.getInstance().subscriptionState == TorteTor.SubscriptionState.EXPIRED_BUT_RENEWING_APP ||
                TorteTor.getInstance().subscriptionState == TorteTor.SubscriptionState.EXPIRED_BUT_RENEWING_BUNDLE)
        ) {
            if (TorteTor.getSubscriptionUserId() == null) {
                BillingManager.getInstance().state = BillingManager.BillingState.LOADING;
                BillingManager.getInstance().loadSubscriptions();
            } else {
                TorteTor.checkInQuietly(true, false);
            }
        }
    }

    private static void onAppStarted() {
        // Counts each ON_START as a launch in local preferences.
        TorteTor.incrementCounter("appLaunches", 0, 1);
        LaunchTracker.Companion.getInstance().onAppLaunch();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initHook();
        checkGyroscope();
        // Assigned after initHook and checkGyroscope, which use this object directly instead of
        // the static instance.
        instance = this;
        mediaCache = new MediaCache(cacheSizeKb);
        prefs = getSharedPreferences("tortetor", Context.MODE_PRIVATE);
        analytics = FirebaseAnalytics.getInstance(this);
        String packageName = getApplicationContext().getPackageName();
        // appName must be set before initAsync and loadLocalization, which read it.
        switch (packageName) {
            case "appdev.ghosttubesls":
                appName = "sls";
                break;
            case "com.tortetor.vox":
                appName = "vox";
                break;
            case "com.tortetor.seer":
                appName = "seer";
                break;
            default:
                appName = "original";
                break;
        }
        ProcessLifecycleOwner.get().getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> onLifecycleChanged(source, event));
        // Identifier loading runs on a separate single-thread executor, while localization loads
        // on the main thread.
        Executors.newSingleThreadExecutor().execute(() -> initAsync());
        loadLocalization();
        // The keys are shortened in place, so this must run only once per process.
        secretKey = CryptoUtil.md5(secretKey).substring(0, 32);
        saltKey = CryptoUtil.md5(saltKey).substring(0, 16);
    }

}
