package brivovo.tortetor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Draws one column per entry in levels, each a stack of levels[i] white blocks with black borders,
 * rising from the bottom edge.
 */
public class SoundWaveView extends View {

  public int width, height;
  final Paint paint = new Paint();
  boolean randomMode = false;
  final Rect bounds = new Rect();
  int[] levels = new int[20];
  int strokeWidth = 2;
  int barSpacing = 10;      // Spacing between bars
  float barWidth = 40;// Bar width
  float blockHeight = barWidth / 2;
  float totalWidth = (barWidth + barSpacing) * 1 - barSpacing;
  int barCount = 1;


   public SoundWaveView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

  //
  // Draws all bars by their levels, unless the first level is zero.
  //
  public void drawBars(Canvas canvas, Paint paint, int bottomY, Rect bounds) {
    
    if (levels[0] == 0)
      return;
    
    for (int barNumber = 0; barNumber < barCount; barNumber++) {

      // Calculate left and right x positions.
      int left = barSpacing + ((int) barWidth + barSpacing) * barNumber;
      int right = left + (int) barWidth;
     
      // Draw one block per level, stacked upwards from the bottom
      for (int level = 0; level < levels[barNumber]; level++) {
        // Blocks are blockHeight tall with barSpacing gaps. With 40/20/10, block 0 spans bottomY-30
        // to bottomY-10.
        int top = bottomY - ((int) blockHeight + barSpacing) * (level + 1);
        int bottom = top + (int) blockHeight;
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.WHITE);
        bounds.set(left, top, right, bottom);
        canvas.drawRect(bounds, paint);
        bounds.set(left, top , right, bottom);
        drawBar(bounds, Color.WHITE, Color.BLACK, strokeWidth, canvas, paint);
        
      }
    }
  }

  public void drawBar(Rect bounds, int fillColor, int borderColor, int strokeWidth, Canvas canvas, Paint paint) {
      // Fill the rectangle
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawRect(bounds, paint);

        // Draw the border
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(borderColor);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawRect(bounds, paint);
  }

  public void enableRandomMode() {
    randomMode = true; 
  }
  
  //
  // Sets the bar levels by copying them from the input array, unless random mode is on
  //
  public void setLevels(int[] input) {
    if (randomMode) {
      recalculateBars();
      return;
    }
    // A different length replaces the array with a copy. Otherwise values are copied in place, so
    // the caller's array is never kept. A null input throws.
    if (input.length != levels.length)
      levels = input.clone();
    else
      System.arraycopy(input, 0, levels, 0, input.length);
    recalculateBars();
  }
  
  //
  // Recalculates bar width, spacing, block height and stroke width so the bars fill the view width
  //
  public void recalculateBars() {
    if (randomMode) {
      // Random levels run from 1 to 9, so the first-level-zero skip never applies.
      for (int i = 0; i < levels.length; i++)
        levels[i] = (new Random().nextInt(9)) + 1;
    }
    // Sizes are reset before fitting, so the result depends only on width and bar count, not on
    // the previous fit.
    barSpacing = 10;      // Spacing between bars
    barWidth = 40;// Bar width
    blockHeight = barWidth / 2;
    barCount = levels.length;
    totalWidth = (barWidth + barSpacing) * barCount - barSpacing;
    
    if (totalWidth > width) {    
      while(totalWidth > width) {
          barWidth-=1;
          blockHeight=barWidth / 2;
          barSpacing = (int) barWidth / 15;
          if (barSpacing < 1)
            barSpacing = 1;
          totalWidth = (barWidth + barSpacing) * barCount - barSpacing;
      }
    }

    // The growing loop stops at the first width at or above the target, so bars may overrun
    // slightly. For width 1000 with 20 bars: barWidth 48, spacing 3, total 1017.
    if (totalWidth < width) {
      while (totalWidth < width) {
        barWidth+=1;
        blockHeight=barWidth / 2;
        barSpacing = (int) barWidth / 15;
        if (barSpacing < 1)
            barSpacing = 1;
          totalWidth = (barWidth + barSpacing) * barCount - barSpacing;
      }
    }

    // Stroke width scales with the block height
    strokeWidth = (int)(blockHeight / 6);
    if (strokeWidth < 1)
      strokeWidth = 1;
    this.postInvalidate();
  }

  

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    paint.reset();
    // height is the bottom edge, so the stacks stand on the view's bottom.
    drawBars(canvas, paint, height, bounds);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Bars are not refitted here. A new width takes effect on the next setLevels or
    // recalculateBars.
    width = w;
    height = h;
  }
}
