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
        // Runs on the main looper. Nothing is done when the fragment is null or its activity is null
        // or finishing.
        if(task.fragment == null || task.fragment.getActivity() == null)
            return;
        if(task.fragment.getActivity().isFinishing())
            return;

        TorteTor.log("LibraryFragment", "Notifying data set changed...");
        ProgressBar progressBar = task.fragment.progressBar;
        task.fragment.getActivity().runOnUiThread(new HideProgressTask(this, progressBar));
    }
}
