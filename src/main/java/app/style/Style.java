/*
 * Keeps one style id, taken from brivovo.tortetor.R, under a camelCase name.
 */
package app.style;

import brivovo.tortetor.R;

/** Names the app's styles by the names its views use; each points at R. */
public final class Style {
    public static final int segmentedControlText = R.style.SegmentedControlText;
}
