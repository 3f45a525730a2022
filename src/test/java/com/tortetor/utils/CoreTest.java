/*
 * Exercises the TorteTor application class against the local API server: check-in at start and the
 * answers it stores, logout when the server no longer knows the session, values written for all
 * apps, the order of preference writes, the referral check, error reports, which hosts receive
 * session headers, stream encryption and logout. The server is a static final started at class
 * load, and the static block registers a referral for the app at the same point, ahead of the
 * tests. Most of the app's writes land asynchronously, so checks go through await, which pumps the
 * main looper between polls. lastRequest picks the most recent recorded request for a method and
 * path.
 */
package com.tortetor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.test.core.app.ApplicationProvider;

import app.crypto.CryptoUtil;
import app.network.ApiClient;
import app.startup.LaunchTracker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import server.ApiServer;
import server.CoreRoutes;

/** Start and check-in, values shared through the provider, error report and logout. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    static final ApiServer server = ApiServer.start();

    static {
        // an install from a campaign link that the store does not report (no store here)
        CoreRoutes.referrals.put("original:android", "spring-campaign");
    }

    private Application app;

    @Before
    public void startApp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // Logging out first means each test starts without a session, whatever an earlier test
        // left.
        if (TorteTor.isLoggedIn()) TorteTor.clearSession();
        // the start's own work (ids into the provider) runs on a thread of its own
        await(() -> TorteTor.getIntPref("rolloutId", 0) != 0);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Up to 500 polls 10 ms apart, about five seconds. The final assertTrue calls the
        // condition once more, so a condition met during the last idle still passes.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.call());
    }

    /**
     * Scans the whole list and keeps the last match, so an earlier request on the same path never
     * hides a later one; returns null when nothing matches, which the error report test relies on.
     */
    static ApiServer.Request lastRequest(String method, String path) {
        ApiServer.Request found = null;
        for (ApiServer.Request request : server.requests) {
            if (request.method.equals(method) && request.path.equals(path)) found = request;
        }
        return found;
    }

    private ApiServer.Account logIn(String email) throws Exception {
        // Creates the account on the server, stores its id and a new server session as the app's
        // session, and returns only once the userId preference has caught up, since that value may
        // land after saveSession returns.
        ApiServer.Account account = server.createAccount(email, "secret");
        TorteTor.saveSession(account.id, server.newSession(account));
        await(() -> TorteTor.getStringPref("userId", "").equals(account.id));
        return account;
    }

    @Test
    public void appStartChecksInAndKeepsWhatTheServerAnswers() throws Exception {
        ApiServer.Account account = logIn("locked@example.com");
        // The lock ends one day ahead (24 × 60 × 60 × 1000 ms) and is set only on the server, so
        // the app stays unlocked until a check-in brings it back.
        account.lockedUntil = System.currentTimeMillis() + 24 * 60 * 60 * 1000L;
        assertFalse(TorteTor.isLocked());

        // as Android does at start: the lifecycle-process provider, then the launcher activity
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, app.getPackageName() + ".lifecycle-process");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher activity's class is looked up by name from the launch intent, so the test
        // starts whatever activity the manifest declares.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();

        // the answer stores the lock first and nextCheckInDate later, each through the provider's writer
        await(() -> TorteTor.isLocked() && TorteTor.getStringPref("nextCheckInDate", "").length() > 0);
        // The check-in body names this device and the app "original", and the server tied the
        // request to the logged-in account.
        JSONObject checkIn = lastRequest("POST", "/checkin").body;
        assertEquals(TorteTor.getAppDeviceId(), checkIn.getString("device"));
        assertEquals("original", checkIn.getString("app"));
        assertEquals(account.id, lastRequest("POST", "/checkin").account.id);
        assertFalse(TorteTor.hasMidPrivilege()); // neither admin nor moderator

        // to the background (the process pauses 700 ms later, then stops): no launch
        int launches = LaunchTracker.getInstance().getLaunchCount();
        // Advancing the looper by a full second after pause and stop covers the 700 ms delay; the
        // launch count has to stay unchanged.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(launches, LaunchTracker.getInstance().getLaunchCount());
    }

    @Test
    public void checkInWithASessionTheServerNoLongerKnowsLogsOut() throws Exception {
        ApiServer.Account account = logIn("expired@example.com");
        // Removing the account's entry from the server's session map makes its token unknown, so
        // the next check-in must log the app out.
        server.sessions.values().remove(account.id);
        TorteTor.checkIn(true, false, null);
        await(() -> !TorteTor.isLoggedIn());
        // the flag and the cleared id are written in the background
        await(() -> TorteTor.getStringPref("userId", "x").isEmpty() && TorteTor.getBooleanPref("showLoggedOutError", false));
    }

    @Test
    public void valuesSetForAllAppsReadBackThroughThisAppsProvider() throws Exception {
        // Each default comes back first, which shows the keys are unset before the writes.
        assertEquals("none", TorteTor.getStringPref("coreTestName", "none"));
        assertEquals(7, TorteTor.getIntPref("coreTestCount", 7));
        assertEquals(5L, TorteTor.getLongPref("coreTestExpiry", 5L));
        assertTrue(TorteTor.getBooleanPrefAll("coreTestFlag", true));

        // Each setter writes for all apps while the reads go through this app's provider; await
        // covers the background writes.
        TorteTor.setStringAllApps("coreTestName", "Ann");
        TorteTor.setIntAllApps("coreTestCount", 3);
        TorteTor.setLongAllApps("coreTestExpiry", 1234567890123L);
        TorteTor.setBooleanAllApps("coreTestFlag", false);
        await(() -> TorteTor.getStringPref("coreTestName", "").equals("Ann")
                && TorteTor.getIntPref("coreTestCount", 0) == 3
                && TorteTor.getLongPref("coreTestExpiry", 0L) == 1234567890123L
                && !TorteTor.getBooleanPrefAll("coreTestFlag", true));
    }

    @Test
    public void prefWritesLandInOrderOnOneThread() throws Exception {
        // Twenty writes in a row must end at the last value, 20, and add fewer than five threads,
        // so the writes are not each given a thread of their own.
        int threads = Thread.activeCount();
        for (int i = 1; i <= 20; i++) TorteTor.setIntPrefGlobal("coreTestWrites", i);
        await(() -> TorteTor.getIntPrefDefault("coreTestWrites", 0) == 20);
        assertTrue(Thread.activeCount() < threads + 5);
    }

    @Test
    public void installWithoutStoreReferrerAsksTheReferralCheck() throws Exception {
        // the flag is written in the background, the referrer with the answer
        await(() -> TorteTor.getStringGlobal("referrer", "").equals("spring-campaign")
                && TorteTor.getBooleanPref("hasCheckedReferrer", false));
        // The referral check is sent with app "original"; its answer is the referrer the static
        // block registered.
        assertEquals("original", lastRequest("POST", "/checkreferral.php").body.getString("app"));
    }

    @Test
    public void errorReportIsSentOncePerRun() throws Exception {
        // The second report, without an exception, follows straight after the first. After the
        // first arrives the test waits 200 ms more, and the last recorded /error is still the
        // first, so only one report is sent per run.
        TorteTor.sendErrorReport(app, new IllegalStateException("broken state"), "while testing");
        TorteTor.sendErrorReport(app, null, "second error");
        await(() -> lastRequest("POST", "/error") != null
                && lastRequest("POST", "/error").body.optString("error").equals("while testing"));
        Thread.sleep(200);
        JSONObject report = lastRequest("POST", "/error").body;
        assertEquals("while testing", report.getString("error"));
        assertTrue(report.getString("exception").contains("broken state"));
    }

    @Test
    public void onlyTheAppsServerGetsTheSession() throws Exception {
        logIn("signed@example.com");
        // A one-element array lets the anonymous callback count answers; success and error both
        // count, since only the arrival matters.
        int[] answers = {0};
        ApiClient.ResponseCallback count = new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(int code, JSONObject json) {
                answers[0]++;
            }

            @Override
            public void onError(String error, int code, JSONObject json) {
                answers[0]++;
            }
        };
        // Sent to the app's API URL, this request must carry the session. The localhost variant
        // names the same server under another host name, so the app treats it as another server
        // and must not send the session.
        TorteTor.postRequest("POST", TorteTor.API_URL + "/own", null, app, count);
        // the same stand-in under another host name: another server for the app
        TorteTor.postRequest("POST", TorteTor.API_URL.replace("127.0.0.1", "localhost") + "/other", null, app, count);
        // an image by its API path, a file from another server
        TorteTor.loadImage("/own-image", null);
        // loadImage with a bare path resolves against the API and counts as the app's own;
        // downloadFile to the other host is the second foreign request.
        TorteTor.downloadFile(TorteTor.API_URL.replace("127.0.0.1", "localhost") + "/other-file", "GET", null, "other", null);
        // Two callback answers and the recorded image and file requests show all four requests
        // reached the server before their headers are compared.
        await(() -> answers[0] == 2 && lastRequest("GET", "/own-image") != null && lastRequest("GET", "/other-file") != null);
        assertTrue(lastRequest("POST", "/own").headers.containsKey("authorization"));
        assertTrue(lastRequest("GET", "/own-image").headers.containsKey("authorization"));
        // Neither foreign request may carry any of the four headers: authorization, device,
        // validation or timestamp.
        for (ApiServer.Request other : new ApiServer.Request[]{lastRequest("POST", "/other"), lastRequest("GET", "/other-file")})
            assertFalse(other.headers.containsKey("authorization") || other.headers.containsKey("device")
                    || other.headers.containsKey("validation") || other.headers.containsKey("timestamp"));
    }

    @Test
    public void encryptedStreamReadsBackLineByLine() {
        String stream = CryptoUtil.encryptStream(new ByteArrayInputStream("first\nsecond".getBytes()));
        // Decryption returns each line preceded by a newline, so "first\nsecond" comes back as
        // "\nfirst\nsecond"; empty input gives an empty string.
        assertEquals("\nfirst\nsecond", CryptoUtil.decryptStream(new ByteArrayInputStream(stream.getBytes())));
        assertEquals("", CryptoUtil.decryptStream(new ByteArrayInputStream(new byte[0])));
    }

    @Test
    public void logoutEndsTheSessionOnTheServerAndInTheApp() throws Exception {
        ApiServer.Account account = logIn("leaving@example.com");
        // Either callback records its code, so a non-zero value means logout answered; the result
        // must be 200.
        int[] status = {0};
        TorteTor.logout(new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(int code, JSONObject json) {
                status[0] = code;
            }

            @Override
            public void onError(String error, int code, JSONObject json) {
                status[0] = code;
            }
        });
        await(() -> status[0] != 0);
        assertEquals(200, status[0]);
        // The server drops the session and the app is logged out at once, while the stored
        // sessionToken is emptied later, hence the await.
        assertFalse(server.sessions.containsValue(account.id));
        assertFalse(TorteTor.isLoggedIn());
        await(() -> TorteTor.getStringPref("sessionToken", "x").isEmpty());
    }
}
