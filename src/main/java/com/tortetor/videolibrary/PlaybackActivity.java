/*
 * Plays one video file, passed as the "path" extra, on a surface with a seek bar and play/pause
 * and rewind controls. surfaceCreated builds a new MediaPlayer and prepares it on a separate
 * thread. onPrepared then sizes the surface to the video's shape, starts playback and, a second
 * later, starts a self-rescheduling loop that moves the seek bar. isSeeking holds back that loop's
 * bar updates while the user drags or a seek lands, and isPaused ends the loop. onPause stops the
 * player, onResume prepares it again, and surfaceDestroyed releases it and sets the field to null.
 */
package com.tortetor.videolibrary;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.tortetor.ui.VideoViewSurfaceView;
import com.tortetor.utils.TorteTor;

import compat.DrawableLoader;

import java.util.Timer;
import java.util.TimerTask;

import app.resources.ColorRes;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIdTable;

public class PlaybackActivity extends Activity implements SurfaceHolder.Callback,
        View.OnClickListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        SeekBar.OnSeekBarChangeListener, MediaPlayer.OnSeekCompleteListener {

    VideoViewSurfaceView videoView;
    SeekBar seekBar;
    MediaPlayer mediaPlayer;
    String videoPath;
    /**
     * These flags are read on timer threads by scheduleProgressUpdate as well as on the main
     * thread.
     */
    Boolean isSeeking = false;
    Boolean isPaused = false;

    public void playButton(View view) {
        if (mediaPlayer.isPlaying()) {
            // The icon shows the action that is now available: play after pausing, pause after
            // starting.
            mediaPlayer.pause();
            runOnUiThread(() -> showPlayIcon(view));
        } else {
            mediaPlayer.start();
            runOnUiThread(() -> showPauseIcon(view));
        }
    }

    public void rewindButton(View view) {
        // Jumps back five seconds, clamped at the start: at 3200 ms the target is -1800, so
        // playback seeks to 0.
        int pos = mediaPlayer.getCurrentPosition() - 5000;
        if (pos < 0) pos = 0;
        mediaPlayer.seekTo(pos);
    }

    public void cancelButton(View view) {
        finish();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        runOnUiThread(() -> resetPlayButton());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Keeps the progress loop from overwriting the bar while the thumb is dragged;
        // onSeekComplete clears the flag after the seek lands.
        isSeeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mediaPlayer.seekTo(seekBar.getProgress());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityPlayback);

        videoPath = getIntent().getStringExtra("path");

        videoView = findViewById(ResourceIdTable.videoSurface);
        videoView.setOnClickListener(this);
        // The surface stays unclickable until onPrepared, when a player is ready.
        videoView.setClickable(false);
        videoView.getHolder().addCallback(this);

        seekBar = findViewById(ResourceIdTable.playbackSeekBar);
        seekBar.setOnSeekBarChangeListener(this);

        if (!TorteTor.isSubscribed()) {
            Window window = getWindow();
            if (window != null)
                window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE); // prevent screenshots
        }

        getWindow().setNavigationBarColor(getColor(ColorRes.navigationBarColor));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        // isPaused ends the progress loop at its next tick, and isSeeking stops bar updates until
        // then.
        isSeeking = isPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A player that onPause stopped while its surface was kept is prepared again.
        if (mediaPlayer != null && isPaused) {
            isSeeking = isPaused = false;
            mediaPlayer.prepareAsync();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {

        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();
        videoView.videoWidth = videoWidth;
        videoView.videoHeight = videoHeight;
        int viewWidth = videoView.getWidth();
        int viewHeight = videoView.getHeight();
        // Fits the surface inside the view while keeping the video's shape. A 1920x1080 video in a
        // 1080x1920 view has ratio 1.78, above 0.5625, so it becomes 1080 wide and 607 tall;
        // otherwise the height is kept and the width is scaled.
        float ratio = (float) videoWidth / videoHeight;
        float viewRatio = (float) viewWidth / viewHeight;
        ViewGroup.LayoutParams lpView = videoView.getLayoutParams();
        if (ratio > viewRatio) {
            lpView.width = viewWidth;
            lpView.height = (int) (viewWidth / ratio);
        } else {
            lpView.width = (int) (ratio * viewHeight);
            lpView.height = viewHeight;
        }
        videoView.setLayoutParams(lpView);
        // Only a player that is not already playing restarts and resets the bar. This covers both
        // the first prepare and the one after onResume, and the progress loop starts a second
        // later.
        if (!mediaPlayer.isPlaying()) {
            seekBar.setMax(mediaPlayer.getDuration());
            seekBar.setProgress(0);
            mediaPlayer.start();
            Timer seekBarTimer = new Timer();
            seekBarTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    seekBarTimer.cancel();
                    scheduleProgressUpdate();
                }
            }, 1000);
        }

        videoView.setClickable(true);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Progress updates stay off for 200 ms more after the seek lands, without blocking the
        // callback thread (the main one).
        seekBar.postDelayed(() -> isSeeking = false, 200);
    }

    void prepareMedia() {
        try {
            // Runs on the thread started by prepareInBackground. Errors are only printed, which
            // leaves the player unprepared.
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void prepareInBackground() {
        new Thread(
                () -> prepareMedia()
        ).start();
    }

    void updateSeekProgress() {
        if (mediaPlayer != null && seekBar != null)
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
    }

    void showPlayIcon(View view) {
        view.setBackground(DrawableLoader.getDrawable(this, DrawableIds.playIcon));
    }

    void showPauseIcon(View view) {
        view.setBackground(DrawableLoader.getDrawable(this, DrawableIds.pauseIcon));
    }

    void resetPlayButton() {
        showPlayIcon(findViewById(ResourceIdTable.playPauseButton));
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated( SurfaceHolder holder ) {
        // Each new surface gets a new player, bound to that surface and then prepared off the main
        // thread.
        mediaPlayer = new MediaPlayer();
        isSeeking = isPaused = false;
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setDisplay(videoView.getHolder());

        try {
            prepareInBackground();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed( SurfaceHolder holder ) {
        if (mediaPlayer != null) {
            // The player is stopped, detached and released before the field is set to null, so the
            // null checks in onPause and onResume skip the released player.
            mediaPlayer.stop();
            mediaPlayer.setDisplay(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    // reschedules itself every 500 ms until paused
    public void scheduleProgressUpdate() {
        // Bar updates are skipped while isSeeking is set, but the loop keeps ticking.
        if (!isSeeking) {
            try {
                runOnUiThread(() -> updateSeekProgress());
            } catch (Exception e) {
            }
        }
        if (!isPaused) {
            // Every tick creates a new Timer that fires once, then is cancelled to end its thread.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    scheduleProgressUpdate();
                }
            }, 500);
        }
    }
}
