/*
 * Lists the device's readable video files and opens the tapped one in PlaybackActivity. loadFiles
 * runs LoadFilesTask on a worker thread, which stores the result in files and posts
 * NotifyDataSetChangedTask to the main looper. That task checks that the activity is still alive
 * and runs HideProgressTask, which gives files to the adapter and hides the progress bar. Each
 * onCreateView starts a new load.
 */
package brivovo.tortetor.ui.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import brivovo.tortetor.TorteTor;
import brivovo.tortetor.PlaybackActivity;
import brivovo.tortetor.R;
import brivovo.tortetor.VideoFile;

public class LibraryFragment extends Fragment {

    ListView listView;
    LibraryAdapter adapter;
    ProgressBar progressBar;

    /**
     * Replaced, not filled, by LoadFilesTask from its worker thread; the adapter sees the new list
     * only once HideProgressTask passes it on.
     */
    ArrayList<VideoFile> files = new ArrayList<VideoFile>();

    /**
     * Reads the videos off the main thread on a new single-thread executor, shut down once the task
     * is handed to it so its thread ends with the task; the handler brings the result back on the
     * main looper.
     */
    public void loadFiles()
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        Context context = getContext();

        // The fragment is passed twice; LoadFilesTask keeps only the third argument.
        executor.execute(new LoadFilesTask(this, context, this, handler));
        executor.shutdown();
    }

    public void onDeleteButtonClick(View view)
    {
        adapter.toggleDeleteMode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LibraryViewModel libraryViewModel = ViewModelProviders.of(this).get(LibraryViewModel.class);
        View root = inflater.inflate(R.layout.library_fragment, container, false);

        progressBar = root.findViewById(R.id.LibraryProgressBar);
        TorteTor.log("LibraryFragment", "Add or create adapter...");
        listView = root.findViewById(R.id.VideoListView);
        // The adapter starts with whatever list files holds now, which is empty on the first view.
        adapter = new LibraryAdapter(getContext(), files);

        //Set the List Views divider height to zero for listview style
        listView.setDividerHeight(0);

        listView.setAdapter(adapter);

        TorteTor.log("LibraryFragment", "Initiate swipe menu creator...");
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TorteTor.log("LibraryFragment", "Selection made...");
                TorteTor.log("tortetor", "CLICK position: " + position);

                // A tap with no files does nothing.
                if(adapter.files.size() == 0)
                {
                    TorteTor.log("LibraryFragment", "Failed, list is 0...");
                    return;
                }

                // In delete mode a tap only leaves delete mode and opens nothing.
                if(adapter.deleteMode)
                {
                    TorteTor.log("LibraryFragment", "Failed, in delete mode");
                    adapter.toggleDeleteMode();
                    return;
                }

                Intent intent = new Intent(getContext(), PlaybackActivity.class);
                TorteTor.log("LibraryFragment", "Launching activity...");
                // PlaybackActivity receives the absolute file path under the extra key path.
                intent.putExtra("path", adapter.files.get(position).file.getAbsolutePath());
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.hold, R.anim.hold);
                TorteTor.log("LibraryFragment", "activity launch complete...");
            }
        });

        loadFiles();

        // The alert shows once: the preference is cleared right after, so later views skip it.
        if(TorteTor.getBoolPref("shouldShowFileOrderUpdate", false))
        {
            TorteTor.showAlert(getContext(), TorteTor.getLocalizedString(getContext(), "DateOrderFiles"));
            TorteTor.setBoolPref("shouldShowFileOrderUpdate", false);
        }

        return root;
    }
}
