/*
 * Shows a list of Video entries as rows with a name, a thumbnail and share, save, rename and
 * delete buttons, and carries out those actions on the video files. setData fills the shared
 * videoList and marks loading as finished. getCount and getView then build the rows, and getView
 * calls loadBitmap, which fills each thumbnail from the cache or from a background task. Every
 * button listener finds its video again by path through getIndexForItem, changes the file and the
 * list, and calls notifyDataSetChanged so the rows are bound again. In the rename dialog, input
 * starting with "###" changes stored settings instead of renaming the file.
 */
package brivovo.tortetor.ui.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import brivovo.tortetor.GTBillingClient;
import brivovo.tortetor.TorteTor;
import brivovo.tortetor.R;
import brivovo.tortetor.SquareButton;
import brivovo.tortetor.Video;

/**
 * Items are handed out only through getView; getItem and getItemId return fixed values, so callers
 * cannot use them to look up a Video.
 */
public class LibraryListAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    /**
     * Held weakly, and fetched with get() each time it is used; every use casts it to Activity or
     * calls it directly without checking for null.
     */
    final WeakReference<Context> context;
    /**
     * This is the same list object the caller passed in, so setData and the delete listener also
     * change the caller's list.
     */
    public ArrayList<Video> videoList;
    /**
     * Read on every getView call; when true each row shows only its delete frame, and when false
     * it shows rename, share and save.
     */
    public Boolean deleteMode = false;
    /**
     * Set only by setData; getCount uses it to tell "still loading" apart from "loaded but empty".
     */
    private Boolean finishedLoading = false;

    /**
     * Both branches store the context the same way; the only difference is that a null list is
     * replaced by a new empty one, so videoList is never null afterwards.
     */
    public LibraryListAdapter(Context context, ArrayList<Video> videoList) {
        if (videoList != null) {
            this.context = new WeakReference<Context>(context);
            this.videoList = videoList;
        } else {
            this.context = new WeakReference<Context>(context);
            this.videoList = new ArrayList<Video>();
        }

        inflater = LayoutInflater.from(context);
    }

    /**
     * Flips the mode and rebinds every visible row, because getView is the only place the frame
     * visibility is set.
     */
    public void toggleDeleteMode() {
        deleteMode = !deleteMode;
        notifyDataSetChanged();
    }

    /**
     * Sets the row's thumbnail from the cache when there is one, and otherwise starts a task that
     * builds it, shows it and then caches it. The image is cleared first, so a reused row does not
     * show the previous video's picture while it waits.
     */
    public void loadBitmap(final ImageView imageView, final int index) {
        // The view is tagged with its video's path: a thumbnail that ends after the row shows
        // another video is only cached.
        final String path = videoList.get(index).path;
        imageView.setTag(path);

        // Reset the image
        ((Activity) context.get()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(null);
            }
        });

        TorteTor.print("LibraryListAdapter", "Checking cache...");

        // Looks the bitmap up by the video's path, which is the same key that write and delete use
        // elsewhere in this class.
        final Bitmap cachedObject = TorteTor.get().cache.readBitmap(videoList.get(index).path);

        if( cachedObject != null) {
            TorteTor.print("LibraryListAdapter", "Object cached!");

            // Update the image view
            ((Activity) context.get()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(cachedObject);
                }
            });
            return;
        }

        TorteTor.print("LibraryListAdapter", "Object NOT cached! Running task to generate thumb...");

        // Generate the thumbnail in the background and cache it
        Video.LoadThumbnailTask loadThumb = new Video.LoadThumbnailTask(videoList.get(index).file, new Video.LoadThumbnailCallback() {
            @Override
            public void onComplete(final Bitmap bitmap) {
                // Update the image view
                ((Activity) context.get()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TorteTor.print("LibraryListAdapter", "Thumb generated. Updating image view and saving to cache...");

                        // The tag check matters when the view has since been rebound to another
                        // path: the bitmap is still written to the cache under its own path, but
                        // it is not shown in the wrong row.
                        if (path.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);

                        TorteTor.get().cache.write(path, bitmap);
                    }
                });
            }

            @Override
            public void onError() {
                // On failure nothing is cached and the image stays empty, so the next bind of this
                // row tries again.
                TorteTor.print("LibraryListAdapter", "Error generating thumb!");
            }
        });
        loadThumb.execute();
    }

    @Override
    public int getCount() {
        if (videoList.size() == 0) {

            if (!finishedLoading) {
                return 0;
            } else {
                return 1;
            }
        } else
            return videoList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        View rowView;

        if (videoList.size() == 0) {
            // The error layout is inflated fresh each time with no parent, and none of the
            // list-item code below runs on it.
            rowView = inflater.inflate(R.layout.library_error_item, null);
        } else {

            rowView = view;

            // The error item, passed back once the list fills, is no list item.
            if (rowView == null || rowView.findViewById(R.id.FileNameLabel) == null) {
                rowView = inflater.inflate(R.layout.library_list_item, null);
                rowView.setDuplicateParentStateEnabled(true);
                rowView.setClipToOutline(false);
            }

            final TextView nameLabel = rowView.findViewById(R.id.FileNameLabel);
            final ImageView icon = rowView.findViewById(R.id.PreviewIcon);
            final SquareButton shareButton = rowView.findViewById(R.id.ShareButton);
            final SquareButton saveButton = rowView.findViewById(R.id.SaveButton);
            final SquareButton renameButton = rowView.findViewById(R.id.renameButton);
            final SquareButton deleteButton = rowView.findViewById(R.id.deleteButton);

            // Set the video title
            nameLabel.setText(videoList.get(position).name.replace(".mp4", ""));

            loadBitmap(icon, position);

            if (deleteMode) {
                rowView.findViewById(R.id.frameDelete).setVisibility(View.VISIBLE);
                rowView.findViewById(R.id.frameRename).setVisibility(View.GONE);
                rowView.findViewById(R.id.frameShare).setVisibility(View.GONE);
                rowView.findViewById(R.id.frameSave).setVisibility(View.GONE);
            } else {
                rowView.findViewById(R.id.frameDelete).setVisibility(View.GONE);
                rowView.findViewById(R.id.frameRename).setVisibility(View.VISIBLE);
                rowView.findViewById(R.id.frameShare).setVisibility(View.VISIBLE);
                rowView.findViewById(R.id.frameSave).setVisibility(View.VISIBLE);
            }

            // Captured by every listener below. Deleting rows shifts positions, so each click
            // turns this path back into a current index with getIndexForItem instead of trusting
            // the captured position.
            final String filePath = videoList.get(position).path;

            // Share, save, rename and delete are wired only for videos on external storage; the
            // else branch hides or disarms them for all other videos.
            if (videoList.get(position).storageLocation == Video.EXTERNAL_STORAGE) {
                shareButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);

                // Set data sharing button listener
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A negative index means the video has left the list since this row was
                        // bound, for example after a delete, and the click is ignored.
                        final int insideIndex = getIndexForItem(filePath);
                        if (insideIndex < 0) {
                            TorteTor.print("Library", "Can't share file - bad index");
                            return;
                        }

                        // The progress bar is a sibling of the button, so it is found through the
                        // button's parent rather than through the button itself.
                        final View cardView = (View) v.getParent();

                        final View originalButton = v.findViewById(R.id.ShareButton);
                        final View progressBar = cardView.findViewById(R.id.progressBarShare);

                        originalButton.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);

                        // The spinner is not tied to when sharing finishes; it is shown for a
                        // fixed 3500 ms and then the button comes back.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.INVISIBLE);
                                originalButton.setVisibility(View.VISIBLE);
                            }
                        }, 3500);

                        TorteTor.shareVideo(context.get(), filePath);
                    }
                });

                // Save to camera roll button listener
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TorteTor.print("ExternalWritable", TorteTor.isExternalStorageWritable() + "");

                        final int insideIndex = getIndexForItem(filePath);
                        if (insideIndex < 0) {
                            TorteTor.print("Library", "Can't save file - bad index");
                            return;
                        }

                        // A non-null result from addVideoToGallery is treated as success. A null
                        // result always shows the out-of-space message in a dialog the user must
                        // close with OK.
                        if (TorteTor.addVideoToGallery(context.get(), videoList.get(insideIndex).path) != null) {
                            // Show a confirmation message
                            Toast.makeText(context.get(), context.get().getString(R.string.SavedToCameraRoll), Toast.LENGTH_LONG).show();
                        } else {
                            // Show an error dialog
                            AlertDialog alert = new AlertDialog.Builder(context.get()).create();
                            alert.setCancelable(false);
                            alert.setMessage(TorteTor.getLocalizedString(context.get(), "OutOfSpaceError"));
                            alert.setButton(AlertDialog.BUTTON_POSITIVE, context.get().getString(R.string.OK),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alert.show();
                        }
                    }
                });

                // Rename button listener
                renameButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // As with share, a stale path makes the click do nothing.
                        final int insideIndex = getIndexForItem(filePath);

                        if (insideIndex < 0) return;

                        final File oldFileName = new File(filePath);

                        final AlertDialog.Builder builder = new AlertDialog.Builder(context.get());
                        final EditText input = new EditText(context.get());
                        // The field is filled with the current name minus ".mp4", and the cursor
                        // goes to the end so the user can keep typing.
                        input.setText(videoList.get(insideIndex).name.replace(".mp4", ""));
                        input.setInputType(InputType.TYPE_CLASS_TEXT);
                        input.setSelection(input.getText().length());
                        builder.setView(input);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The text is upper-cased only for matching the "###" codes below;
                                // a normal rename rereads the original text later, so the new name
                                // keeps its case.
                                String grabbedTxtFld = input.getText().toString().toUpperCase();

                                // The length check must be more than 3, so "###" on its own is not
                                // a code and is used as a plain new name.
                                if (grabbedTxtFld.length() > 3 && grabbedTxtFld.substring(0, 3).equals("###")) {
                                    if (grabbedTxtFld.toUpperCase().equals("###PUSHTEST")) {
                                        Toast.makeText(context.get(), "Enrolled in test pushes", Toast.LENGTH_LONG).show();

                                        // This is a special code to enroll in test pushes.
                                        FirebaseMessaging.getInstance().subscribeToTopic("test");

                                        // Each code path toggles the soft keyboard once, to undo
                                        // the forced show made when the dialog opened.
                                        InputMethodManager inputMgr = (InputMethodManager) context.get().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                                        return;
                                    } else if (grabbedTxtFld.equals("###PUSHTOKEN")) {
                                        // This is a special code to copy the fcm push token.
                                        String newPushToken = TorteTor.loadString("pushToken", "");

                                        ClipboardManager clipboard =
                                                (ClipboardManager) context.get().getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("Push Token", newPushToken);
                                        clipboard.setPrimaryClip(clip);

                                        TorteTor.print("Push", "Copied to clipboard");
                                        Toast.makeText(context.get(), "Push token copied!", Toast.LENGTH_LONG).show();

                                        InputMethodManager inputMgr = (InputMethodManager) context.get().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                                        // Short circuit execution so we don't set the new name
                                        return;

                                    } else if (grabbedTxtFld.equals("###NOLOGO")) {
                                        // This is a special code to enable the customizable logo
                                        TorteTor.putBool("hasCustomizableLogo", true);
                                        Toast.makeText(context.get(), "Logo feature enabled!", Toast.LENGTH_LONG).show();

                                        InputMethodManager inputMgr = (InputMethodManager) context.get().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                                        // Short circuit execution so we don't set the new name
                                        return;
                                    } else if (grabbedTxtFld.equals("###NOSUB")) {
                                        // This is a special code to remove the subscription
                                        GTBillingClient.terminateSubscription();
                                        Toast.makeText(context.get(), "Subscription disabled!", Toast.LENGTH_LONG).show();

                                        InputMethodManager inputMgr = (InputMethodManager) context.get().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                                        // Short circuit execution so we don't set the new name
                                        return;
                                    } else if (grabbedTxtFld.equals("###NOPURCHASES")) {
                                        // This is a special code to remove all in-app purchases
                                        GTBillingClient.removeAllInAppPurchases();
                                        Toast.makeText(context.get(), "In App purchases removed", Toast.LENGTH_LONG).show();

                                        InputMethodManager inputMgr = (InputMethodManager) context.get().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                                        // Short circuit execution so we don't set the new name
                                        return;
                                    } else if (grabbedTxtFld.contains("###REFERRER")) {
                                        // This is a special code to set a user's referral code

                                        String changeReferral = grabbedTxtFld.replace("###REFERRER", "");

                                        if (changeReferral.isEmpty()) {
                                            Toast.makeText(context.get(), "Referrer is: " + TorteTor.loadString("referrer", ""), Toast.LENGTH_LONG).show();
                                        } else {

                                            TorteTor.putString("referrer", changeReferral.toLowerCase());

                                            Toast.makeText(context.get(), "Referrer is now " + changeReferral.toLowerCase(), Toast.LENGTH_LONG).show();
                                        }

                                        // Short circuit execution so we don't set the new name
                                        return;
                                    } else if (grabbedTxtFld.contains("###ADDSUB")) {
                                        // This is a special code to add a subscription

                                        String changeSubscriptionStr = grabbedTxtFld.replace("###ADDSUB", "");

                                        if (!TextUtils.isDigitsOnly(changeSubscriptionStr)) {
                                            Toast.makeText(context.get(), "Invalid!", Toast.LENGTH_LONG).show();
                                        } else {

                                            // 86,400,000 ms fits in an int. The multiplication is
                                            // done as long, because 30 days is 2,592,000,000 ms,
                                            // which is more than an int can hold.
                                            int msInDays = 1000 * 60 * 60 * 24;
                                            int daysToAdd = Integer.parseInt(changeSubscriptionStr);

                                            long now = System.currentTimeMillis();
                                            long expirationCalc = now + ((long) msInDays * daysToAdd);

                                            // Set the subscription to active with the computed expiry
                                            TorteTor.putBool("isSubscribed", true);
                                            // The expiry is stored as a decimal string of epoch
                                            // milliseconds and not as a number.
                                            TorteTor.putString("subscriptionExpiry", expirationCalc + "");

                                            Toast.makeText(context.get(), "Expires: " + expirationCalc + " / " + now, Toast.LENGTH_LONG).show();

                                            InputMethodManager inputMgr = (InputMethodManager) context.get().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                        }

                                        // Short circuit execution so we don't set the new name
                                        return;
                                    }
                                }

                                // Make sure the index is still valid
                                final int insideIndex = getIndexForItem(filePath);
                                // The index is looked up again because the list can change while
                                // the dialog is open.
                                if (insideIndex < 0) return;

                                // If the name doesn't contain the extension, append it.
                                String inputText = input.getText().toString();

                                // Removing ".mp4" and then appending it gives exactly one
                                // extension. For example "trip" and "trip.mp4" both become
                                // "trip.mp4", and "a.mp4b" becomes "ab.mp4".
                                inputText = inputText.replace(".mp4", "");
                                inputText += ".mp4";

                                // The new path is made by replacing the old name inside the old
                                // path. For example, with path "/x/clip.mp4", name "clip.mp4" and
                                // new name "trip.mp4", the result is "/x/trip.mp4".
                                final File newFileName = new File(videoList.get(insideIndex).path.replace(videoList.get(insideIndex).name, inputText));

                                // A name that another video has is not taken, so that video stays.
                                if (oldFileName.exists() && !newFileName.exists()) {
                                    // The cache entry is keyed by the old path, so it is removed
                                    // before the path changes; afterwards nothing could find it.
                                    TorteTor.get().cache.delete(videoList.get(insideIndex).path);

                                    // The list entry is updated only if the rename on disk
                                    // succeeds; if it fails, the file and the row keep the old
                                    // name.
                                    boolean rename = oldFileName.renameTo(newFileName);
                                    if (rename) {
                                        nameLabel.setText(inputText.replace(".mp4", ""));
                                        videoList.get(insideIndex).path = newFileName.getAbsolutePath();
                                        videoList.get(insideIndex).name = inputText;
                                        // Binds the row again, so its buttons act on the new path.
                                        notifyDataSetChanged();

                                        // Recalculates bitmap.
                                        videoList.get(insideIndex).thumbnail(new Video.LoadThumbnailCallback() {
                                            @Override
                                            public void onComplete(final Bitmap bitmap) {
                                                ((Activity) context.get()).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // This works because notifyDataSetChanged has
                                                        // rebound the row with the new path as the icon's
                                                        // tag; if the row now shows another video, the
                                                        // bitmap is dropped.
                                                        if (newFileName.getAbsolutePath().equals(icon.getTag())) icon.setImageBitmap(bitmap);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError() {
                                            }
                                        });
                                    }
                                }

                                // Runs after a rename, after a failed rename and after a stale
                                // index, and toggles away the keyboard that was forced open.
                                InputMethodManager inputMgr = (InputMethodManager) context.get().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                            }
                        });

                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                InputMethodManager inputMgr = (InputMethodManager) context.get().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                                dialog.cancel();
                            }
                        });

                        builder.show();

                        // Focus and a forced keyboard come after show(), so the text field is
                        // already on screen when the keyboard opens.
                        input.requestFocus();

                        InputMethodManager inputMgr = (InputMethodManager) context.get().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                });

                // Delete button listener
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int insideIndex = getIndexForItem(filePath);
                        if (insideIndex < 0) return;

                        File oldFileName = new File(filePath);

                        // The file is deleted first. The list and cache are changed only when the
                        // delete succeeds; a failure is only logged, and the row stays.
                        boolean deleted = oldFileName.delete();

                        if (deleted) {
                            TorteTor.print("DELETE: ", "Success!");

                            // The entry is marked hidden and then removed, so any code still
                            // holding this Video object sees it as hidden.
                            videoList.get(insideIndex).isHidden = true;
                            TorteTor.get().cache.delete(videoList.get(insideIndex).path);
                            videoList.remove(insideIndex);
                            notifyDataSetChanged();
                        } else {
                            TorteTor.print("DELETE: ", "Failed!");
                        }
                    }
                });
            } else {
                shareButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                // A reused row drops the listeners it had for another video's file.
                renameButton.setOnClickListener(null);
                deleteButton.setOnClickListener(null);
            }

            // A hidden entry still takes a position, but its row collapses to nothing.
            if (videoList.get(position).isHidden) {
                rowView.setVisibility(View.GONE);
            }
        }

        return rowView;
    }

    /**
     * Scans in order and returns the first entry whose path is equal to the given one, or -1 if
     * there is none. With duplicate paths, only the first can ever be found.
     */
    public int getIndexForItem(String path) {
        for (int i = 0; i < videoList.size(); i++) {
            if (videoList.get(i).path.equals(path)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the contents inside the existing list object rather than swapping in a new list, so
     * every listener and caller that holds videoList sees the new data. It also sets
     * finishedLoading, so an empty result now shows the error row.
     */
    public void setData(ArrayList<Video> loadedList) {
        finishedLoading = true;
        videoList.clear();
        videoList.addAll(loadedList);
        notifyDataSetChanged();
    }
}
