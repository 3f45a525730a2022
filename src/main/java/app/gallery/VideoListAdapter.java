/*
 * Backs a scrolling list of saved video files, one row per VideoItem, with play, share,
 * save-to-gallery, rename and delete actions. getView binds each row from the shared items list
 * and the current deleteMode and selectMode flags. It wires click lambdas that capture the row's
 * index and path. Those handlers change files on disk, update VideoItem fields and call
 * notifyDataSetChanged so rows are bound again. Thumbnails come from the shared mediaCache, keyed
 * by path, or from VideoItem.loadBitmap, whose callbacks post back through the Activity held in
 * contextRef; saves queue on one background executor.
 */
package app.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortetor.ui.SquareButton;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.VideoItem;
import com.tortetor.videolibrary.PlaybackActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIdTable;

public class VideoListAdapter extends BaseAdapter {

    /**
     * Every use casts get() to Context or Activity, and loadThumbnail and renameItem cast it to
     * Activity, so the context given to the constructor must be an Activity that outlives the
     * adapter's use.
     */
    final WeakReference contextRef;
    private final LayoutInflater inflater;
    /**
     * Elements are all cast to VideoItem. The constructor keeps the caller's list object itself,
     * so setItems refills that same list in place.
     */
    public final ArrayList items;
    /**
     * Stays false until setItems runs. getCount uses it to choose between zero rows and one
     * placeholder row for an empty list.
     */
    private Boolean loaded = false;
    /**
     * getView checks deleteMode before selectMode, so when both are true the delete layout is
     * shown.
     */
    public Boolean deleteMode = false;
    public Boolean selectMode = false;
    /** The one background thread that copies saved videos to the gallery, tap after tap. */
    private static final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();

    /**
     * A null list is replaced by a new empty one, so items is never null afterwards.
     */
    public VideoListAdapter(Context context, ArrayList items) {
        if(items != null){
            contextRef = new WeakReference(context);
            this.items = items;
        }
        else{
            contextRef = new WeakReference(context);
            this.items = new ArrayList();
        }
        inflater = LayoutInflater.from(context);
    }

    private static void showBitmap(ImageView view, Bitmap bitmap){
        view.setImageBitmap(bitmap);
    }

