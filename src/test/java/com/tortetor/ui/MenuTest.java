/*
 * Checks the GTMenu view inside a minimal host activity that receives the menu's open state
 * through MenuHost.setMenuOpen. Before each test any session is cleared, and a fresh host and menu
 * are built with the menu as the whole content view. One test follows a sibling app's button from
 * its hidden row, through the installer activity, to a store intent, and checks that the app's
 * title does what its icon does. The other test installs a custom button list and toggles the
 * subscription state to show or hide a button.
 */
package com.tortetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.resources.DrawableIds;
import app.resources.ResourceIdTable;
import com.tortetor.utils.AppInstallerActivity;
import com.tortetor.utils.MenuHost;
import com.tortetor.utils.TorteTor;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ApiServer;

/** The app menu (GTMenu) in the screen that hosts it. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /** The menu's host (the camera's main screen is not in the first commit): a plain Activity told when the menu opens. */
    public static class Host extends Activity implements MenuHost {
        /**
         * Written only by the menu through setMenuOpen; the tests read it to learn whether the
         * menu considers itself open.
         */
        boolean menuOpen;

        @Override
        public void setMenuOpen(boolean open) {
            menuOpen = open;
        }
    }

    Host host;
    GTMenu menu;

    @BeforeClass
    public static void startServer() {
        // Started only for its side effect; the returned server is not kept, because these tests
        // inspect views and intents, not requests.
        ApiServer.start();
    }

    @Before
    public void showMenu() {
        // Clearing a session left by another test keeps the menu in its logged-out state.
        if (TorteTor.isLoggedIn()) TorteTor.clearSession();
        host = Robolectric.buildActivity(Host.class).setup().get();
        // The second argument is null; with the menu as the content view, findViewById on it
        // reaches every button.
        menu = new GTMenu(host, null);
        host.setContentView(menu);
    }

    @Test
    public void siblingAppNotInstalledOpensItsStorePage() {
        View vox = menu.findViewById(ResourceIdTable.voxAppButton);
        // The sibling app's row, which is the button's parent, stays GONE until the menu opens.
        assertEquals(View.GONE, ((View) vox.getParent()).getVisibility());
        menu.findViewById(ResourceIdTable.originalAppButton).performClick(); // this app's icon opens the menu
        assertTrue(host.menuOpen);
        assertEquals(View.VISIBLE, ((View) vox.getParent()).getVisibility());

        // Clicking a sibling app that is not installed closes the menu and starts
        // AppInstallerActivity. Building that activity from the recorded intent shows it goes on
        // to the store details page for the sibling package.
        vox.performClick();
        assertFalse(host.menuOpen);
        Intent installer = shadowOf(host).getNextStartedActivity();
        assertEquals(AppInstallerActivity.class.getName(), installer.getComponent().getClassName());
        Activity store = Robolectric.buildActivity(AppInstallerActivity.class, installer).setup().get();
        assertEquals("market://details?id=com.tortetor.vox", shadowOf(store).getNextStartedActivity().getDataString());

        // an app's title does what its icon does
        menu.findViewById(ResourceIdTable.originalAppButton).performClick();
        ((View) vox.getParent()).findViewById(ResourceIdTable.appTitle).performClick();
        // The title's click sends the installer the sibling's package name in the app extra, the
        // same target the icon led to.
        assertEquals("com.tortetor.vox", shadowOf(host).getNextStartedActivity().getStringExtra("app"));
    }

    @Test
    public void subscriberOnlyButtonShowsForSubscribersOnly() {
        // A fresh id from generateViewId keeps the custom button from colliding with ids already
        // in the layout.
        int id = View.generateViewId();
        menu.setMenuButtons(new ArrayList<>(Collections.singletonList(new GTMenu.MenuButton("Record", id,
                DrawableIds.expandIcon, DrawableIds.expandIcon, false, true, true, false, v -> { }))));
        // Visibility is set on the button's parent row, not on the view that carries the id.
        View button = (View) menu.findViewById(id).getParent();
        assertEquals(View.GONE, button.getVisibility());
        // With the menu not subscribed the row is GONE; setSubscribed(true) makes it VISIBLE.
        menu.setSubscribed(true);
        assertEquals(View.VISIBLE, button.getVisibility());
    }
}
