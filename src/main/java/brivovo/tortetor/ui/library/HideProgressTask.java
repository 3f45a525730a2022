/*
 * Runs on the UI thread as the last step of a library load: hands the fragment's newly loaded file
 * list to the adapter and hides the progress bar.
 */
package brivovo.tortetor.ui.library;

import android.view.View;
import android.widget.ProgressBar;

class HideProgressTask implements Runnable {
    final NotifyDataSetChangedTask notifyTask;
    final ProgressBar progressBar;

    HideProgressTask(NotifyDataSetChangedTask notifyTask, ProgressBar progressBar) {
        this.notifyTask = notifyTask;
        this.progressBar = progressBar;
    }

    @Override
    public void run() {
        LibraryFragment fragment = notifyTask.task.fragment;
        fragment.adapter.setFiles(fragment.files);
        progressBar.setVisibility(View.GONE);
    }
}
