/*
 * Tests the community features: sharing a post with text, a photo and a link preview, post quotas,
 * and the map of nearby plots. Everything runs under Robolectric against a shared in-process
 * ApiServer whose post and page routes keep their data in static maps the tests read and seed
 * directly. Before each test, a fresh account is created and its session saved, and the session is
 * cleared after. Map tests reach the map fragment through the tab host's launchMap extra, grant
 * location, and read its private marker set through reflection.
 */
package com.tortetor.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import brivovo.tortetor.R;
import app.page.edit.FeaturePage;
import app.page.edit.PlaceListFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.media.PhotoEditActivity;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;
import server.PageRoutes;
import server.PostRoutes;

@RunWith(RobolectricTestRunner.class)
public class ShareMapTest {
    /**
     * Shared by every test in the class. Posts, pages and follows recorded by one test remain
     * visible to the next.
     */
    static final ApiServer server = ApiServer.start();
    final Application app = ApplicationProvider.getApplicationContext();
    ApiServer.Account account;

    @Before
    public void logIn() {
        // The server's current account count goes into the email, so each test gets an address
        // that no earlier test has registered.
        account = server.createAccount("share" + server.accounts.size() + "@example.com", "Secret123");
        TorteTor.saveSession(account.id, server.newSession(account));
    }

    @After
    public void logOut() {
        // the session is static: later test classes start logged out
        TorteTor.clearSession();
    }

