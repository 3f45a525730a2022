/*
 * Worker-thread step of a library load: reads the readable videos, stores the list on the fragment
 * and posts a NotifyDataSetChangedTask to the handler. That task carries the rest of the load to
 * the main looper.
 */
package brivovo.tortetor.ui.library;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import brivovo.tortetor.TorteTor;
import brivovo.tortetor.VideoFile;

class LoadFilesTask implements Runnable {
    final Context context;
    final LibraryFragment fragment;
    final Handler handler;

    /**
     * The first argument is not stored; only the second fragment is kept.
     */
    LoadFilesTask(LibraryFragment outer, Context context, LibraryFragment fragment, Handler handler) {
        this.context = context;
        this.fragment = fragment;
        this.handler = handler;
    }

    @Override
    public void run() {
        ArrayList<VideoFile> foundFiles = TorteTor.getReadableVideos(context);
        TorteTor.log("FILES", "Number files loaded..." + foundFiles.size());
        // The new list is only stored here; the adapter gets it later on the UI thread through
        // HideProgressTask.
        fragment.files = foundFiles;
        handler.post(new NotifyDataSetChangedTask(this));
    }
}
