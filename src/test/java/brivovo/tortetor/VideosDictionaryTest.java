/*
 * Exercises the dictionary screen under Robolectric: each test seeds the custom-word file or the
 * log file, builds BottomNavigationDictionaryActivity, then drives rows, menu items and dialogs
 * and checks both the list on screen and the file contents. The static block starts ApiServer
 * before any test runs, and tearDown empties BillingClient.ownedPurchases so a subscription
 * granted in one test does not carry into the next. Files must be written before the activity is
 * built, because the tests check the list right after setup. The helpers list, row, dialogMessage
 * and clickPositive always act on the newest activity and the most recently shown dialog.
 */
package brivovo.tortetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tortetor.billing.PremiumTest;
import com.tortetor.utils.TorteTor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import server.ApiServer;

/** Custom dictionary words and the dictionary log, in their host activity. */
@RunWith(RobolectricTestRunner.class)
public class VideosDictionaryTest {
    static {
        // Runs once when the class loads, so the server is already up when the first test builds
        // an activity.
        ApiServer.start();
    }

    /**
     * The Robolectric application context, cast to TorteTor; it is used to locate the custom-word
     * and log files.
     */
    TorteTor app = ApplicationProvider.getApplicationContext();
    /**
     * Replaced by each call to open, so the helpers below act on the most recently built activity.
     */
    BottomNavigationDictionaryActivity activity;

    @After
    public void tearDown() {
        // Owned purchases live in a static list shared by all tests; clearing it here keeps a test
        // that subscribed from making later tests look subscribed.
        BillingClient.ownedPurchases.clear();
    }

    /**
     * Subscribes and writes the file before building the activity, since the list is asserted
     * right after setup. customWords holds one word per line with a trailing newline; an empty
     * string leaves the file empty.
     */
    void open(String customWords, boolean subscribe) throws Exception {
        if (subscribe) PremiumTest.subscribeThroughTheStore();
        // writeString replaces whatever an earlier test or an earlier open left in the file.
        Files.writeString(TorteTor.getCustomLogFile(app).toPath(), customWords);
        activity = Robolectric.buildActivity(BottomNavigationDictionaryActivity.class).setup().get();
    }

    ListAdapter list() {
        // Both tabs show their data in the LogView list, so this adapter holds custom words or log
        // entries depending on the selected tab.
        return ((android.widget.ListView) activity.findViewById(R.id.LogView)).getAdapter();
    }

    View row(int position) {
        // Asks the adapter for a fresh row view instead of reading a laid-out child, so the row
        // reflects the adapter's state at the moment of the call.
        return list().getView(position, null, activity.findViewById(R.id.LogView));
    }

    String customFile() throws Exception {
        return Files.readString(TorteTor.getCustomLogFile(app).toPath());
    }

