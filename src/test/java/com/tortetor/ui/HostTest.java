/*
 * Drives the tab host activity under Robolectric against a local API server and checks which
 * fragment the container shows after launches, tab changes and back presses, and what launch
 * extras and push messages lead to. Every test builds the host through launch, which uses the
 * package's own launch intent, so the same entry point as the launcher is exercised. shown and
 * await pump the main looper, because fragment transactions are posted there and network and
 * preference work finish on other threads. The server is started once for the class, and
 * awaitRequest and the check-in test search its recorded requests.
 */
package com.tortetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import app.crypto.FeaturesFragment;
import app.page.edit.LocationDetailFragment;
import brivovo.tortetor.FBMessagingService;
import brivovo.tortetor.R;
import com.google.firebase.messaging.RemoteMessage;
import com.tortetor.billing.SubscriptionFragmentNew;
import com.tortetor.community.ShareExperienceActivity;
import com.tortetor.settings.AttributionsActivity;
import com.tortetor.utils.TorteTor;
import com.tortetor.videolibrary.LibraryFragment;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pages.ExploreFragment;
import pages.PostDetailFragment;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class HostTest {
    /**
     * awaitRequest and the check-in test search its requests with anyMatch, so any recorded match
     * counts, not only the most recent one.
     */
    static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = ApiServer.start();
    }

    /** Starts the app the way the launcher does, with the given extras. */
    private static BottomNavigationActivity launch(String key, String value) {
        Application app = ApplicationProvider.getApplicationContext();
        // The launch intent resolves to BottomNavigationActivity, as the first test asserts, so
        // building with it reproduces a launcher start. Extras are attached only when key is
        // non-null, so launch(null, null) is a plain start.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (key != null) intent.putExtra(key, value);
        // setup() drives the activity to resumed and visible; idling afterwards lets posted
        // fragment transactions and extra handling run before the caller inspects the host.
        BottomNavigationActivity host = Robolectric.buildActivity(BottomNavigationActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    private static Fragment shown(BottomNavigationActivity host) {
        // Idles first because tab selection and back presses commit fragment changes
        // asynchronously. Some callers ignore the result and use it only for this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Runs the main looper until the condition holds: requests and preference writes finish on other threads. */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times with a 20 ms sleep, about five seconds, before failing with the
        // given label. The idle between checks lets main-thread callbacks posted by background
        // work run.
        for (int i = 0; i < 250; i++) {
            if (condition.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        fail(what);
    }

    private static void awaitRequest(String method, String path) throws InterruptedException {
        // The label becomes the failure message, e.g. "GET /page/p-launch"; a request matches only
        // when both method and path are equal.
        await(method + " " + path, () -> server.requests.stream()
                .anyMatch(request -> request.method.equals(method) && request.path.equals(path)));
    }

    @Test
    public void appStartsOnTheTabHostAndEachTabShowsItsScreen() {
        Application app = ApplicationProvider.getApplicationContext();
        assertEquals(BottomNavigationActivity.class.getName(),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        BottomNavigationActivity host = launch(null, null);
        // A plain start lands on the library fragment with the title "Videos".
        assertTrue(shown(host) instanceof LibraryFragment);
        assertEquals("Videos", host.getSupportActionBar().getTitle());

        host.bottomNavigation.setSelectedItemId(R.id.tab_community);
        assertTrue(shown(host) instanceof ExploreFragment);
        host.bottomNavigation.setSelectedItemId(R.id.tab_store);
        assertTrue(shown(host) instanceof SubscriptionFragmentNew);
        host.bottomNavigation.setSelectedItemId(R.id.tab_profile);
        assertTrue(shown(host) instanceof FeaturesFragment);
        host.bottomNavigation.setSelectedItemId(R.id.tab_home);
        assertTrue(shown(host) instanceof LibraryFragment);

        // The close tab both shows CloseFragment and finishes the host, so it has to be the last
        // selection in the test.
        host.bottomNavigation.setSelectedItemId(R.id.tab_close);
        assertTrue(shown(host) instanceof CloseFragment);
        assertTrue(host.isFinishing());
    }

    @Test
    public void pageExtraOpensThePageAndBackReturnsThroughTheTabStack() throws Exception {
        // The page extra opens the location detail screen and selects the community tab beneath
        // it, which is why the first back press lands on ExploreFragment instead of finishing.
        BottomNavigationActivity host = launch("page", "p-launch");
        assertTrue(shown(host) instanceof LocationDetailFragment);
        assertEquals(R.id.tab_community, host.bottomNavigation.getSelectedItemId());
        // The detail screen fetches the page by the extra's id, so the id appears in the request
        // path.
        awaitRequest("GET", "/page/p-launch");

        host.onBackPressed();
        assertTrue(shown(host) instanceof ExploreFragment);
        assertFalse(host.isFinishing());
        // With only the tab's root left, a second back press finishes the activity.
        host.onBackPressed();
        assertTrue(host.isFinishing());
    }

    @Test
    public void postExtraOpensThePost() throws Exception {
        BottomNavigationActivity host = launch("post", "post-launch");
        assertTrue(shown(host) instanceof PostDetailFragment);
        // As with pages, the post id from the extra becomes the request path.
        awaitRequest("GET", "/post/post-launch");
    }

    @Test
    public void exploreMenuSharesOnlyForLoggedInUsers() {
        BottomNavigationActivity host = launch(null, null);
        host.bottomNavigation.setSelectedItemId(R.id.tab_community);
        shown(host);
        // While logged out, the share item is absent from the menu rather than hidden, so findItem
        // returns null.
        assertNull(host.optionsMenu.findItem(R.id.action_share));

        // A user id and token make the app logged in; the finally block clears them so later tests
        // start logged out.
        TorteTor.saveSession("1", "menu-token");
        try {
            // Invalidating rebuilds the options menu now that a session exists; shown idles so the
            // rebuild runs before the item is looked up.
            host.invalidateOptionsMenu();
            shown(host);
            host.onOptionsItemSelected(host.optionsMenu.findItem(R.id.action_share));
            assertEquals(ShareExperienceActivity.class.getName(),
                    shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        } finally {
            TorteTor.clearSession();
        }
    }

    @Test
    public void pushMessageWithALinkOpensItOnce() throws Exception {
        String url = "https://news.example/ghosts";
        // preferences are kept under a hash of the device id, which the app sets up after its start
        await("device id", () -> !TorteTor.getAppDeviceId().isEmpty());
        // setupService creates the service through its lifecycle; onMessageReceived is then called
        // directly with a data map holding only the url, plus a notification, as a push delivery
        // would pass them.
        FBMessagingService service = Robolectric.setupService(FBMessagingService.class);
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("url", url),
                new RemoteMessage.Notification("Title", "Body")));
        // The service stores the link under recommendedLinkUrl in the background, so the launch
        // must wait for that value.
        await("link kept", () -> url.equals(TorteTor.getStringGlobal("recommendedLinkUrl", "")));

        // tapping the notification starts the app with the message's data as extras
        Application app = ApplicationProvider.getApplicationContext();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The loop just above empties the queue of started activities, so the next intent read is
        // the one this launch starts: a VIEW intent on the link.
        launch("url", url);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(url), opened.getData());

        // the same payload is not opened a second time
        await("launch kept", () -> url.equals(TorteTor.getStringGlobal("lastNotificationLaunched", "")));
        // Once lastNotificationLaunched holds the url, a second launch with the same extra starts
        // nothing and the queue stays empty.
        launch("url", url);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refreshedPushTokenIsWhatCheckInSends() throws Exception {
        await("device id", () -> !TorteTor.getAppDeviceId().isEmpty());
        // onNewToken stores the token asynchronously; check-in runs only after getPushToken
        // returns it, so the request body can carry the new value.
        Robolectric.setupService(FBMessagingService.class).onNewToken("token-refreshed");
        await("token kept", () -> "token-refreshed".equals(TorteTor.getPushToken()));
        // The check-in is a POST to /checkin; optString yields an empty string when push_token is
        // absent, so a body without it simply never matches.
        TorteTor.checkIn(true, false, null);
        await("check-in with the refreshed token", () -> server.requests.stream().anyMatch(request ->
                request.path.equals("/checkin") && "token-refreshed".equals(request.body.optString("push_token"))));
    }

    @Test
    public void aboutOpensTheAttributionsAndATouchCloses() {
        // The attributions button starts AttributionsActivity; building that activity from the
        // recorded intent shows it sets up from exactly the intent the about screen sent.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.attributionsButton).performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(AttributionsActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(AttributionsActivity.class, next).setup();

        // A single ACTION_DOWN at (1, 1), with zero down and event times, is enough to finish the
        // about screen.
        about.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(about.isFinishing());
    }
}
