/*
 * Chooses the sample thumbnail for the current filter mode of the camera preview screen it
 * extends. DEFAULT, TIKTOK and INSTA_REELS each get their own drawable, loaded through the
 * application context.
 */
package brivovo.tortetor;

import app.camera.CameraPreviewActivity;

import com.tortetor.utils.TorteTor;

import compat.DrawableLoader;

public class VideoLayoutActivityOriginal extends CameraPreviewActivity {

    @Override
    public void applyFilter() {

        switch (filterMode) {
            case DEFAULT -> thumbnailView.setImageDrawable(DrawableLoader.getDrawable(
                    TorteTor.getInstance().getApplicationContext(), R.drawable.sampleoriginal));

            case TIKTOK -> thumbnailView.setImageDrawable(DrawableLoader.getDrawable(
                    TorteTor.getInstance().getApplicationContext(), R.drawable.sampletiktok));

            case INSTA_REELS -> thumbnailView.setImageDrawable(DrawableLoader.getDrawable(
                    TorteTor.getInstance().getApplicationContext(), R.drawable.sampleinsta));

            // Any other mode leaves the thumbnail unchanged.
            default -> {
            }
        }
    }
}
