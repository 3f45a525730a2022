/*
 * Holds two more layout ids that do not appear in LayoutIds.
 */
package app.resources;

/** Names the app's resources by the names its screens use; each points at R. */
public final class Layouts {
    public static final int videoLayoutActivity = R.layout.video_layout_activity;
    public static final int fragmentTranslateSettings = R.layout.fragment_translate_settings;
}
