/*
 * Ids for the bottom navigation bar, its fragment container, its five tabs and the toolbar
 * actions. Each is a static final copy of an R.id value, so it matches the view or menu item that
 * carries that id in a layout or menu. Renaming a resource id means renaming it here as well, or
 * this class stops compiling.
 */
package resources;

import brivovo.tortetor.R;

/** Names the app's resources by the names its screens use; each points at R. */
public final class ViewIds {
    public static final int bottom_navigation = R.id.bottom_navigation;
    public static final int fragment_container = R.id.fragment_container;
    public static final int tab_close = R.id.tab_close;
    public static final int tab_home = R.id.tab_home;
    public static final int tab_community = R.id.tab_community;
    public static final int tab_store = R.id.tab_store;
    public static final int tab_profile = R.id.tab_profile;
    public static final int action_share = R.id.action_share;
    public static final int action_select = R.id.action_select;
    public static final int action_delete = R.id.action_delete;
    public static final int action_refresh = R.id.action_refresh;
    public static final int action_settings = R.id.action_settings;
    public static final int action_store_refresh = R.id.action_store_refresh;
    public static final int action_notifications = R.id.action_notifications;
    public static final int action_hidden = R.id.action_hidden;
    public static final int action_hidden_second = R.id.action_hidden_second;
}