    /**
     * Hides the keyboard that showRenameDialog forced open before the dialog closes.
     */
    private void cancelRename(DialogInterface dialog, int which) {
        ((InputMethodManager) ((Context) contextRef.get()).getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        dialog.cancel();
    }

    /**
     * OK passes the path rather than the index, so renameItem looks the item up again when the
     * button is pressed and does nothing if the path has left the list.
     */
    private void showRenameDialog(int position, String path, TextView titleView, ImageView thumbnailView, View v) {
        if(position < 0)return;
        File file = new File(path);
        AlertDialog.Builder alert = new AlertDialog.Builder((Context) contextRef.get());
        EditText input = new EditText((Context) contextRef.get());
        // replace strips every ".mp4" in the name, not only the last one: "a.mp4b.mp4" is shown as
        // "ab".
        input.setText(((VideoItem)items.get(position)).name.replace(".mp4", ""));
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        input.setSelection(input.getText().length());
        input.setId(ResourceIdTable.renameField);
        alert.setView(input);
        alert.setPositiveButton("OK", (dialog, which) -> renameItem(path, input, file, titleView, thumbnailView, dialog, which));
        alert.setNegativeButton("Cancel", (dialog, which) -> cancelRename(dialog, which));
        alert.show();
        // The field is focused first so the forced keyboard opens onto it.
        input.requestFocus();
        ((InputMethodManager) ((Context) contextRef.get()).getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * The file is removed first. Only if File.delete returns true is the item flagged, its cached
     * thumbnail dropped and the row removed; on failure the list is left as it was.
     */
    private void deleteItem(int position, String path, View v) {
        if(position < 0)return;
        File file = new File(path);
        boolean deleted = file.delete();
        if (deleted) {
            ((VideoItem) items.get(position)).deleted = true;
            TorteTor.getInstance().mediaCache.removeBitmap(((VideoItem) items.get(position)).path);
            items.remove(position);
            notifyDataSetChanged();
        }
    }
    /**
     * Handles taps on the title and date. In delete mode a tap leaves delete mode instead of
     * playing. Otherwise PlaybackActivity starts with the file's absolute path in the "path"
     * extra.
     */
    private void openItem(int position, View v){
        if (deleteMode) {
            toggleDeleteMode();
        }
        else {
            Intent intent = new Intent((Context) contextRef.get(), PlaybackActivity.class);
            intent.putExtra("path", ((VideoItem) items.get(position)).file.getAbsolutePath());
            ((Context)contextRef.get()).startActivity(intent);
        }
    }
    /**
     * The index is found from the path at tap time, and a path no longer in the list is ignored.
     */
    private void shareItem(String path, View v){
        int position = indexOfPath(path);
        if(position < 0)return;
        TorteTor.shareVideo((Context)contextRef.get(), path);
    }
    private void toggleItemSelected(int position,View v){
        ((VideoItem)items.get(position)).selected = !((VideoItem)items.get(position)).selected;
        notifyDataSetChanged();
    }
    /**
     * Handles thumbnail taps. In select mode a tap flips the item's selection; otherwise it plays
     * the video. Unlike openItem, it does not check deleteMode.
     */
    private void onItemTap(int position, View v){
        if (!selectMode) {
            Intent intent = new Intent((Context) contextRef.get(), PlaybackActivity.class);
            intent.putExtra("path", ((VideoItem)items.get(position)).file.getAbsolutePath());
            ((Context) contextRef.get()).startActivity(intent);
        } else {
            ((VideoItem) items.get(position)).selected = !((VideoItem) items.get(position)).selected;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Runs on the save thread. An IOException whose text contains ENOSPC, the no-space error code,
     * shows OutOfSpaceError with no report. Any other IOException, an IllegalStateException or any
     * other Exception shows SaveFailed and sends an error report.
     */
    private void saveToCameraRoll(Context context, int position) {
        try {
            TorteTor.saveToGallery(context, ((VideoItem) items.get(position)).path);
            TorteTor.showAlert(context, "SavedToCameraRoll");
        } catch (IOException ioException) {
            if (ioException.toString().contains("ENOSPC")) {
                TorteTor.showAlert(context, "OutOfSpaceError");
            } else {
                TorteTor.showAlert(context, "SaveFailed");
                TorteTor.sendErrorReport(context, ioException, "Error saving Seer image");
            }
        } catch (IllegalStateException illegalStateException) {
            TorteTor.showAlert(context, "SaveFailed");
            TorteTor.sendErrorReport(context, illegalStateException, "Error saving Seer image");
        } catch (Exception exception) {
            TorteTor.showAlert(context, "SaveFailed");
            TorteTor.sendErrorReport(context, exception, "Error saving Seer image");
        }
    }

    /**
     * Takes the context from the tapped view rather than contextRef, and skips the save when that
     * context is null.
     */
    private void saveOffMainThread(View v, int position){
        Context context = v.getContext();
        if(context != null){
            saveToCameraRoll(context, position);
        }
    }

    private void startSaveInBackground(int position, View v) {
        if(position < 0)return;
        // The copy runs on the save thread; saveToCameraRoll's alerts post themselves to the UI
        // thread.
        saveExecutor.execute(() -> saveOffMainThread(v, position));
    }

    /**
     * The typed text has any ".mp4" removed and one appended, so "clip" and "clip.mp4" both become
     * "clip.mp4".
     */
    private void renameItem(String path, EditText input, File file, TextView titleView, ImageView thumbnailView, DialogInterface dialog, int which) {
        int position = indexOfPath(path);
        if(position < 0)return;
        String newName = input.getText().toString().replace(".mp4", "") + ".mp4";
        // The new path replaces every occurrence of the old name inside the full path, directory
        // parts included.
        File newFile = new File(((VideoItem) items.get(position)).path.replace(((VideoItem) items.get(position)).name, newName));
        // Append or bump a numeric suffix until the target name is free or is the file itself
        int innerSuffix = 0;
        // equals(file) ends the loop when the target is the file being renamed, so keeping the
        // same name adds no suffix.
        while (newFile.exists() && !newFile.equals(file)) {
            // Worked case: if "clip.mp4" exists, the first pass makes "clip_0.mp4". If that exists
            // too, the next pass swaps "_0.mp4" for "_1.mp4", and so on until a free name is
            // found.
            if (innerSuffix == 0) {
                newFile = new File(newFile.getAbsolutePath().replace(".mp4", "_" + innerSuffix + ".mp4"));
                newName = newName.replace(".mp4", "_" + innerSuffix + ".mp4");
            }
            else {
                newFile = new File(newFile.getAbsolutePath().replace("_" + (innerSuffix - 1) + ".mp4", "_" + innerSuffix + ".mp4"));
                newName = newName.replace("_" + (innerSuffix - 1) + ".mp4", "_" + innerSuffix + ".mp4");
            }
            innerSuffix++;
        }
        if (file.exists()) {
            // The cached thumbnail for the old path is dropped before renameTo. If the rename then
            // fails, the item keeps its old path, name and file and only that cache entry is gone.
            TorteTor.getInstance().mediaCache.removeBitmap(((VideoItem) items.get(position)).path);
            if (file.renameTo(newFile)) {
                titleView.setText(newName.replace(".mp4", ""));
                ((VideoItem) items.get(position)).path = newFile.getAbsolutePath();
                ((VideoItem) items.get(position)).name = newName;
                ((VideoItem) items.get(position)).file = newFile;
                ((VideoItem) items.get(position)).loadBitmap((Context) contextRef.get(), new VideoItem.BitmapCallback() {

                    // Shows the freshly loaded frame, drops any cache entry under the new path,
                    // then rebinds all rows.
                    private void updateThumbnail(ImageView view, Bitmap bm, int position){
                        view.setImageBitmap(bm);
                        TorteTor.getInstance().mediaCache.removeBitmap(((VideoItem) VideoListAdapter.this.items.get(position)).path);
                        VideoListAdapter.this.notifyDataSetChanged();
                    }

                    @Override
                    public void onStart() {
                    }

                    // Views are touched only after hopping to the UI thread with the Activity's
                    // runOnUiThread.
                    @Override
                    public void onLoaded(Bitmap bm) {
                        ((Activity) VideoListAdapter.this.contextRef.get()).runOnUiThread(() -> updateThumbnail(thumbnailView, bm, position));
                    }
                });
            }
        }
        ((InputMethodManager) ((Context) contextRef.get()).getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }

    private static void clearImage(ImageView view){
        view.setImageBitmap(null);
    }
    /**
     * The view is cleared first so a recycled row does not show the previous row's thumbnail while
     * this one loads. The view is tagged with the item's path, so a load for a row it showed
     * before is not drawn on it.
     */
    public void loadThumbnail(ImageView view, int position){
        ((Activity) contextRef.get()).runOnUiThread(() -> clearImage(view));
        // Positions past the list end, such as a stale row, are left cleared with no load started.
        if (position >= this.items.size()) {
            return;
        }
        String path = ((VideoItem) this.items.get(position)).path;
        view.setTag(path);
        // A cache hit is drawn at once; a miss starts an asynchronous load whose result is cached
        // under the same path.
        Bitmap bitmap = TorteTor.getInstance().mediaCache.getBitmap(((VideoItem) this.items.get(position)).path);
        if (bitmap != null) {
            ((Activity) contextRef.get()).runOnUiThread(() -> showBitmap(view, bitmap));
        }
        else {
            ((VideoItem) this.items.get(position)).loadBitmap((Context) contextRef.get(), new VideoItem.BitmapCallback() {

                private void updateThumbnail(ImageView view, Bitmap bm, int position){
                    // The bitmap is cached even when the row now shows another path. If putBitmap
                    // throws, the exception is ignored and the image already set stays.
                    if (path.equals(view.getTag())) view.setImageBitmap(bm);
                    try {
                        TorteTor.getInstance().mediaCache.putBitmap(path, bm);
                    }  catch (Exception exception) {
                    }
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onLoaded(Bitmap bm) {
                    ((Activity) VideoListAdapter.this.contextRef.get()).runOnUiThread(() -> updateThumbnail(view, bm, position));
                }
            });
        }
    }
    /**
     * Counts items whose selected flag is set, reading the flags directly with no row binding
     * involved.
     */
    public int countSelected(){
        int counter = 0;
        for(VideoItem item : (ArrayList<VideoItem>)items){
            if(item.selected)counter++;
        }
        return counter;
    }
    public void selectAll(){
        for(VideoItem item : (ArrayList<VideoItem>)items){
            item.selected = true;
        }
        notifyDataSetChanged();
    }

    /**
     * Marks the adapter loaded, so an empty result shows the placeholder row.
     */
    public void setItems(ArrayList items) {
        loaded = true;
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void toggleDeleteMode() {
        deleteMode = !deleteMode;
        notifyDataSetChanged();
    }

    public void toggleSelectMode() {
        selectMode = !selectMode;
        notifyDataSetChanged();
    }

    public void clearSelection() {
        for(VideoItem item : (ArrayList<VideoItem>)items){
            item.selected = false;
        }
        notifyDataSetChanged();
    }

    public int getCount() {
        // Once loaded, an empty list still shows a single placeholder row
        if (this.items.size() == 0) {
            if (!loaded)
                return 0;
            else
                return 1;
        } else {
            return this.items.size();
        }
    }

    /**
     * Every position yields null and id 0. Rows are reached by index into items instead of through
     * these methods.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * With an empty list, a fresh placeholder layout is inflated on every call and convertView is
     * not reused.
     */
    public View getView(int listPosition, View convertView, ViewGroup parent) {

        View itemView;
        if (this.items.size() == 0) {

            return inflater.inflate(LayoutIds.videoListEmpty, null);

        } else {
            // Recycled rows keep the state set for their previous item, so every property below is
            // set again on each bind.
            if (convertView == null) {
                itemView = inflater.inflate(LayoutIds.videoListItem, null);
                itemView.setDuplicateParentStateEnabled(true);
                itemView.setClipToOutline(false);
            } else {
                itemView = convertView;
            }

            TextView titleView = itemView.findViewById(ResourceIdTable.videoTitle);
            TextView dateView = itemView.findViewById(ResourceIdTable.videoDate);
            ImageView thumbnailView = itemView.findViewById(ResourceIdTable.videoThumbnail);
            SquareButton share = itemView.findViewById(ResourceIdTable.shareButton);
            SquareButton save = itemView.findViewById(ResourceIdTable.saveButton);
            SquareButton rename = itemView.findViewById(ResourceIdTable.renameButton);
            SquareButton delete = itemView.findViewById(ResourceIdTable.deleteButton);
            ImageButton checkmark = itemView.findViewById(ResourceIdTable.selectButton);

            titleView.setText(((VideoItem) items.get(listPosition)).name.replace(".mp4", ""));
            // The format gives a short day name, a two-digit day, a short month name, a four-digit
            // year and 12-hour time with an AM/PM marker, in the default locale.
            dateView.setText(new SimpleDateFormat("E, dd MMM yyyy, hh:mm aa").format(new Date(((VideoItem) items.get(listPosition)).lastModified)));
            loadThumbnail(thumbnailView, listPosition);

            // Resets the dimming that an unselected row in select mode may have left on a recycled
            // view.
            titleView.setAlpha(1f);
            dateView.setAlpha(1f);
            thumbnailView.setAlpha(1f);

            // Delete mode shows only the delete button. Select mode shows only the checkbox.
            // Normal mode shows rename and both action groups and hides delete and the checkbox.
            if (this.deleteMode) {
                itemView.findViewById(ResourceIdTable.deleteButton).setVisibility(View.VISIBLE);
                itemView.findViewById(ResourceIdTable.renameButton).setVisibility(View.GONE);
                itemView.findViewById(ResourceIdTable.primaryActionGroup).setVisibility(View.GONE);
                itemView.findViewById(ResourceIdTable.secondaryActionGroup).setVisibility(View.GONE);
                itemView.findViewById(ResourceIdTable.selectButton).setVisibility(View.GONE);
            } else {
                if (selectMode) {
                    itemView.findViewById(ResourceIdTable.deleteButton).setVisibility(View.GONE);
                    itemView.findViewById(ResourceIdTable.renameButton).setVisibility(View.GONE);
                    itemView.findViewById(ResourceIdTable.primaryActionGroup).setVisibility(View.GONE);
                    itemView.findViewById(ResourceIdTable.secondaryActionGroup).setVisibility(View.GONE);
                    itemView.findViewById(ResourceIdTable.selectButton).setVisibility(View.VISIBLE);
                    if (((VideoItem) items.get(listPosition)).selected) {
                        ((ImageButton) itemView.findViewById(ResourceIdTable.selectButton)).setImageDrawable(((Context) contextRef.get()).getDrawable(DrawableIds.checkboxChecked));
                    }
                    else {
                        ((ImageButton) itemView.findViewById(ResourceIdTable.selectButton)).setImageDrawable(((Context) contextRef.get()).getDrawable(DrawableIds.checkboxUnchecked));
                        // Unselected rows fade to 30% opacity, so selected ones stand out.
                        titleView.setAlpha(0.3f);
                        dateView.setAlpha(0.3f);
                        thumbnailView.setAlpha(0.3f);
                    }
                } else {
                    itemView.findViewById(ResourceIdTable.deleteButton).setVisibility(View.GONE);
                    itemView.findViewById(ResourceIdTable.renameButton).setVisibility(View.VISIBLE);
                    itemView.findViewById(ResourceIdTable.primaryActionGroup).setVisibility(View.VISIBLE);
                    itemView.findViewById(ResourceIdTable.secondaryActionGroup).setVisibility(View.VISIBLE);
                    itemView.findViewById(ResourceIdTable.selectButton).setVisibility(View.GONE);
                }
            }
            String path = ((VideoItem) items.get(listPosition)).path;
            share.setOnClickListener((v) -> shareItem(path, v));
            // Handlers below capture this index at bind time, and each list change calls
            // notifyDataSetChanged so rows bind again with fresh indices. If two items share a
            // path, the first one's index is used.
            int position = indexOfPath(path);
            checkmark.setOnClickListener((v) -> toggleItemSelected(position,v));
            View.OnClickListener openVideo = (v) -> openItem(listPosition, v);
            titleView.setClickable(true);
            titleView.setOnClickListener(openVideo);
            dateView.setClickable(true);
            dateView.setOnClickListener(openVideo);
            thumbnailView.setClickable(true);
            thumbnailView.setOnClickListener((v) -> onItemTap(position, v));
            save.setOnClickListener((v) -> startSaveInBackground(position, v));
            rename.setOnClickListener((v) -> showRenameDialog(position, path, titleView, thumbnailView, v));
            delete.setOnClickListener((v) -> deleteItem(position, path, v));

            // A row bound to an item flagged deleted is hidden.
            if(((VideoItem) items.get(listPosition)).deleted){
                itemView.setVisibility(View.GONE);
            }

            return itemView;
        }
    }

    /**
     * A linear scan returns the first index whose path matches, or -1 if none does. shareItem and
     * renameItem treat -1 as a path that has left the list and do nothing.
     */
    public int indexOfPath(String path){
        for(int i=0;i<items.size();i++){
            if(((VideoItem)items.get(i)).path.equals(path))return i;
        }
        return -1;
    }
}
