/*
 * Draws a magnet-sensor gauge. It has a framed background, a magnet bitmap on the left, and one of
 * two things in the middle: a gradient bar whose filled width follows the reading, or, while
 * calibrating, centered localized text. onSizeChanged stores the size, and updateLayout turns that
 * size, together with reading, minReading, targetReading and readingRange, into every rectangle
 * that onDraw uses, so updateLayout must run after a size or reading change. startAlert opens a
 * timed window in which updateLayout toggles blinkVisible, and onDraw shows the alert shadow on
 * the right.
 */
package brivovo.tortetor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.tortetor.utils.TorteTor;

public class MagnetView extends View {
  // Colors
  final int colorBlack = Color.BLACK;
  final int colorWhite = Color.WHITE;

  // Layout and size variables
  int padding = 20;
  int halfPadding = 10;
  int layoutHeight = 0;
  int layoutWidth = 0;
  int viewHeight = 0;
  int viewWidth = 0;
  /**
   * Initializers run in declaration order with padding at 20 and sizes at 0, so innerWidth starts
   * at -40 and the values derived from it are placeholders until updateLayout replaces them.
   */
  int innerWidth = 0 - padding * 2;
  int magnetRight = padding + innerWidth;
  int magnetBottom = innerWidth + padding;
  int gradientLeft = 0;
  int gradientTop = padding + halfPadding;
  int gradientBottom = magnetBottom - halfPadding;
  int gradientHeight = gradientBottom - gradientTop;
  int scaleRight = 0 - (padding + halfPadding);
  int shadowLeft;
  int shadowRight;
  int shadowBottom;

  // Rectangles for drawing
  Rect outerRect;
  Rect ringRect;
  Rect magnetSrc;
  Rect magnetDst;
  Rect indicatorRect;
  Rect gradientSrc;
  Rect gradientDst;
  Rect shadowSrc;
  Rect shadowDst;

  // Text
  final String calibratingText;

  // Display and animation values
  float gradientFill = 0f;
  /**
   * Starts at -30 from the placeholder values; updateLayout recomputes it as the pixel width the
   * gradient can span.
   */
  float gradientRange = scaleRight - gradientLeft;
  float gradientEnd = 0f;
  float glowStroke = 1f;
  float ringStroke = 3f;
  float minFill = 0f;
  float borderWidth = 0f;
  float progress = 0f;
  
  // Sensor readings
  int minReading = Config.MAGNET_MIN_DEFAULT;
  int maxReading = Config.MAGNET_MAX_DEFAULT;
  int targetReading = 0;
  int reading = 0;
  /**
   * Reading units that map onto the full gradientRange; with 30, a reading 15 above minReading
   * fills half the bar.
   */
  int readingRange = 30;
  
  // State flags
  boolean blinkVisible = true;
  public boolean calibrating = true;
  boolean alertActive = false;
  
  // Animation timers
  long lastBlinkTime;
  long alertStart;
  
  // Bitmaps and resources
  int magnetWidth;
  int magnetHeight;
  int indicatorX;
  Bitmap magnetBitmap;
  Bitmap magnetLightBitmap;
  Bitmap shadowBitmap;
  Bitmap gradientBitmap;
  Paint paint;
  final Typeface typeface;
  final Rect textBounds = new Rect();

  public MagnetView(Context context, AttributeSet attrs) {
    super(context, attrs);
    typeface = Typeface.create("Arial", Typeface.NORMAL);
    paint = new Paint(0);
    initResources();
    calibratingText = TorteTor.getLocalizedString(context, "Calibrating");
  }

