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
     * The first argument is not stored; only fragment2 is kept as fragment.
     */
    LoadFilesTask(LibraryFragment fragment, Context context, LibraryFragment fragment2, Handler handler2) {
        this.context = context;
        this.fragment = fragment2;
        this.handler = handler2;
    }

    @Override
    public void run() {
        ArrayList<VideoFile> foundFiles = TorteTor.getReadableVideos(context);
        TorteTor.log("FILES", "Number files loaded..." + foundFiles.size());
        // Replaces the list reference on the executor thread. The adapter only sees it once
        // HideProgressTask calls setFiles.
        fragment.files = foundFiles;
        handler.post(new NotifyDataSetChangedTask(this));
    }
}