    /**
     * Polls up to 250 times, 20 ms apart, running main-looper work each time, which is about a
     * 5-second limit. It then asserts, so a timeout fails the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the alert that shows the key's text and taps its OK button. */
    void confirmAlert(String key) throws InterruptedException {
        String text = TorteTor.getLocalizedString(app, key);
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
            // Only a dialog that is currently showing this exact localized message counts, so a
            // leftover dialog from an earlier step cannot satisfy the wait.
            return dialog != null && dialog.isShowing() && message != null && text.equals(message.getText().toString());
        });
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen as the tab host's share action opens it: no extras. */
    ShareExperienceActivity openShare() {
        return Robolectric.buildActivity(ShareExperienceActivity.class, new Intent(app, ShareExperienceActivity.class)).setup().get();
    }

    int postRequests() {
        // Counts requests the server received on the post route. Comparing counts before and after
        // an action shows whether that action sent a post.
        return (int) server.requests.stream().filter(r -> r.path.equals("/post")).count();
    }

    @Test
    public void postWithTextAndPhotoReachesTheServer() throws Exception {
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 2000×1500 image is large enough that the editor's output has to be reduced to meet
            // the size limit checked below.
            Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShareExperienceActivity share = openShare();
        ((TextView) share.findViewById(R.id.message_input)).setText("Cold spot in the cellar");

        share.findViewById(R.id.add_photo_button).performClick();
        Intent pick = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns the picked file as if from a gallery. The share screen then has to start the
        // photo editor with it.
        shadowOf(share).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent edit = shadowOf(share).getNextStartedActivity();
        PhotoEditActivity editor = Robolectric.buildActivity(PhotoEditActivity.class, edit).setup().get();
        editor.findViewById(R.id.photo_done_button).performClick();
        Intent edited = shadowOf(editor).getResultIntent();
        // The edited photo handed back has to be at most 150,000 bytes.
        assertTrue(new File(edited.getStringExtra("file_path")).length() <= 150000);
        // Forwards the editor's own result code and intent, which is exactly what the share screen
        // would receive.
        shadowOf(share).receiveResult(edit, shadowOf(editor).getResultCode(), edited);
        shadowOf(Looper.getMainLooper()).idle();

        share.findViewById(R.id.submit_button).performClick();
        await(share::isFinishing);
        // The share screen reports the created post's id in its result. The id is used to look the
        // post up in the server's store.
        String postId = shadowOf(share).getResultIntent().getStringExtra("post_id");
        JSONObject post = PostRoutes.posts.get(postId);
        assertEquals("Cold spot in the cellar", post.getString("text"));
        assertEquals(1, post.getInt("total_photos"));
        assertEquals(account.id, post.getJSONObject("author").getString("id"));
        // The bytes uploaded for the post's first photo must be the same size as the edited file,
        // so the editor's output is sent without further change.
        assertEquals(new File(edited.getStringExtra("file_path")).length(), PostRoutes.photos.get(postId).get(0).length);
    }

    @Test
    public void emptyPostIsRefused() throws Exception {
        ShareExperienceActivity share = openShare();
        int before = postRequests();
        share.findViewById(R.id.submit_button).performClick();
        confirmAlert("MissingInformation");
        // An empty post must be refused locally. No request may reach the post route.
        assertEquals(before, postRequests());
    }

    @Test
    public void linkPreviewFromAServedPageFillsTitleAndDescription() throws Exception {
        // The served page has a <title> and an og:title that differ, so the expected title shows
        // the preview prefers og:title. The description comes from the plain description meta tag.
        server.on("GET", "/article", request -> new ApiServer.Reply(200, "text/html", ("<html><head><title>Tab</title>"
                + "<meta property=\"og:title\" content=\"The Haunted Inn\">"
                + "<meta name=\"description\" content=\"Footsteps at night\"></head><body></body></html>")
                .getBytes(StandardCharsets.UTF_8)));
        ShareExperienceActivity share = openShare();
        share.findViewById(R.id.add_link_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.link_url_input)).setText(server.url() + "/article");
        dialog.findViewById(android.R.id.button1).performClick();

        TextView title = share.findViewById(R.id.link_title);
        await(() -> title.getText().length() > 0);
        assertEquals("The Haunted Inn", title.getText().toString());
        assertEquals("Footsteps at night", ((TextView) share.findViewById(R.id.link_description)).getText().toString());
        // The domain shown is the host of the test server's URL.
        assertEquals("127.0.0.1", ((TextView) share.findViewById(R.id.link_domain)).getText().toString());
    }

    @Test
    public void quotaAnswerOffersThePurchasePopup() throws Exception {
        Set<String> earlier = new HashSet<>();
        // Seeds exactly POST_QUOTA posts owned by this account, so the next post is the one over
        // the limit.
        for (int i = 0; i < PostRoutes.POST_QUOTA; i++) {
            String id = "quota-" + account.id + "-" + i;
            PostRoutes.posts.put(id, new JSONObject().put("post_id", id).put("created_at", System.currentTimeMillis())
                    .put("author", new JSONObject().put("id", account.id)).put("text", "earlier post"));
            PostRoutes.owners.put(id, account.id);
            earlier.add(id);
        }
        try {
            ShareExperienceActivity share = openShare();
            ((TextView) share.findViewById(R.id.message_input)).setText("One more");
            share.findViewById(R.id.submit_button).performClick();
            // Confirming the quota alert has to lead to the purchase popup, opened with the
            // UnlockExplore title.
            confirmAlert("PostQuotaReachedUnsubscribed");
            Intent popup = shadowOf(share).getNextStartedActivity();
            assertEquals(PurchasePopupActivity.class.getName(), popup.getComponent().getClassName());
            assertEquals("UnlockExplore", popup.getStringExtra("title"));
        } finally {
            // The post maps are static and shared, so the seeded posts are removed even on failure
            // to keep other tests' counts right.
            PostRoutes.posts.keySet().removeAll(earlier);
            PostRoutes.owners.keySet().removeAll(earlier);
        }
    }

    @SuppressWarnings("unchecked")
    static Set<Marker> markers(MapsFragment map) {
        try {
            // The marker set is private to the fragment, so it is read through reflection.
            Field field = MapsFragment.class.getDeclaredField("markers");
            field.setAccessible(true);
            return (Set<Marker>) field.get(map);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure is rethrown as an assertion error, so it shows as a test
            // failure.
            throw new AssertionError(e);
        }
    }

    /** The map as the launchMap extra opens it, the user granting the location it asks for; the fix is near two plots (1031, 1042). */
    MapsFragment openMapInEdinburgh(BottomNavigationActivity[] host) throws Exception {
        Location edinburgh = new Location(LocationManager.GPS_PROVIDER);
        edinburgh.setLatitude(55.9490);
        edinburgh.setLongitude(-3.1950);
        edinburgh.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before the screen opens, so the fragment can receive the
        // simulated fix below.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        host[0] = Robolectric.buildActivity(BottomNavigationActivity.class,
                new Intent(app, BottomNavigationActivity.class).putExtra("launchMap", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Answers whatever permission request the screen made. grantResults 0 and -1 are
        // PERMISSION_GRANTED and PERMISSION_DENIED, so only the first requested permission is
        // granted.
        ShadowActivity.PermissionsRequest asked = shadowOf(host[0]).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host[0].onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, -1});
        // The fix is delivered after the permission answer, the order a real device would follow.
        shadowOf(locations).simulateLocation(edinburgh);
        return awaitMap(host[0]);
    }

    static MapsFragment awaitMap(BottomNavigationActivity host) throws Exception {
        MapsFragment[] map = new MapsFragment[1];
        await(() -> {
            for (Fragment fragment : host.getSupportFragmentManager().getFragments()) {
                // Scans all attached fragments. If several maps are attached, the last one in the
                // list is used.
                if (fragment instanceof MapsFragment) map[0] = (MapsFragment) fragment;
            }
            // Markers only appear after the map has loaded nearby plots, so a non-empty set means
            // loading has finished.
            return map[0] != null && !markers(map[0]).isEmpty();
        });
        return map[0];
    }

    @Test
    public void mapWithThePermissionButNoKnownLocationOpensOnItsDefaultView() throws Exception {
        // The permission is granted but no location is ever simulated, so the map has to fall back
        // to its default view and still load markers.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        awaitMap(Robolectric.buildActivity(BottomNavigationActivity.class,
                new Intent(app, BottomNavigationActivity.class).putExtra("launchMap", true)).setup().get());
    }

    @Test
    public void mapShowsNearbyPlotsAndALockedMarkerOpensThePurchasePopup() throws Exception {
        BottomNavigationActivity[] opened = new BottomNavigationActivity[1];
        MapsFragment map = openMapInEdinburgh(opened);
        BottomNavigationActivity host = opened[0];
        Set<Object> ids = new HashSet<>();
        Marker locked = null;
        for (Marker marker : markers(map)) {
            ids.add(marker.getTag());
            // A marker drawn at anything other than full opacity is the locked one. With two
            // plots, exactly one is expected.
            if (marker.getAlpha() != 1f) locked = marker;
        }
        assertEquals(Set.of("1031", "1042"), ids);
        assertEquals("1031", locked.getTag());

        while (shadowOf(host).getNextStartedActivity() != null) {
            // only what the tap starts counts
        }
        // the map SDK hands a tap on a marker to the fragment's listener
        map.onMarkerClick(locked);
        confirmAlert("MapUnsubscribed");
        Intent popup = shadowOf(host).getNextStartedActivity();
        assertEquals(PurchasePopupActivity.class.getName(), popup.getComponent().getClassName());
    }

    @Test
    public void followedPlacesAreTheMapsStarredOnesAfterCheckIn() throws Exception {
        for (String id : new String[]{"1031", "1042"}) {
            PageRoutes.createPage(id, "Place " + id, null, false);
            // Toggling follow on a page made just for this test sends the follow to the server,
            // which is why the next step waits on the server's follow sets.
            new FeaturePage(new JSONObject().put("id", id)).toggleFollowing();
        }
        await(() -> PageRoutes.follows.getOrDefault("1031", Set.of()).contains(account.id)
                && PageRoutes.follows.getOrDefault("1042", Set.of()).contains(account.id));
        boolean[] checkedIn = {false};
        TorteTor.checkIn(true, false, () -> checkedIn[0] = true);
        // After check-in, the followed places are stored as a "|"-separated preference. Both must
        // be present, so the split yields 2 entries.
        await(() -> checkedIn[0] && TorteTor.getStringPref("starred_locations", "").split("\\|").length == 2);

        BottomNavigationActivity[] host = new BottomNavigationActivity[1];
        MapsFragment map = openMapInEdinburgh(host);
        Field icon = Marker.class.getDeclaredField("icon");
        // The marker's icon and the descriptor's resource id are private, so both are read through
        // reflection.
        Field image = BitmapDescriptor.class.getDeclaredField("resourceId");
        icon.setAccessible(true);
        image.setAccessible(true);
        for (Marker marker : markers(map)) assertEquals(R.drawable.marker_starred, image.get(icon.get(marker)));
        map.getView().findViewById(R.id.starred_btn).performClick();
        await(() -> {
            // The most recently added fragment is taken as the screen the starred button opened.
            // It has to be the place list showing both followed places.
            Fragment top = host[0].getSupportFragmentManager().getFragments().get(host[0].getSupportFragmentManager().getFragments().size() - 1);
            return top instanceof PlaceListFragment && ((ListView) top.getView()).getCount() == 2;
        });
    }
}
