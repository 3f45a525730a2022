/*
 * Each constant copies the R.id entry of the same name, so screens can read view ids from this
 * class instead of R. A view id renamed in a layout must also be renamed here.
 */
package app.resources;

/** Names the app's resources by the names its screens use; each points at R. */
public final class Ids {
    public static final int cameraRoot = R.id.cameraRoot;
    public static final int thumbnailImage = R.id.thumbnailImage;
    public static final int previewGlView = R.id.previewGlView;
    public static final int previewAspectFrame = R.id.previewAspectFrame;
    public static final int defaultButtonIcon = R.id.defaultButtonIcon;
    public static final int tiktokButtonIcon = R.id.tiktokButtonIcon;
    public static final int instaReelsButtonIcon = R.id.instaReelsButtonIcon;
    public static final int languageList = R.id.languageList;
    public static final int translateView = R.id.translateView;
    public static final int translateLabel = R.id.translateLabel;
    public static final int translateSwitch = R.id.translateSwitch;
    public static final int languageView = R.id.languageView;
}
