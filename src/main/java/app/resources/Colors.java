/*
 * Holds a single color id, the same one ColorRes.navigationBar holds.
 */
package app.resources;

/** Names the app's resources by the names its screens use; each points at R. */
public final class Colors {
    public static final int navigationBar = R.color.navigation_bar;
}