  private void initResources() {
    magnetBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mag_on_actual);
    magnetLightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.magnet_white_light);
    shadowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.alert_shadow);
    gradientBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gradient_graphic);
  }

  /**
   * Opens a 3000 ms window in which updateLayout flips blinkVisible every 200 ms. Because
   * lastBlinkTime starts equal to alertStart, the first flip comes 200 ms in. The blink
   * advances only when updateLayout is called.
   */
  public void startAlert() {
    alertActive = true;
    blinkVisible = true;
    alertStart = System.currentTimeMillis();
    lastBlinkTime = alertStart;
  }

  public void setCalibrating(boolean calibrating) {
    this.calibrating = calibrating;
    invalidate();
  }

  /**
   * Recomputes all geometry from viewWidth and viewHeight. For a 400 by 100 view, padding is 20,
   * halfPadding 10 and innerWidth 60. The magnet therefore spans 20..80, gradientLeft is 100,
   * scaleRight 370 and gradientRange 270. The method also advances the alert blink, so repeated
   * calls drive the blinking.
   */
  public void updateLayout() {
    layoutHeight = viewHeight;
    layoutWidth = viewWidth;
    padding = (int)(layoutHeight * 0.2f);
    halfPadding = (int)(padding / 2f);
    // Strokes scale with height but never fall below one pixel; at height 100 the ring is 5, the
    // glow about 3.33 and the border about 11.67.
    ringStroke = layoutHeight / 20f;
    glowStroke = layoutHeight / 30f;
    ringStroke = Math.max(ringStroke, 1f);
    glowStroke = Math.max(glowStroke, 1f);
    borderWidth = ringStroke + glowStroke * 2f;
    innerWidth = layoutHeight - padding * 2;
    magnetRight = padding + innerWidth;
    magnetBottom = padding + innerWidth;
    gradientLeft = magnetRight + padding;
    scaleRight = layoutWidth - (padding + halfPadding);
    gradientHeight = layoutHeight / 2;
    gradientTop = layoutHeight / 2 - gradientHeight / 2 - 2;
    gradientBottom = gradientTop + gradientHeight;
    gradientRange = scaleRight - gradientLeft;
    magnetHeight = innerWidth;
    magnetWidth = innerWidth;
    shadowRight = layoutWidth - padding;
    shadowBottom = padding + innerWidth;
    shadowLeft = shadowRight - innerWidth;
    
    // Rectangles are created on first use and then reset in place. Both frame rectangles are inset
    // by half the border at top left and by the whole border at bottom right, which gives 5,5 to
    // 389,89 for a 400 by 100 view.
    if (outerRect == null) {
      outerRect = new Rect((int)(borderWidth / 2.0f), (int)(borderWidth / 2.0f), 
                          layoutWidth - (int)borderWidth, layoutHeight - (int)borderWidth);
    } else {
      outerRect.set((int)(borderWidth / 2.0f), (int)(borderWidth / 2.0f), 
                    layoutWidth - (int)borderWidth, layoutHeight - (int)borderWidth);
    }
    if (ringRect == null) {
      ringRect = new Rect((int)(borderWidth / 2.0f), (int)(borderWidth / 2.0f), 
                         layoutWidth - (int)borderWidth, layoutHeight - (int)borderWidth);
    } else {
      ringRect.set((int)(borderWidth / 2.0f), (int)(borderWidth / 2.0f), 
                   layoutWidth - (int)borderWidth, layoutHeight - (int)borderWidth);
    }
    if (magnetSrc == null) {
      magnetSrc = new Rect(0, 0, magnetBitmap.getWidth(), magnetBitmap.getHeight());
    } else {
      magnetSrc.set(0, 0, magnetBitmap.getWidth(), magnetBitmap.getHeight());
    }
    if (magnetDst == null) {
      magnetDst = new Rect(padding, padding, magnetRight, magnetBottom);
    } else {
      magnetDst.set(padding, padding - 2, magnetRight, magnetBottom);
    }
    if (shadowSrc == null) {
      shadowSrc = new Rect(0, 0, shadowBitmap.getWidth(), shadowBitmap.getHeight());
    } else {
      shadowSrc.set(0, 0, shadowBitmap.getWidth(), shadowBitmap.getHeight());
    }
    if (shadowDst == null) {
      shadowDst = new Rect(shadowLeft, padding, shadowRight, shadowBottom);
    } else {
      shadowDst.set(shadowLeft, padding, shadowRight, shadowBottom);
    }
    
    // Readings below minReading count as zero progress.
    progress = reading - minReading;
    if (progress < 0f) {
      progress = 0f;
    }
    // Fill is the reading's share of readingRange in pixels, kept between a tenth of gradientRange
    // and all of it. Progress 15 of 30 over 270 gives 135, and progress 0 still shows 27.
    gradientFill = progress / readingRange * gradientRange;
    minFill = 0.1f * gradientRange;
    if (gradientFill < minFill) {
      gradientFill = minFill;
    }
    if (gradientFill > gradientRange) {
      gradientFill = gradientRange;
    }
    progress = reading - minReading;
    if (progress < 0f) {
      progress = 0f;
    }
    gradientEnd = gradientLeft + gradientFill;
    // The source width takes the same fraction of the bitmap as the fill takes of gradientRange,
    // so the bitmap is cropped rather than squeezed: fill 135 of 270 draws its left half over
    // 100..235.
    if (gradientSrc == null) {
      gradientSrc = new Rect(0, 0, (int)((double) gradientFill / gradientRange * gradientBitmap.getWidth()), gradientBitmap.getHeight());
    } else {
      gradientSrc.set(0, 0, (int)((double) gradientFill / gradientRange * gradientBitmap.getWidth()), gradientBitmap.getHeight());
    }
    if (gradientDst == null) {
      gradientDst = new Rect(gradientLeft, gradientTop, (int)(gradientEnd), gradientBottom);
    } else {
      gradientDst.set(gradientLeft, gradientTop, (int)(gradientEnd), gradientBottom);
    }
    // Maps targetReading onto the fill's scale, placing values below minReading at gradientLeft; a
    // target 10 above minReading over range 30 gives 100 + 90 = 190.
    indicatorX = (int)(gradientLeft + ((targetReading - minReading < 0 ? 0 : targetReading - minReading) / (double)readingRange) * gradientRange);
    if (indicatorRect == null) {
      indicatorRect = new Rect(indicatorX, padding, indicatorX + innerWidth, padding + innerWidth);
    } else {
      indicatorRect.set(indicatorX, padding, indicatorX + innerWidth, padding + innerWidth);
    }
    // Toggles at most once per call, and only after ALERT_ANIMATION_REFRESH_RATE ms since the last
    // toggle, so the visible rate also depends on how often this runs.
    if (alertActive) {
      if (System.currentTimeMillis() - lastBlinkTime > Config.ALERT_ANIMATION_REFRESH_RATE) {
        blinkVisible = !blinkVisible;
        lastBlinkTime = System.currentTimeMillis();
      }
    }
    
    // The alert ends once MAGNET_ALERT_DURATION ms have passed since startAlert, and this is
    // checked only here.
    if (System.currentTimeMillis() - alertStart > Config.MAGNET_ALERT_DURATION) {
      alertActive = false;
    }
    postInvalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Nothing is drawn until onSizeChanged sets a nonzero width, since every rectangle depends on
    // it.
    if (magnetBitmap == null || magnetLightBitmap == null || shadowBitmap == null || viewWidth == 0) {
      return;
    }
    
    // Early bounds checking
    if (this.reading > this.maxReading) {
      this.reading = this.maxReading;
    } else if (this.reading < this.minReading) {
      this.reading = this.minReading;
    }
    
    // Draw background ring
    paint.setColor(colorBlack);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(ringStroke + glowStroke * 2f);
    canvas.drawRect(outerRect, paint);
    
    paint.setColor(colorWhite);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(ringStroke);
    canvas.drawRect(ringRect, paint);
    
    paint.setAlpha(255);
    canvas.drawBitmap(magnetBitmap, magnetSrc, magnetDst, paint);
    
    if (!calibrating) {
      canvas.drawBitmap(gradientBitmap, gradientSrc, gradientDst, paint);
    } else {
      // Calibrating state
      paint.setAlpha(255);
      paint.setColor(colorWhite);
      paint.setStrokeWidth(0f);
      paint.setStyle(Paint.Style.FILL);
      paint.setTypeface(typeface);
      // Text is a third of the height, centered from its measured bounds.
      paint.setTextSize(layoutHeight / 3f);

      // Measure the text bounds
      paint.getTextBounds(calibratingText, 0, calibratingText.length(), textBounds);
      int textHeight = textBounds.height();
      int textWidth = textBounds.width();
      // Center the text horizontally and vertically
      float x = (layoutWidth / 2f) - (textWidth / 2f);
      float y = (layoutHeight / 2f) + (textHeight / 3f); // /3 to visually center around the baseline
      canvas.drawText(calibratingText, x, y, paint);
    }
    
    // While calibrating, the shadow is drawn on every frame; during an alert it appears only in
    // blinkVisible phases.
    if (alertActive || calibrating) {
      if (blinkVisible || calibrating) {
        // draw alert shadow
        paint.setAlpha(255);
         canvas.drawBitmap(shadowBitmap, shadowSrc, shadowDst, paint);
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Layout is recomputed on each measure pass, using the last size stored by onSizeChanged.
    updateLayout();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // updateLayout reads these fields rather than the view's own dimensions, so they must be
    // stored first.
    viewWidth = w;
    viewHeight = h;
    updateLayout();
  }
}
