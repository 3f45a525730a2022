/*
 * Shows the saved videos in a list and runs bulk actions on the ones the user has selected.
 * onCreateView builds the list and wires the selection-bar buttons, and reloadItems then fills the
 * shared items list from disk on a worker thread and hands it to the adapter. Delete, save, share
 * and rename each walk items for entries whose selected flag is set. All four stop with a purchase
 * prompt when a non-subscriber has more than one item selected. The adapter's selectMode and
 * deleteMode flags decide what a tap does, and toggleSelectionBar keeps the bar's visibility in
 * step with selectMode.
 */
package com.tortetor.videolibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.gallery.VideoListAdapter;

import resources.AnimIds;
import app.resources.LayoutIds;
import app.resources.ResourceIdTable;

import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.VideoItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class LibraryFragment extends Fragment {
    ProgressBar progressBar;
    ListView listView;
    /**
     * Every action below reads this list, and reloadItems replaces it with a new list object
     * rather than filling it, so the adapter is handed the new object each time.
     */
    ArrayList<VideoItem> items = new ArrayList<VideoItem>();
    VideoListAdapter adapter;
    View selectionBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(LayoutIds.fragmentLibrary, container, false);
        progressBar = view.findViewById(ResourceIdTable.loadingProgress);
        listView = view.findViewById(ResourceIdTable.videoList);
        // The adapter starts with the empty list, and the real entries arrive later from
        // reloadItems; progressBar stays visible until then.
        adapter = new VideoListAdapter(getContext(), items);

        listView.setDividerHeight(0);
        listView.setAdapter(adapter);

        // The selection bar starts hidden, and toggleSelectionBar
        // shows it only while the adapter is in select mode.
        selectionBar = view.findViewById(ResourceIdTable.selectionBar);
        selectionBar.setVisibility(View.GONE);

        view.findViewById(ResourceIdTable.clearSelectionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.clearSelection();
                toggleSelectionBar();
            }
        });

        view.findViewById(ResourceIdTable.deleteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });

        view.findViewById(ResourceIdTable.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveToCameraRoll();
            }
        });

        view.findViewById(ResourceIdTable.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSelected();
            }
        });

        view.findViewById(ResourceIdTable.renameButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });

        // What a tap does depends on the adapter's mode, as handled in onItemClicked.
        listView.setOnItemClickListener((parent, v, pos, id) -> onItemClicked(parent, v, pos, id));

        // Loading runs in the background, so the view is returned before the list is filled.
        reloadItems();

        // one-time notice about the file order
        if (TorteTor.getBooleanPref("shouldShowFileOrderUpdate", false)) {
            TorteTor.showAlert(getContext(), TorteTor.getLocalizedString(requireContext(),"DateOrderFiles"));
            // The flag is cleared right after the alert, so the notice appears once unless the
            // preference is set back to true elsewhere.
            TorteTor.setGlobalBoolean("shouldShowFileOrderUpdate", false);
        }

        return view;

    }

    public void confirmDelete() {
        // Deleting a single item is allowed for everyone. With more than one selected and no
        // subscription, the premium message shows, and dismissing it opens the purchase screen
        // instead of deleting anything.
        if (!TorteTor.isSubscribed() && adapter.countSelected() > 1) {
            TorteTor.showAlertCallback(requireContext(), "BulkEditingPremiumMessage", new TorteTor.SimpleCallback() {
                @Override
                public void onDone() {
                    Intent intent = new Intent(requireContext(), PurchasePopupActivity.class);
                    intent.putExtra("isDark", true);
                    startActivity(intent);
                }
            });
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setCancelable(false)
                .setTitle(TorteTor.getLocalizedString(requireContext(),"DeleteSelectedFiles?"))
                .setMessage(TorteTor.getLocalizedString(getContext(),"ActionCannotBeUndone"))
                .setPositiveButton(TorteTor.getLocalizedString(getContext(),"yes"), (dialog, which) -> {
                    // Each selected file is removed from disk and its cached thumbnail is dropped
                    // by path, so a later file at the same path does not show the old image.
                    for (final VideoItem item : items) {
                        if (item.selected) {
                            item.file.delete();
                            TorteTor.getInstance().mediaCache.removeBitmap(item.path);
                        }
                    }
                    // The list is rebuilt from disk rather than edited in place, and
                    // toggleSelectionBar then flips select mode and updates the bar.
                    reloadItems();
                    toggleSelectionBar();
                })
                .setNegativeButton(TorteTor.getLocalizedString(getContext(),"no"), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void reloadItems() {
            Executor executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            Context context = getContext();

        // The posted block returns early when the fragment has no activity or it is finishing, so
        // a load that outlives the screen does not touch its views.
        executor.execute(() -> {
            // The list is read on the worker thread. The items field and the adapter take it on
            // the main thread.
            ArrayList<VideoItem> loaded = TorteTor.listVideos(context);
            handler.post(() -> {
                if (getActivity() == null || getActivity().isFinishing()) return;
                getActivity().runOnUiThread(() -> {
                    items = loaded;
                    adapter.setItems(items);
                    progressBar.setVisibility(View.GONE);
                });
            });
        });
    }

    public void showRenameDialog() {
        if (!TorteTor.isSubscribed() && adapter.countSelected() > 1) {
            TorteTor.showAlertCallback(requireContext(), "BulkEditingPremiumMessage", new TorteTor.SimpleCallback() {
                @Override
                public void onDone() {
                    Intent intent = new Intent(requireContext(), PurchasePopupActivity.class);
                    intent.putExtra("isDark", true);
                    startActivity(intent);
                }
            });
            return;
        }
        final Context context = requireContext();
        String title = "";

        if (context == null) return;

        // The dialog is prefilled with the last selected name minus ".mp4", and selectCount
        // decides below whether numbered names are used; with nothing selected no dialog opens.
        int selectCount = 0;
        for (final VideoItem item : items) {
            if (item.selected) {
                title = item.name.replace(".mp4", "");
                selectCount++;
            }
        }
        if (selectCount == 0) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Set an EditText view to get user input 
        final EditText input = new EditText(context);
        input.setText(title);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSelection(input.getText().length());
        input.setId(ResourceIdTable.renameInput);
        builder.setView(input);
        final int finalCount = selectCount;
        builder.setPositiveButton("OK", (dialog, whichButton) -> {
            String baseName = input.getText().toString();
            baseName = baseName.replace(".mp4","");
            // count runs down from the total, so with base "trip" and three selected the items get
            // trip_3of3.mp4, trip_2of3.mp4 and trip_1of3.mp4 in list order, while a single item
            // just gets trip.mp4.
            int count = finalCount;
            for (final VideoItem item : items) {
                if (item.selected) {
                    String newFileName = "";
                    if (finalCount > 1) {
                        newFileName = baseName + "_" + count + "of" + finalCount + ".mp4";
                    } else newFileName = baseName + ".mp4";
                    // The new path is the old one with its file name swapped, so the file stays in
                    // the same folder.
                    File newFile = new File(item.path.replace(item.name, newFileName));
                    // append a counter until the name is free
                    int bump = 0;
                    while (newFile.exists()) {
                        // The first clash turns trip.mp4 into trip_0.mp4, and each later clash
                        // swaps the previous counter for the next one, so if trip.mp4 and
                        // trip_0.mp4 both exist the name becomes trip_1.mp4.
                        if (bump == 0) {
                            newFile = new File(newFile.getAbsolutePath().replace(".mp4", "_0.mp4"));
                            newFileName = newFileName.replace(".mp4", "_0.mp4");
                        } else {
                            newFile = new File(newFile.getAbsolutePath().replace("_" + (bump - 1) + ".mp4", "_" + bump + ".mp4"));
                            newFileName = newFileName.replace("_" + (bump - 1) + ".mp4", "_" + bump + ".mp4");
                        }
                        bump++;
                    }
                    // The cached thumbnail is dropped before the rename. The item's path, name and
                    // file change only when renameTo succeeds, so a failed rename leaves the entry
                    // pointing at the old file.
                    if (item.file.exists()) {
                        TorteTor.getInstance().mediaCache.removeBitmap(item.path);
                        if (item.file.renameTo(newFile)) {
                            item.path = newFile.getAbsolutePath();
                            item.name = newFileName;
                            item.file = newFile;
                        }
                    }
                    count--;
                }
            }
            // Items were renamed in place, so the adapter is refreshed from the same list instead
            // of being reloaded from disk.
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        });

        builder.setNegativeButton("Cancel", (dialog, whichButton) -> {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            dialog.cancel();
        });

        builder.show();
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is forced up for the focused input, and both dialog buttons toggle it again
        // when they are pressed.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void saveToCameraRoll() {
        if (!TorteTor.isSubscribed() && adapter.countSelected() > 1) {
            TorteTor.showAlertCallback(requireContext(), "BulkEditingPremiumMessage", new TorteTor.SimpleCallback() {
                @Override
                public void onDone() {
                    Intent intent = new Intent(requireContext(), PurchasePopupActivity.class);
                    intent.putExtra("isDark", true);
                    startActivity(intent);
                }
            });
            return;
        }
        Context context = requireContext();
        // Saving runs on a background thread. failures counts the files whose save threw an
        // IOException.
        Executors.newSingleThreadScheduledExecutor().execute(() -> {
            int failures = 0;
            for (VideoItem item : items) {
                if (item.selected) {
                    try {
                        // Each selected path is saved on its own, so one IOException is counted
                        // and the loop goes on to the rest.
                        TorteTor.saveToGallery(context, item.path);
                    } catch (IOException e) {
                        failures++;
                    }
                }
            }
            // The "%" in the localized text is replaced by the number of failures.
            if (failures > 0 && failures != 0) {
                TorteTor.showAlert(context, TorteTor.getLocalizedString(context,"SomeFilesNotSaved").replace("%", ""+failures));
            } else if (failures > 0 && failures == 0) {
                TorteTor.showAlert(context, "ThereWasAnError");
            } else TorteTor.showAlert(context, "SavedToCameraRoll");
        });
    }

    public void shareSelected() {
        if (!TorteTor.isSubscribed() && adapter.countSelected() > 1) {
            TorteTor.showAlertCallback(requireContext(), "BulkEditingPremiumMessage", new TorteTor.SimpleCallback() {
                @Override
                public void onDone() {
                    Intent intent = new Intent(requireContext(), PurchasePopupActivity.class);
                    intent.putExtra("isDark", true);
                    startActivity(intent);
                }
            });
            return;
        }
        Context context = requireContext();
        // Paths are collected in list order and passed together, so all selected videos go out in
        // a single share.
        ArrayList<String> paths = new ArrayList<String>();

        for (final VideoItem item : items) {
            if (item.selected) paths.add(item.path);
        }
        TorteTor.shareVideos(context, paths);
    }

    /**
     * Select mode is left first if it is on, which hides the bar, and delete mode is then flipped
     * either way.
     */
    public void exitSelectionMode() {
        if (adapter.selectMode) {
            toggleSelectionBar();
        }
        adapter.toggleDeleteMode();
    }

    public void refreshSelection() {
        // Delete mode is left first. Then select mode is flipped, the bar follows it, and every
        // item is selected.
        if (adapter.deleteMode) { exitSelectionMode(); }
        toggleSelectionBar();
        adapter.selectAll();
    }

    private void onItemClicked(AdapterView<?> adapterView, View view, int pos, long id) {
        // An empty adapter has nothing to open. In delete mode a tap only leaves that mode.
        // Otherwise the tapped entry's absolute path goes to PlaybackActivity as the "path" extra
        // it reads in onCreate, and the switch uses a fade in both directions.
        if (adapter.items.size() == 0) return;
        if (adapter.deleteMode) adapter.toggleDeleteMode();
        else {
            Intent intent = new Intent(getContext(), PlaybackActivity.class);
            intent.putExtra("path", ((VideoItem) adapter.items.get(pos)).file.getAbsolutePath());
            startActivity(intent);
            requireActivity().overridePendingTransition(AnimIds.fade, AnimIds.fade);
        }
    }

    public void toggleSelectionBar() {
        // Delete mode is cleared only when select mode is off, so turning select mode on through
        // this method also ends delete mode.
        if (adapter.deleteMode && !adapter.selectMode) adapter.toggleDeleteMode();
        adapter.toggleSelectMode();
        selectionBar.setVisibility(adapter.selectMode ? View.VISIBLE : View.GONE);
    }
}
