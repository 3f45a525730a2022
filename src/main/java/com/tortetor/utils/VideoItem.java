/*
 * Holds one saved video's name, file, path and modification time, with selected and deleted flags
 * that a list can flip. It also reads a thumbnail frame on its own thread and reports it back
 * through the two-step BitmapCallback.
 */
package com.tortetor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;

/**
 * One saved video as TorteTor.listVideos finds it: its file name, file and path, and the time it
 * was last changed, which orders the library newest first.
 */
public class VideoItem {
    public String name;
    public File file;
    public String path;
    /**
     * The only final field, fixed at construction; the others can be reassigned.
     */
    public final long lastModified;
    public boolean selected = false;
    public boolean deleted = false;

    public interface BitmapCallback {
        void onStart();

        void onLoaded(Bitmap bitmap);
    }

    /**
     * @param storage 1 for the external videos folder, 0 for the internal one
     */
    public VideoItem(String name, File file, String path, int storage, long lastModified) {
        this.name = name;
        this.file = file;
        this.path = path;
        this.lastModified = lastModified;
    }

    /**
     * Reads a frame of the video as its thumbnail on a worker thread; the callback runs there too,
     * with null when no frame can be read.
     */
    public void loadBitmap(Context context, BitmapCallback callback) {
        // onStart runs on the calling thread before the worker starts, so a placeholder can be
        // shown there; onLoaded arrives on the worker and must post to the UI itself.
        callback.onStart();
        // The path is copied first, so a later change to path does not change which file this load
        // reads.
        String source = path;
        new Thread(() -> {
            Bitmap bitmap = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(source);
                // With no time given, the retriever picks the frame; any failure, such as an
                // unreadable path, leaves bitmap null.
                bitmap = retriever.getFrameAtTime();
            } catch (Exception ignored) {
            } finally {
                try {
                    // Release runs even when reading failed, and an error from release is
                    // swallowed so the callback still runs.
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            callback.onLoaded(bitmap);
        }).start();
    }
}
