package brivovo.tortetor;

import app.camera.CameraPreviewActivity;

import com.tortetor.utils.TorteTor;

import res.DrawableHelper;

public class VideoLayoutActivityOriginal extends CameraPreviewActivity {

    @Override
    public void applyFilter() {

        // Shows a sample thumbnail for each filter. Other modes leave the current thumbnail as it
        // is.
        switch (filterMode) {
            case DEFAULT -> thumbnailView.setImageDrawable(DrawableHelper.loadDrawable(
                    TorteTor.getInstance().getApplicationContext(), R.drawable.sampleoriginal));

            case TIKTOK -> thumbnailView.setImageDrawable(DrawableHelper.loadDrawable(
                    TorteTor.getInstance().getApplicationContext(), R.drawable.sampletiktok));

            case INSTA_REELS -> thumbnailView.setImageDrawable(DrawableHelper.loadDrawable(
                    TorteTor.getInstance().getApplicationContext(), R.drawable.sampleinsta));

            default -> {
            }
        }
    }
}
