/*
 * Lets the user pick an image, previews it, and prepares a small JPEG of it for upload as the
 * current profile's avatar. selectPhoto opens the system picker. onActivityResult shows the picked
 * image and caches the decoded bitmap. It then scales the image so its longer side is 200 px and
 * writes JPEGs at falling quality until the file is no larger than 50000 bytes. The avatarFile
 * field carries the result to doneAction, which posts the file only if one was set and then always
 * moves to the account-created screen.
 */
package com.tortetor.authentication;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.tortetor.utils.TorteTor;
import com.tortetor.utils.RgbColor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

import app.resources.ColorRes;
import app.resources.ResourceIdTable;
import app.resources.LayoutIds;

import app.network.ApiClient;

public class AvatarSelectionActivity extends Activity {
    /**
     * Null until onActivityResult reaches the point of writing the JPEG; doneAction uses it to
     * decide whether to upload.
     */
    File avatarFile = null;

    public void doneAction(View v)
    {
        // Without a picked photo nothing is uploaded, but the flow still continues to the success
        // screen below.
        if(avatarFile != null)
        {
            // The post call takes an array of local file paths to attach; here it holds the single
            // prepared JPEG.
            String[] paths = new String[1];
            paths[0] = avatarFile.getAbsolutePath();

            JSONObject params = new JSONObject();
            // the upload result is not handled
            TorteTor.sendPost("/page/"+TorteTor.getCurrentProfile()+"/avatar", params, paths, this, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(int responseCode, JSONObject response) {
                }

                @Override
                public void onError(String error, int responseCode, JSONObject response) {
                }
            });
        }

        Intent intent = new Intent(AvatarSelectionActivity.this, CreateAccountSuccessfulActivity.class);
        // With FLAG_ACTIVITY_NEW_TASK, TASK_ON_HOME places the new task above the home screen, so
        // leaving the success screen returns home rather than to this flow; finish() also drops
        // this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();

    }


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled; a cancelled pick leaves the preview and avatarFile as they
        // were.
        if (resultCode == RESULT_OK) {
            Uri uri = data.getData();

            ((ImageView) findViewById(ResourceIdTable.avatarImage)).setImageURI(uri);
            ((ImageView) findViewById(ResourceIdTable.avatarImage)).setScaleType(ImageView.ScaleType.CENTER_CROP);
            ((ImageView) findViewById(ResourceIdTable.avatarImage)).setAdjustViewBounds(false);
            ((ImageView) findViewById(ResourceIdTable.avatarImage)).clearColorFilter();
            ((ImageView) findViewById(ResourceIdTable.avatarImage)).setColorFilter(null);
            ((ImageView) findViewById(ResourceIdTable.avatarImage)).setImageTintList(null);

            // The preview above shows the full-size image from the URI, cropped to fill the view,
            // with any tint or colour filter from the placeholder cleared.
            Bitmap srcImage = null;

            try (InputStream in = getContentResolver().openInputStream(uri)) {
                srcImage = BitmapFactory.decodeStream(in);
                // The cache gets the unscaled bitmap under the same path that doneAction posts to.
                TorteTor.getInstance().mediaCache.put("/page/"+TorteTor.getCurrentProfile()+"/avatar", srcImage);
            }
            catch (Exception e) {
                // On a read failure, no new file is written, so avatarFile keeps whatever an
                // earlier pick produced.
                return;
            }

            Bitmap scaledImage;

            // The longer side becomes 200 px and the aspect ratio is kept.
            if (srcImage.getWidth() >= srcImage.getHeight()) {

                // Landscape or square case, e.g. 1000x600 gives 200 by (int)(200*0.6)=120; the
                // final false turns off filtering while scaling.
                scaledImage = Bitmap.createScaledBitmap(
                        srcImage,
                        200,
                        (int) ((200 * ((float)srcImage.getHeight() / (float)srcImage.getWidth()))),
                        false
                );
            } else {

                // Portrait case, e.g. 600x1000 gives (int)(200*0.6)=120 by 200.
                scaledImage = Bitmap.createScaledBitmap(
                        srcImage,
                        (int) ((200 * ((float)srcImage.getWidth() / (float)srcImage.getHeight()))),
                        200,
                        false
                );
            }

            // Each pick writes to the same name in app-private storage, replacing the previous
            // file.
            avatarFile = new File(getFilesDir(), "upload.jpg");

            try (FileOutputStream outputStream = new FileOutputStream(avatarFile))
            {
                scaledImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            }
            catch (Exception e)
            {
                return;
            }

            // The first pass at quality 100 sets the starting size; the loop below only runs if
            // that exceeds 50000 bytes.
            long filesize = avatarFile.length();
            float quality = 100;

            // lower the JPEG quality until the file is small enough
            while(filesize > 50000) {
                // Same path each time; opening the FileOutputStream truncates the file, so each
                // pass replaces the last attempt.
                avatarFile = new File(getFilesDir(), "upload.jpg");

                try {
                    // Quality shrinks by 10% per pass and is truncated when passed to compress:
                    // 100, 90, 81, 72.9 (sent as 72), 65.6 (65), and so on.
                    quality *= 0.9F;

                    try (FileOutputStream outputStream = new FileOutputStream(avatarFile)) {
                        scaledImage.compress(Bitmap.CompressFormat.JPEG, (int) quality, outputStream);
                    }
                    filesize = avatarFile.length();

                }
                catch (Exception e)
                {
                    // A write error ends the shrinking; avatarFile then holds whatever the last
                    // pass left on disk.
                    break;
                }
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getWindow() != null) {
            getWindow().setNavigationBarColor(getColor(ColorRes.navigationBarColor));
        }
        setContentView(LayoutIds.avatarSelection);

         // Until a photo is picked, the avatar view shows a background colour derived from the
         // profile name by RgbColor.fromString.
         findViewById(ResourceIdTable.avatarImage).setBackgroundColor(RgbColor.fromString(
                 TorteTor.getCurrentProfileName()
         ));
    }

    public void selectPhoto(View v)
    {
        // The picker result comes back through onActivityResult with request code 1.
        Intent pickPhoto = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(pickPhoto , 1);
    }

}
