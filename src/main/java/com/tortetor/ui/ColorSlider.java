/*
 * Maps the seek bar's progress to a colour by blending along a fixed list of colour stops, from
 * white through a hue cycle. The stops list is filled once at construction, and getCurrentColor
 * reads it on every call. The thumb is tinted with that colour when the stops are set up and
 * whenever updateThumbTint is called.
 */
package com.tortetor.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.tortetor.utils.RgbColor;

import java.util.ArrayList;

public class ColorSlider extends AppCompatSeekBar
{

    /**
     * Colour stops spaced evenly over the progress range; with the seven stops set up below there
     * are six segments, each 1/6 wide.
     */
    final ArrayList<RgbColor> stops = new ArrayList<>();

    public ColorSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupStops();

    }

    /**
     * Finds the segment whose [min, max) range holds progress/max and blends its two end stops.
     * For example, a fraction of 0.25 falls in segment 1 (about 0.167 to 0.333), so lerp is 0.5,
     * halfway from the red stop to the yellow one. A fraction of 1 or more, or 0 or less, returns
     * an end stop directly, so the last stop is reached even though each segment's max is
     * exclusive.
     */
    public int getCurrentColor()
    {
        float fraction = (((float)getProgress() / getMax()));
        float max, min;

        if(fraction >= 1.0)
        {
            return stops.get(stops.size()-1).toArgb();
        }
        if(fraction <= 0)
        {
            return stops.get(0).toArgb();
        }

        for(int i = 0; i < stops.size() - 1; i++)
        {
            max = (i + 1) * (1f / (stops.size() - 1f));
            min = (i) * (1f / (stops.size() - 1f));
            if(fraction >= max || fraction < min)
            {
                continue;
            }

            float lerp = (fraction - min) / (max - min);

            return stops.get(i).lerp(stops.get(i + 1), lerp);
        }



        // Reached only if no segment's range contained the fraction.
        return Color.WHITE;
    }

    public void setupStops()
    {
        // Clearing first means a repeated call rebuilds the list instead of appending duplicate
        // stops.
        stops.clear();
        stops.add(new RgbColor(255, 255, 255));

        stops.add(new RgbColor(255, 0, 0));
        stops.add(new RgbColor(255, 255, 0));

        stops.add(new RgbColor(0, 255, 0));

        stops.add(new RgbColor(0, 255, 255));

        stops.add(new RgbColor(0, 0, 255));

        stops.add(new RgbColor(255, 0, 255));


        getThumb().setTint(getCurrentColor());
    }

    /**
     * Nothing here listens for progress changes, so the thumb colour only changes when this is
     * called.
     */
    public void updateThumbTint()
    {
        getThumb().setTint(getCurrentColor());
    }
}
