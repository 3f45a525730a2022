/*
 * Keeps color resource ids as int constants that screens can use instead of R.color.
 */
package app.resources;

/** Names the app's resources by the names its screens use; each points at R. */
public final class ColorRes {
    /**
     * These three fields are one resource under three names, so retargeting one leaves the other
     * two unchanged.
     */
    public static final int navigationBar = R.color.navigation_bar;
    public static final int navigationBarColor = R.color.navigation_bar;
    public static final int navigation_bar = R.color.navigation_bar;
    public static final int black = R.color.colorBlack;
    public static final int colorDefault = R.color.colorDefault;
    public static final int colorAccent = R.color.colorAccent;
    public static final int colorSurface = R.color.colorSurface;
    public static final int colorError = R.color.colorError;
    public static final int colorWarning = R.color.colorWarning;
}
