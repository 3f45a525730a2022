/*
 * Shows a proximity icon in a square at the bottom of the view, with a ring around it that grows
 * and fades. The ring is slow and white when idle, and fast, red and thicker when triggered.
 * updateAnimation derives the geometry, radius and alpha from elapsed time and requests a redraw.
 * onDraw paints the ring and icon, then schedules the next updateAnimation on the main looper, so
 * drawing and updating keep each other running.
 */
package brivovo.tortetor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class ProximityView extends View {
	final Handler handler = new Handler(Looper.getMainLooper());
  final int idleColor = Color.WHITE, triggeredColor = Color.RED;
  
  Paint paint;
  Bitmap idleBitmap;
  Bitmap triggeredBitmap;
  boolean pulseOn = false;
  boolean triggered = false;
  long lastPulseTime;
  long lastToggleTime;
  int viewWidth = 0;
  int viewHeight = 0;
  final Rect sourceRect = new Rect(0, 0, 0, 0);
  final Rect destRect = new Rect(0, 0, 0, 0);
  float radius = 0f;
  float centerX = 0f;
  float centerY = 0f;
  float alpha = 0f;

  public ProximityView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initResources();
  }

  private void initResources() {
    paint = new Paint(0);
    idleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.proximity_white);
    triggeredBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.proximity_white_triggered);
  }

  public void setTriggered(boolean triggered) {
    this.triggered = triggered;
  }
  
  /**
   * Idle, the ring grows and fades over 1200 ms and restarts after 2200 ms, which leaves about a
   * second with no visible ring; triggered, it fades in 250 ms and restarts after 260 ms. For
   * example, idle at 600 ms with width 200, radius is 50 and alpha 127.5.
   */
  public void updateAnimation() {
      // Update animation values
      this.postInvalidate();
      final long currentTime = System.currentTimeMillis();
      sourceRect.set(0, 0, idleBitmap.getWidth(), idleBitmap.getHeight());
      // The icon fills a square of side viewWidth at the bottom, and the ring is centered on it.
      destRect.set(0, viewHeight - viewWidth, viewWidth, viewHeight);

      centerX = viewWidth / 2f;
      centerY = viewHeight - (viewWidth / 2f);
      if (!triggered) {
        radius = ( (currentTime - lastPulseTime) / 1200f ) * viewWidth / 2f;  // Growing radius
        alpha = 255f - ( (currentTime - lastPulseTime) / 1200f ) * 255f;  // Fading alpha
      } else {
        radius = ( (currentTime - lastPulseTime) / 250f ) * viewWidth / 2f;  // Growing radius
        alpha = 255f - ( (currentTime - lastPulseTime) / 250f ) * 255f;  // Fading alpha
      }

      // Once the fade time has passed, alpha stays at 0 and the radius is capped at the view
      // width.
      if (alpha < 0) alpha = 0;
      if (radius > viewWidth) radius = viewWidth;

      // lastPulseTime starts at 0, so the first call sees a huge elapsed time and starts a fresh
      // pulse.
      if (!triggered) {
        if ((currentTime - lastPulseTime) > 2200) {
          lastPulseTime = System.currentTimeMillis();
        }
      } else {
        if ((currentTime - lastPulseTime) > 260) {
          lastPulseTime = System.currentTimeMillis();
        }
      }
      if ((currentTime - lastToggleTime) > 300) {
        lastToggleTime = System.currentTimeMillis();
        pulseOn = !pulseOn;
      }
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      // viewWidth stays 0 until onSizeChanged, so before then nothing is drawn and no next step is
      // scheduled.
      if (viewWidth == 0) return;

      // Draw expanding circle
      if (!triggered) {
        paint.setStrokeWidth(10f);
        paint.setColor(idleColor);
      } else {
        paint.setStrokeWidth(20f); // Increase stroke width when triggered
        paint.setColor(triggeredColor);
      }
      paint.setStyle(Paint.Style.STROKE);
      paint.setAlpha((int) alpha);
      canvas.drawCircle(centerX, centerY, radius, paint);

      // Draw proximity icon fully opaque
      paint.setAlpha(255);

      if (!triggered) {
        canvas.drawBitmap(idleBitmap, sourceRect, destRect, paint);
      } else {
        canvas.drawBitmap(triggeredBitmap, sourceRect, destRect, paint);
      }
      // updateAnimation in turn requests another draw, giving roughly 30 frames per second while
      // the view keeps being drawn.
      handler.postDelayed(this::updateAnimation, 33);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      // Geometry is recomputed on every measure pass as well.
      updateAnimation();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      viewWidth = w;
      viewHeight = h;
      updateAnimation();
    }
}
