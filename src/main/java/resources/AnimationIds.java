/*
 * Four slide animation ids, in and out toward each side, each fixed from R when the class loads.
 */
package resources;

import brivovo.tortetor.R;

/** Names the app's resources by the names its screens use; each points at R. */
public final class AnimationIds {
    public static final int slide_in_left = R.anim.slide_in_left;
    public static final int slide_out_right = R.anim.slide_out_right;
    public static final int slide_in_right = R.anim.slide_in_right;
    public static final int slide_out_left = R.anim.slide_out_left;
}
