/*
 * One fade animation id, read through this class instead of R.
 */
package resources;

import brivovo.tortetor.R;

/** Names the app's resources by the names its screens use; each points at R. */
public final class AnimIds {
    public static final int fade = R.anim.fade;
}