    static String dialogMessage() {
        // Throws a NullPointerException if no dialog has been shown or the latest one has no
        // message view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void clickPositive() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails first if the latest dialog was already dismissed, so the click is never sent to a
        // stale dialog.
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that work posted by the click has run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void subscriberAddsDeletesAndClearsWords() throws Exception {
        open("Alpha\nBeta\n", true);
        // Two words give three rows: the extra last row carries the add button, which row(2) uses
        // below.
        assertEquals(3, list().getCount());

        row(2).findViewById(R.id.AddWordButton).performClick();
        // The add dialog's text field is found by walking the decor view, because its id is not
        // known here.
        EditText field = findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        field.setText("alpha");
        clickPositive();
        // The new word is appended as its own line; it is stored even though it matches Alpha
        // apart from case.
        assertEquals("Alpha\nBeta\nalpha\n", customFile());
        assertEquals("3. alpha", ((TextView) row(2).findViewById(R.id.customWordItemLabel)).getText().toString());
        // The new row is marked duplicate while Beta is not, so the duplicate check ignores case.
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.duplicate).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.duplicate).getVisibility());

        // Edit mode reveals a delete button on each row; deleting row 0 removes Alpha from the
        // file at once, with no confirmation.
        shadowOf(activity).clickMenuItem(BottomNavigationDictionaryActivity.ACTION_EDIT);
        View delete = row(0).findViewById(R.id.customWordDeleteButton);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        assertEquals("Beta\nalpha\n", customFile());

        // Clear asks first: the file is unchanged until the positive button is pressed, after
        // which it is empty and only the add row remains.
        shadowOf(activity).clickMenuItem(BottomNavigationDictionaryActivity.ACTION_CLEAR);
        assertEquals("Beta\nalpha\n", customFile());
        clickPositive();
        assertEquals("", customFile());
        assertEquals(1, list().getCount());
    }

    @Test
    public void addingNeedsASubscriptionAndStopsAtFifty() throws Exception {
        // Without a subscription, the add button shows an error message instead of the input
        // dialog, and the file is left as it was.
        open("Alpha\n", false);
        assertEquals(1, list().getCount());
        row(0).findViewById(R.id.AddWordButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TorteTor.getLocalizedString(app, "CustomDictionaryLogError"), dialogMessage());
        assertEquals("Alpha\n", customFile());

        StringBuilder fifty = new StringBuilder();
        // Builds fifty lines, word0 to word49. The list then has 50 rows, not 51, so once the
        // limit is reached no add row is shown.
        for (int i = 0; i < 50; i++) fifty.append("word").append(i).append('\n');
        open(fifty.toString(), true);
        assertEquals(50, list().getCount());
        // Called directly because there is no add row at the limit; the dialog then reports too
        // many words.
        activity.showAddWordDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TorteTor.getLocalizedString(app, "TooManyCustomWordsDescription"), dialogMessage());
    }

    @Test
    public void logShowsFifteenEntriesUnlessSubscribedAndClears() throws Exception {
        StringBuilder log = new StringBuilder();
        // Twenty log lines, each a word, its translation, a date and a time separated by bars; the
        // time's last digit is i mod 10.
        for (int i = 0; i < 20; i++) log.append("word").append(i).append("|mot").append(i).append("|2026-12-15|01:0").append(i % 10).append('\n');
        File file = TorteTor.getLogFile(app);
        Files.writeString(file.toPath(), log.toString());

        open("", false);
        ((BottomNavigationView) activity.findViewById(R.id.dictionaryNavigation)).setSelectedItemId(BottomNavigationDictionaryActivity.TAB_LOG);
        // Unsubscribed, only the first 15 of the 20 entries show; a row reads as its 1-based
        // number, the word, and the translation in parentheses.
        assertEquals(15, list().getCount());
        assertEquals("1. word0 (mot0)", ((TextView) row(0).findViewById(R.id.logWordLabel)).getText().toString());

        open("", true);
        ((BottomNavigationView) activity.findViewById(R.id.dictionaryNavigation)).setSelectedItemId(BottomNavigationDictionaryActivity.TAB_LOG);
        // Subscribed, all 20 entries show, and clearing the log after confirmation empties both
        // the list and the file.
        assertEquals(20, list().getCount());
        shadowOf(activity).clickMenuItem(BottomNavigationDictionaryActivity.ACTION_CLEAR);
        clickPositive();
        assertEquals(0, list().getCount());
        assertEquals("", Files.readString(file.toPath()));
    }

    @Test
    public void withoutWordFilesBothListsStillShowAndEdit() throws Exception {
        // the files can't be made: each name is a link into a folder that doesn't exist
        for (String name : new String[]{"custom.txt", "log.txt"}) {
            // Each name becomes a symbolic link into a missing folder, so neither file can be
            // opened or created.
            Files.createSymbolicLink(new File(app.getFilesDir(), name).toPath(), Paths.get("/nonexistent", name));
        }
        activity = Robolectric.buildActivity(BottomNavigationDictionaryActivity.class).setup().get();
        // With neither file readable, the custom tab still shows the single add row and the log
        // tab shows none; turning on edit mode in either tab must not throw.
        assertEquals(1, list().getCount());
        shadowOf(activity).clickMenuItem(BottomNavigationDictionaryActivity.ACTION_EDIT);
        ((BottomNavigationView) activity.findViewById(R.id.dictionaryNavigation)).setSelectedItemId(BottomNavigationDictionaryActivity.TAB_LOG);
        assertEquals(0, list().getCount());
        shadowOf(activity).clickMenuItem(BottomNavigationDictionaryActivity.ACTION_EDIT);
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null if the tree has
     * none.
     */
    static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
