/*
 * Loads the image named by the launching intent into memory, previews it, and on Done re-encodes
 * it to a cache file whose path is returned. onCreate decodes the image once into photo and closes
 * the screen if that fails. save reads its limits from the same intent, centre-crops when asked,
 * then loops over scale and JPEG quality until the bytes fit.
 */
package com.tortetor.media;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.tortetor.R;
import com.tortetor.utils.TorteTor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Shows a picked image (Uri string in EXTRA_STREAM) and, on Done, saves it as a JPEG that fits
 * "max_image_size" pixels on its longer side and "max_file_size" bytes, cropped to the width/height
 * ratio "fixed_resolution" when that is above 0. Returns RESULT_OK with "file_path".
 */
public class PhotoEditActivity extends AppCompatActivity {
    private Bitmap photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_edit);
        // Any failure to open or decode the image, including a missing extra, leaves photo null,
        // and the screen then closes with no result set.
        try (InputStream in = getContentResolver().openInputStream(Uri.parse(getIntent().getStringExtra(Intent.EXTRA_STREAM)))) {
            photo = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            photo = null;
        }
        if (photo == null) {
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.photo_preview)).setImageBitmap(photo);
        Button done = findViewById(R.id.photo_done_button);
        done.setText(TorteTor.getLocalizedString(this, "Done"));
        done.setOnClickListener(v -> save());
        Button cancel = findViewById(R.id.photo_cancel_button);
        cancel.setText(TorteTor.getLocalizedString(this, "Cancel"));
        cancel.setOnClickListener(v -> finish());
    }

    private void save() {
        int maxFileSize = getIntent().getIntExtra("max_file_size", 150000);
        int maxImageSize = getIntent().getIntExtra("max_image_size", 1024);
        float ratio = getIntent().getFloatExtra("fixed_resolution", 0f);
        Bitmap bitmap = photo;
        if (ratio > 0) {
            // Centre crop to the ratio: width is the smaller of the image width and height×ratio,
            // and height then follows from width. For example, 4000×3000 with ratio 1 gives width
            // 3000 and height 3000, with offsets (500, 0).
            int width = Math.min(bitmap.getWidth(), Math.round(bitmap.getHeight() * ratio));
            int height = Math.min(bitmap.getHeight(), Math.round(width / ratio));
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
        }
        // The scale only ever shrinks the image: a 3000×3000 crop with limit 1024 gives about
        // 0.341, while an image already within the limit keeps a scale of 1.
        float scale = Math.min(1f, (float) maxImageSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        while (true) {
            // Each pass rescales from the cropped bitmap, not from the previous attempt, so the
            // losses do not compound.
            Bitmap scaled = scale < 1f ? Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true) : bitmap;
            out.reset();
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
            // Quality runs 90, 70, 50, 30; after that, each failed pass multiplies the scale by
            // 0.75 instead, and neither side drops below 1 pixel.
            if (out.size() <= maxFileSize) break;
            // Lower the quality first, then the size.
            if (quality > 30) {
                quality -= 20;
            } else {
                scale *= 0.75f;
            }
        }
        // The timestamp in the name keeps separate saves apart; the file sits in the app cache
        // directory, which the system may clear.
        File file = new File(getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.writeTo(fos);
        } catch (Exception e) {
            // On a write failure an alert is shown and the screen stays open, so the user can try
            // Done again or cancel.
            TorteTor.showAlert(this, "ThereWasAnError");
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("file_path", file.getPath()));
        finish();
    }
}
