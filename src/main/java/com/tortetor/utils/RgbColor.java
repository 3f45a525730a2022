/*
 * Holds a color as red, green and blue fractions with alpha fixed at 1, converts it to a packed
 * ARGB int and blends two colors, and separately derives a packed color from the first three
 * characters of a string.
 */
package com.tortetor.utils;

import android.graphics.Color;

public class RgbColor {
    public final float alpha;
    public final float red;
    public final float green;
    public final float blue;

    public RgbColor(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = 1.0f;
    }

    /**
     * Components from 0 to 255 are scaled to fractions.
     */
    public RgbColor(int red, int green, int blue) {
        this.red = red / 255.0f;
        this.green = green / 255.0f;
        this.blue = blue / 255.0f;
        this.alpha = 1.0f;
    }

    // Derives a color from the first three characters of the input
    public static int fromString(String input) {
        // Null is treated as an empty string, which leaves all three channels at the default of
        // 100.
        String value = (input == null ? "" : input).toLowerCase();
        String table = "8b9d7hf6q5gp3eri0co2ayjtnk4wulm1vzx";

        final float amount = 100;
        int tableLength = table.length();
        float red = amount;
        float green = amount;
        float blue = amount;

        int index;
        String part;

        if (value.length() >= 1) {
            part = value.substring(0, 1);
            index = table.indexOf(part);
            if (index >= 0) {
                // A found character maps its position in the table onto 0 to 255, so index 7 of
                // the 35 characters gives 7 / 35 * 255 = 51; a character not in the table keeps
                // the default of 100.
                red = (index / (float) tableLength) * 255;
            }
        }

        if (value.length() >= 2) {
            part = value.substring(1, 2);
            index = table.indexOf(part);
            if (index >= 0) {
                green = (index / (float) tableLength) * 255;
            }
        }

        if (value.length() >= 3) {
            part = value.substring(2, 3);
            index = table.indexOf(part);
            if (index >= 0) {
                blue = (index / (float) tableLength) * 255;
            }
        }

        // The int casts truncate, so 50.9 becomes 50, and alpha is always 255.
        return Color.argb(255, (int) red, (int) green, (int) blue);
    }

    public int toArgb() {
        // This float overload of Color.argb expects each component as a fraction from 0 to 1.
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * t = 0 gives this color and t = 1 gives b. t is not clamped, and the result always has
     * alpha 1.
     */
    public int lerp(RgbColor b, float t) {
        // For red going from 0.2 to 0.6 at t = 0.5, this gives 0.2 + 0.4 * 0.5 = 0.4.
        float r = red + (b.red - red) * t;
        float g = green + (b.green - green) * t;
        // The local is named blue, so this.blue is needed to reach the field.
        float blue = this.blue + (b.blue - this.blue) * t;

        return ( new RgbColor(r, g, blue) ).toArgb();
    }
}
