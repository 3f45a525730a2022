/*
 * One menu id, man_mainmenu, under the same name it has in R.
 */
package resources;

import brivovo.tortetor.R;

/** Names the app's resources by the names its screens use; each points at R. */
public final class MenuIds {
    public static final int man_mainmenu = R.menu.man_mainmenu;
}
