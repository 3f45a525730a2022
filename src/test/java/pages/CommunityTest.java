/*
 * Robolectric tests that start BottomNavigationActivity against an in-process ApiServer and check
 * the community screens: editing a page as its owner or as another user, error alerts, a post's
 * detail and likes, feed paging, reuse of a post card, notifications opening the profile, featured
 * pages on explore, and the launch wizard. The static helpers come first and tests call them in
 * order: signIn saves a session, page registers a page with PageRoutes, launch builds the activity
 * with at most one extra, and await polls while draining the main looper. Tests put their data
 * straight into the static maps of PageRoutes and PostRoutes, which the app then reads through the
 * server. Each page gets a fresh id from the static counter, so pages never share an id across
 * tests.
 */
package pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import brivovo.tortetor.R;
import brivovo.tortetor.ui.community.CommunityFragment;
import brivovo.tortetor.ui.community.PostView;
import brivovo.tortetor.ui.community.UserView;
import com.tortetor.community.CommunityLaunchWizard;
import com.tortetor.community.FeatureView;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.page.edit.FeaturePage;
import app.page.edit.LocationDetailFragment;
import model.PostEntry;
import server.ApiServer;
import server.PageRoutes;
import server.PostRoutes;

@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    /**
     * Started once for the class and shared by every test instance, so accounts and sessions from
     * earlier tests can still exist on it.
     */
    static final ApiServer server = ApiServer.start();
    final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Counter behind the ids that page() hands out; static so ids stay distinct across tests.
     */
    static int pages;

    /**
     * Every test starts with the wizard marked as seen, so the community tab opens directly; only
     * the wizard test sets it back to false.
     */
    @Before
    public void wizardSeen() throws InterruptedException {
        wizardShown(true);
    }

    /** The pref is written on another thread: waits until it reads back. */
    static void wizardShown(boolean shown) throws InterruptedException {
        TorteTor.setGlobalBoolean("hasShownCommunityWizard", shown);
        // Reading with the opposite default makes the check pass only once the stored value really
        // is the requested one, not while the pref is still unset.
        await(() -> TorteTor.getBooleanPref("hasShownCommunityWizard", !shown) == shown);
    }

    /**
     * Polls up to 250 times with 20 ms sleeps, about 5 seconds, running the main looper each round
     * so posted callbacks and UI updates can happen; the final assert fails the test if the
     * condition never held.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A signed-in account; an empty email is one with nothing verified. */
    static ApiServer.Account signIn(String email) {
        // Every account gets the same password and the display name "Ann", which the post and
        // profile tests later expect to see.
        ApiServer.Account account = server.createAccount(email, "Secret123");
        account.displayName = "Ann";
        // A later signIn replaces this session, which is how the unverified-email test switches to
        // a verified account mid-test.
        TorteTor.saveSession(account.id, server.newSession(account));
        return account;
    }

    static String page(String name, String owner, boolean featured) throws Exception {
        // Pre-increment, so the first call gives "place-1" and no id is ever reused.
        String id = "place-" + ++pages;
        PageRoutes.createPage(id, name, owner, featured);
        return id;
    }

    BottomNavigationActivity launch(String key, String value) {
        // Uses the launcher intent so the activity starts as if opened from the home screen; a
        // null key adds no extra and opens the default screen.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (key != null) intent.putExtra(key, value);
        return Robolectric.buildActivity(BottomNavigationActivity.class, intent).setup().get();
    }

    static Fragment shown(BottomNavigationActivity host) {
        // Runs pending main-thread work first so queued fragment transactions are committed before
        // the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static String row(BottomNavigationActivity host, int index) {
        LinearLayout fields = host.findViewById(R.id.pageFields);
        // Returns an empty string rather than failing while the field list is not inflated yet or
        // has too few rows, so await can poll on it.
        return fields == null || fields.getChildCount() <= index ? "" : ((TextView) fields.getChildAt(index)).getText().toString();
    }

    /** Opens the page's screen, then the edit screen of its first field (the title), and saves value. */
    static void editTitle(BottomNavigationActivity host, String value) throws InterruptedException {
        await(() -> row(host, 0).startsWith("Title: "));
        ((LinearLayout) host.findViewById(R.id.pageFields)).getChildAt(0).performClick();
        await(() -> host.findViewById(R.id.editValue) != null);
        ((TextView) host.findViewById(R.id.editValue)).setText(value);
        host.findViewById(R.id.editSave).performClick();
    }

    /** Waits for the alert showing the key's text, closes it and returns its title. */
    String awaitAlert(String key) throws InterruptedException {
        // Compares against the app's localized text for the key, so the test follows whatever
        // wording the app uses.
        String text = TorteTor.getLocalizedString(app, key);
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing dialog counts; an earlier dismissed dialog stays the latest one until
            // a new dialog appears.
            TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
            return message != null && text.contentEquals(message.getText());
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is read before the positive button dismisses the dialog.
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
        return title == null ? "" : title.getText().toString();
    }

    @Test
    public void ownerEditsThePageTitleAndSeesItChanged() throws Exception {
        ApiServer.Account owner = signIn("owner@example.com");
        // The signed-in account owns the page, so its edit is applied directly.
        String id = page("Old Mill", owner.id, false);
        BottomNavigationActivity host = launch("page", id);
        editTitle(host, "Haunted Mill");

        await(() -> row(host, 0).equals("Title: Haunted Mill"));
        assertTrue(shown(host) instanceof LocationDetailFragment);
        // The server copy changed, and the screen still shows the page details rather than the
        // edit screen.
        assertEquals("Haunted Mill", PageRoutes.pages.get(id).getString("name"));
    }

    @Test
    public void anotherUsersEditAndContributionAreThankedAndWaitForReview() throws Exception {
        // Owned by another account, so the visitor's edit becomes a suggestion: a thank-you alert
        // and an unchanged name.
        String id = page("Grey Abbey", "someone-else", false);
        signIn("visitor@example.com");
        BottomNavigationActivity host = launch("page", id);
        editTitle(host, "Black Abbey");
        awaitAlert("ThanksForContribution");
        assertEquals("Grey Abbey", PageRoutes.pages.get(id).getString("name"));

        // Back leads from the edit screen to the page screen, where the contribute button opens
        // the same edit screen for a new contribution.
        host.onBackPressed();
        await(() -> host.findViewById(R.id.pageContributeButton) != null);
        host.findViewById(R.id.pageContributeButton).performClick();
        await(() -> host.findViewById(R.id.editValue) != null);
        ((TextView) host.findViewById(R.id.editValue)).setText("Footsteps at night");
        host.findViewById(R.id.editSave).performClick();
        awaitAlert("ThanksForContribution");
        // The contribution text reaches the server's suggestions, not the page itself.
        assertTrue(PageRoutes.suggestions.toString().contains("Footsteps at night"));
    }

    @Test
    public void unverifiedEmailAndRefusedDeleteShowTheirMessages() throws Exception {
        // An empty email gives an account with nothing verified, so saving an edit shows the
        // verification error with the nag title.
        signIn("");
        String id = page("Stone Bridge", "someone-else", false);
        BottomNavigationActivity host = launch("page", id);
        editTitle(host, "Bridge");
        assertEquals(TorteTor.getLocalizedString(app, "VerifyEmailNagTitle"), awaitAlert("EmailVerificationError"));

        // Signed in again with a real email before going back, so the delete below fails for a
        // different reason than verification.
        signIn("ann@example.com");
        host.onBackPressed();
        await(() -> row(host, 0).startsWith("Title: "));
        host.findViewById(R.id.pageDeleteButton).performClick();
        awaitAlert("ThereWasAnError");
        // The refused delete leaves the page unmarked.
        assertFalse(PageRoutes.pages.get(id).optBoolean("deleted"));
    }

    @Test
    public void openedPostShowsItsTextAndAuthorAndCanBeLiked() throws Exception {
        ApiServer.Account author = signIn("writer@example.com");
        JSONObject post = new JSONObject().put("post_id", "p1").put("created_at", 1L).put("text", "Cold spot in the hall")
                .put("author", new JSONObject().put("id", author.id));
        PostRoutes.posts.put("p1", post);
        // Two other users already like p1, so after the author likes it the status reads "You and
        // 2 others".
        PageRoutes.likes.put("p1", new CopyOnWriteArraySet<>(List.of("a", "b")));
        BottomNavigationActivity host = launch("post", "p1");
        assertTrue(shown(host) instanceof PostDetailFragment);
        PostView postView = host.findViewById(R.id.postDetailView);
        // postView.post stays null until the post has loaded from the server.
        await(() -> postView.post != null);
        assertEquals("Cold spot in the hall", ((TextView) postView.findViewById(R.id.postText)).getText().toString());
        assertEquals("Ann", ((TextView) postView.findViewById(R.id.postAuthorLabel)).getText().toString());

        postView.findViewById(R.id.likeButton).performClick();
        // Waits until the server's like set for p1 holds the author's id.
        await(() -> PageRoutes.likes.containsKey("p1") && PageRoutes.likes.get("p1").contains(author.id));
        assertEquals("Liked", ((TextView) postView.findViewById(R.id.likeButton)).getText().toString());
        assertEquals("You and 2 others like this", ((TextView) postView.findViewById(R.id.engagementStatus)).getText().toString());
    }

    @Test
    public void feedLoadsEachPageOnceOnAFlingAndKeepsItsRowsWhileRefreshing() throws Exception {
        ApiServer.Account author = signIn("pages@example.com");
        // 25 posts with created_at 101 to 125, enough for more than two pages.
        for (int i = 1; i <= 25; i++) {
            PostRoutes.posts.put("f" + i, new JSONObject().put("post_id", "f" + i).put("created_at", 100L + i).put("text", "Note " + i)
                    .put("author", new JSONObject().put("id", author.id)));
        }
        BottomNavigationActivity host = launch(null, null);
        FeaturePage page = new FeaturePage();
        page.id = author.id;
        CommunityFragment fragment = new CommunityFragment(page);
        host.pushFragment(fragment, true, "", false);
        shown(host);
        RecyclerView feed = host.findViewById(R.id.communityFeedView);
        // Each loaded page adds 10 to the item count: 11 after the first page, 21 after the
        // second.
        await(() -> feed.getAdapter().getItemCount() == 11 && feed.getChildCount() > 1);
        feed.scrollBy(0, 100000); // one fling past the end, then a scroll while page 2 loads
        feed.scrollBy(0, -10);
        await(() -> feed.getAdapter().getItemCount() >= 21);
        // Gives any duplicate request for page 2 time to arrive; the count must still be exactly
        // 21, so the extra scroll during loading did not load that page twice.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(21, feed.getAdapter().getItemCount());

        // Refreshing reloads the first page; the feed ends with only its 11 items.
        fragment.onRefresh(); // scrolled while the first page loads again
        feed.scrollBy(0, -100000);
        await(() -> feed.getAdapter().getItemCount() == 11);
    }

    @Test
    public void reusedPostCardShowsNoMediaOfItsEarlierPost() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 4 PNG served as the photo of post ph1.
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        PostRoutes.photos.put("ph1", List.of(png.toByteArray()));
        PostView card = new PostView(launch(null, null));
        JSONObject author = new JSONObject().put("id", "nobody");
        // Binding the photo post starts its media load; the card is then bound to a text post
        // before that load finishes.
        card.setPost(new PostEntry(new JSONObject().put("post_id", "ph1").put("type", "photo").put("author", author)));
        // reused for a text post while the photo is still loading
        card.setPost(new PostEntry(new JSONObject().put("post_id", "tx1").put("type", "text").put("author", author)));
        // Waits until the photo has arrived in the media cache, so its late result has already
        // happened before the check.
        await(() -> TorteTor.getInstance().mediaCache.get("/post/ph1/photo") != null);
        shadowOf(Looper.getMainLooper()).idle();
        // The late photo must not appear on the card that now shows the text post.
        assertEquals(View.GONE, card.findViewById(R.id.mediaView).getVisibility());
    }

    @Test
    public void notificationsOpenTheProfileWithItsOwnPosts() throws Exception {
        ApiServer.Account me = signIn("me@example.com");
        // an installed app is signed: its own settings provider is then trusted (TorteTor.isSiblingProvider)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0102")};
        // Waits until the app reads the profile id back.
        TorteTor.setStringAllApps("current_profile", me.id);
        await(() -> me.id.equals(TorteTor.getCurrentProfile()));
        PostRoutes.posts.put("p2", new JSONObject().put("post_id", "p2").put("created_at", 2L).put("text", "My first visit")
                .put("author", new JSONObject().put("id", me.id)));
        // The notifications extra makes the activity open the profile screen.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("notifications", true);
        BottomNavigationActivity host = Robolectric.buildActivity(BottomNavigationActivity.class, intent).setup().get();
        assertTrue(shown(host) instanceof ProfileFragment);
        RecyclerView feed = host.findViewById(R.id.communityFeedView);
        // Two rows: a UserView header for the profile, then its one post.
        await(() -> feed.getChildCount() == 2 && feed.getChildAt(0) instanceof UserView);
        assertEquals("Ann", ((TextView) feed.getChildAt(0).findViewById(R.id.displayNameLabel)).getText().toString());
        assertEquals("My first visit", ((TextView) feed.getChildAt(1).findViewById(R.id.postText)).getText().toString());
    }

    @Test
    public void exploreListsFeaturedPagesAndOpensOne() throws Exception {
        // One featured page with a banner and one plain page, which must not appear among the
        // featured cards.
        String id = page("Castle Keep", null, true);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        PageRoutes.banners.put(id, png.toByteArray());
        page("Plain Field", null, false);

        BottomNavigationActivity host = launch(null, null);
        // With the wizard already seen, the community tab shows ExploreFragment.
        host.bottomNavigation.setSelectedItemId(R.id.tab_community);
        assertTrue(shown(host) instanceof ExploreFragment);
        LinearLayout featured = host.findViewById(R.id.featuredPages);
        await(() -> featured.getChildCount() > 0);
        FeatureView castle = null;
        for (int i = 0; i < featured.getChildCount(); i++) {
            FeatureView view = (FeatureView) featured.getChildAt(i);
            // No featured card may show the plain page's title.
            assertFalse("Plain Field".contentEquals(view.titleView.getText()));
            if ("Castle Keep".contentEquals(view.titleView.getText())) castle = view;
        }
        // castle stays null if no card matched, and this line then fails the test.
        assertEquals(View.VISIBLE, castle.getVisibility());
        // castle is reassigned in the loop, so the lambda needs this final copy.
        FeatureView loaded = castle;
        await(() -> loaded.bannerView.getVisibility() == View.VISIBLE);
        // Once the banner is visible, its loading bar is hidden.
        assertEquals(View.GONE, loaded.loadingBar.getVisibility());

        // Clicking the card opens that page's details.
        castle.cardView.performClick();
        assertTrue(shown(host) instanceof LocationDetailFragment);
        await(() -> row(host, 0).equals("Title: Castle Keep"));
    }

    @Test
    public void exploreShowsTheWizardOnceUntilItIsDone() throws InterruptedException {
        // Wizard not yet seen, so opening the community tab starts CommunityLaunchWizard as a
        // separate activity.
        wizardShown(false);
        BottomNavigationActivity host = launch(null, null);
        host.bottomNavigation.setSelectedItemId(R.id.tab_community);
        shown(host);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(CommunityLaunchWizard.class.getName(), started.getComponent().getClassName());

        // Location permissions are granted before the wizard is built; the steps below expect it
        // to run with them granted.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        CommunityLaunchWizard wizard = Robolectric.buildActivity(CommunityLaunchWizard.class, started).setup().get();
        // First click shows the CommunityNowAvailable message; the second finishes the wizard.
        wizard.findViewById(R.id.wizardSecondaryButton).performClick();
        assertEquals(TorteTor.getLocalizedString(app, "CommunityNowAvailable"),
                ((TextView) wizard.findViewById(R.id.wizardMessage)).getText().toString());
        wizard.findViewById(R.id.wizardSecondaryButton).performClick();
        assertTrue(wizard.isFinishing());
        // Default false here, so this passes only once the wizard has stored true.
        await(() -> TorteTor.getBooleanPref("hasShownCommunityWizard", false));
    }
}
