/*
 * Tests the library fragment and the playback screen on three tiny files written into the app's
 * video directory before each test. Their modification times of 1, 3 and 2 million ms make the
 * newest-first order b, c, a. openLibrary hosts a fresh LibraryFragment in a plain
 * FragmentActivity and waits until its adapter holds all three files, and row builds a row view
 * straight from the adapter, so tests click row buttons without a laid-out list. Dialogs are
 * confirmed through clickPositive, asynchronous work is waited on through waitFor and idle, and
 * GalleryProvider takes the media store's authority so a gallery save can be observed.
 */
package com.tortetor.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.BillingClient;
import com.tortetor.billing.PremiumTest;
import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.VideoItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import app.resources.ResourceIdTable;
import server.ApiServer;

/** The library tab's list and actions, and playback, on short files in the videos folder. */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {
    static {
        // Started in a static block, so the server runs before the first test builds anything.
        ApiServer.start();
    }

    /**
     * The application context typed as TorteTor, so its mediaCache is reachable from the thumbnail
     * test.
     */
    TorteTor app;
    File dir;
    FragmentActivity activity;
    LibraryFragment library;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // The app's own video directory; the library scans it, so the files written here are the
        // only ones listed.
        dir = new File(TorteTor.getVideoDirectory(app));
        video("a.mp4", 1_000_000L);
        video("b.mp4", 3_000_000L);
        video("c.mp4", 2_000_000L);
    }

    @After
    public void tearDown() {
        // ownedPurchases is static, so clearing it after each test keeps a purchase made in one
        // test from subscribing the next.
        BillingClient.ownedPurchases.clear();
    }

    File video(String name, long modified) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A fixed twelve-byte header keeps each file small and non-empty; setLastModified then
            // fixes the order the library sorts by.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        f.setLastModified(modified);
        return f;
    }

    void openLibrary() throws Exception {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        library = new LibraryFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, library).commitNow();
        // The adapter fills asynchronously; three items means the scan of the folder has finished.
        waitFor(() -> library.adapter.items.size() == 3);
    }

    View row(int position) {
        // A null convertView makes the adapter build a new row each time, so a click goes to a row
        // made for that position.
        return library.adapter.getView(position, null, library.listView);
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (Object item : library.adapter.items) names.add(((VideoItem) item).name);
        return names;
    }

    static long timerThreads() {
        // Counts threads named with the Timer- prefix, the default names of java.util.Timer
        // threads, so a timer per tick would show up.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 300 rounds of 10 ms, about three seconds, before the final assertion.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static void clickPositive() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The latest dialog may be either an AndroidX or a platform AlertDialog, so both are
        // handled; the looper is idled after the click so the button's handler work runs.
        Button button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        button.performClick();
        idle();
    }

    @Test
    public void listsNewestFirstAndDeletesTheSelectionAfterConfirming() throws Exception {
        openLibrary();
        // Newest first by modification time: b (3,000,000), c (2,000,000), a (1,000,000); the
        // title shows the name without its extension.
        assertEquals(List.of("b.mp4", "c.mp4", "a.mp4"), names());
        assertEquals("b", ((TextView) row(0).findViewById(ResourceIdTable.videoTitle)).getText().toString());

        // select all from the toolbar, then untick two rows: only c.mp4 stays selected
        library.refreshSelection();
        row(0).findViewById(ResourceIdTable.selectButton).performClick();
        row(2).findViewById(ResourceIdTable.selectButton).performClick();
        assertEquals(1, library.adapter.countSelected());

        // The file stays until the confirmation's positive button is pressed; after deletion the
        // list reloads to the two remaining files in the same order.
        library.getView().findViewById(ResourceIdTable.deleteButton).performClick();
        assertTrue(new File(dir, "c.mp4").exists());
        clickPositive();
        assertFalse(new File(dir, "c.mp4").exists());
        waitFor(() -> library.adapter.items.size() == 2);
        assertEquals(List.of("b.mp4", "a.mp4"), names());
    }

    @Test
    public void rowRenamesSharesAndSavesToTheGallery() throws Exception {
        // Created under MediaStore.AUTHORITY, so the app's gallery save resolves to this provider.
        GalleryProvider gallery = Robolectric.buildContentProvider(GalleryProvider.class).create(MediaStore.AUTHORITY).get();
        openLibrary();

        // rename; the name as it stands is kept, a taken name gets a numbered suffix
        row(0).findViewById(ResourceIdTable.renameButton).performClick();
        // Confirming without editing keeps b.mp4, so the order is unchanged.
        clickPositive();
        assertEquals(List.of("b.mp4", "c.mp4", "a.mp4"), names());
        // Renaming b and then c to "clip": the first becomes clip.mp4, and the second finds that
        // name taken and becomes clip_0.mp4, while the list keeps its order.
        for (int position : new int[]{0, 1}) {
            row(position).findViewById(ResourceIdTable.renameButton).performClick();
            EditText field = ShadowDialog.getLatestDialog().findViewById(ResourceIdTable.renameField);
            field.setText("clip");
            clickPositive();
        }
        assertEquals(List.of("clip.mp4", "clip_0.mp4", "a.mp4"), names());
        assertTrue(new File(dir, "clip.mp4").exists() && new File(dir, "clip_0.mp4").exists());
        assertFalse(new File(dir, "b.mp4").exists() || new File(dir, "c.mp4").exists());

        // Share wraps a SEND intent in a chooser, and the stream is a content URI from the app's
        // file provider.
        row(0).findViewById(ResourceIdTable.shareButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("brivovo.tortetor.fileProvider", uri.getAuthority());

        // Saving a.mp4 at position 2 inserts a row, writes through openFile off the main thread,
        // then publishes by clearing IS_PENDING; the saved copy must match the source's length.
        row(2).findViewById(ResourceIdTable.saveButton).performClick();
        waitFor(() -> gallery.saved != null && gallery.published);
        assertFalse(gallery.copiedOnMainThread);
        assertEquals("video/mp4", gallery.values.getAsString(MediaStore.Video.Media.MIME_TYPE));
        assertEquals(new File(dir, "a.mp4").length(), gallery.saved.length());
    }

    @Test
    public void aRecycledRowKeepsTheThumbnailOfItsNewVideo() throws Exception {
        openLibrary();
        // The first getView starts a background load of b's thumbnail, and the row is then reused
        // for position 1, whose bitmap is already cached. After 500 ms and an idle, the row must
        // still show the cached bitmap, so b's late result has not overwritten it.
        View row = row(0); // b's thumbnail loads in the background
        Bitmap cached = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        app.mediaCache.putBitmap(((VideoItem) library.adapter.items.get(1)).path, cached);
        library.adapter.getView(1, row, library.listView);
        Thread.sleep(500);
        idle();
        ImageView thumbnail = row.findViewById(ResourceIdTable.videoThumbnail);
        assertSame(cached, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
    }

    @Test
    public void bulkRenameNeedsASubscription() throws Exception {
        openLibrary();
        library.refreshSelection();
        // Three selected files make the rename button act on all of them.
        assertEquals(3, library.adapter.countSelected());

        // Without a subscription the confirmation leads to PurchasePopupActivity and the names
        // stay as they were.
        library.getView().findViewById(ResourceIdTable.renameButton).performClick();
        clickPositive();
        assertEquals(PurchasePopupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(List.of("b.mp4", "c.mp4", "a.mp4"), names());

        // Once subscribed, the dialog takes a base name and each file gets base_NofM, counting up
        // from the oldest: a is 1of3, c is 2of3 and b is 3of3.
        PremiumTest.subscribeThroughTheStore();
        library.getView().findViewById(ResourceIdTable.renameButton).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(ResourceIdTable.renameInput)).setText("trip");
        clickPositive();
        assertEquals(List.of("trip_3of3.mp4", "trip_2of3.mp4", "trip_1of3.mp4"), names());
        assertTrue(new File(dir, "trip_1of3.mp4").exists());
    }

    @Test
    public void playbackPlaysPausesSeeksAndBlocksScreenshots() throws Exception {
        String path = new File(dir, "b.mp4").getAbsolutePath();
        // Registers a 20,000 ms duration for the file's data source so ShadowMediaPlayer can
        // prepare it; the seek bar's maximum later matches it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(20_000, 0));
        ActivityController<PlaybackActivity> controller = Robolectric.buildActivity(PlaybackActivity.class,
                new Intent(app, PlaybackActivity.class).putExtra("path", path)).setup();
        PlaybackActivity playback = controller.get();
        // FLAG_SECURE on the window is what blocks screenshots.
        assertNotEquals(0, playback.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        assertTrue(playback.videoView.getWidth() > 0 && playback.videoView.getHeight() > 0);
        // the system creates the surface; the player then prepares and starts
        SurfaceHolder holder = playback.videoView.getHolder();
        // Robolectric's fake surface holder creates no surface on its own, so the test calls the
        // registered callbacks by hand.
        Set<SurfaceHolder.Callback> callbacks = shadowOf(playback.videoView).getFakeSurfaceHolder().getCallbacks();
        callbacks.forEach(callback -> callback.surfaceCreated(holder));
        waitFor(() -> playback.mediaPlayer.isPlaying());
        assertEquals(20_000, playback.seekBar.getMax());
        // the seek bar's timer ticks every half second: its threads must not pile up
        long timers = timerThreads();
        // About five ticks pass in 2.5 s, and at most one new timer thread may appear over that
        // time.
        Thread.sleep(2500);
        assertTrue(timerThreads() <= timers + 1);

        View playPause = playback.findViewById(ResourceIdTable.playPauseButton);
        // Play/pause toggles the player synchronously, so each state can be asserted right after
        // the click.
        playPause.performClick();
        assertFalse(playback.mediaPlayer.isPlaying());
        playPause.performClick();
        assertTrue(playback.mediaPlayer.isPlaying());

        SeekBar seekBar = playback.seekBar;
        // The bar's progress is applied when tracking stops; the player's position must then be
        // within 500 ms of 12,000.
        seekBar.setProgress(12_000);
        playback.onStartTrackingTouch(seekBar);
        playback.onStopTrackingTouch(seekBar);
        idle();
        assertEquals(12_000, playback.mediaPlayer.getCurrentPosition(), 500);

        // paused under a dialog, the surface kept: it plays again on resume
        controller.pause().resume();
        // Pausing and resuming without touching the surface must leave the player playing again.
        waitFor(() -> playback.mediaPlayer.isPlaying());
        // left and back: a new surface and player, whose progress the seek bar follows
        controller.pause();
        callbacks.forEach(callback -> callback.surfaceDestroyed(holder));
        controller.resume();
        callbacks.forEach(callback -> callback.surfaceCreated(holder));
        waitFor(() -> playback.mediaPlayer.isPlaying());
        Thread.sleep(2000); // the first ticks come and go
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Progress of at least 2,000 ms shows the seek bar follows the new player after the
        // surface returned.
        waitFor(() -> playback.seekBar.getProgress() >= 2000);

        controller.pause();
        // cancelButton takes a View and is called with null here; it finishes the activity.
        playback.cancelButton(null);
        assertTrue(playback.isFinishing());
    }

    /** Test double of the system's media store: keeps the inserted row and the bytes written to it. */
    public static class GalleryProvider extends ContentProvider {
        /**
         * Copied from the insert, so the test checks the values as they were inserted.
         */
        ContentValues values;
        File saved;
        boolean published;
        boolean copiedOnMainThread;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            this.values = new ContentValues(values);
            // The new row's URI is the given URI with "1" appended.
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                saved = File.createTempFile("gallery", ".mp4");
                // Records whether the copy opened its file on the main thread; the save test
                // requires that it did not.
                copiedOnMainThread = Looper.myLooper() == Looper.getMainLooper();
                return ParcelFileDescriptor.open(saved, ParcelFileDescriptor.parseMode(mode));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Published only when the update sets IS_PENDING to exactly 0; a missing value gives
            // null and leaves it false.
            published = Integer.valueOf(0).equals(values.getAsInteger(MediaStore.Video.Media.IS_PENDING));
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // The save never reads rows back, so query returns no cursor.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }
    }
}
