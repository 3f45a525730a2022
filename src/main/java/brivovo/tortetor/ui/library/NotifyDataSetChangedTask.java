package brivovo.tortetor.ui.library;

import android.widget.ProgressBar;

import brivovo.tortetor.TorteTor;

class NotifyDataSetChangedTask implements Runnable {
    final LoadFilesTask task;

    NotifyDataSetChangedTask(LoadFilesTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Runs on the main looper. Nothing is done when the fragment is null or its m() is null or
        // finishing.
        if(task.fragment == null || task.fragment.m() == null)
            return;
        if(task.fragment.m().isFinishing())
            return;

        TorteTor.log("LibraryFragment", "Notifying data set changed...");
        ProgressBar progressBar = task.fragment.progressBar;
        task.fragment.m().runOnUiThread(new HideProgressTask(this, progressBar));
    }
}
