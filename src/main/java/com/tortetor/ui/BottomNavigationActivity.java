/*
 * Hosts a five-tab bottom navigation screen in which each tab keeps its own back stack of
 * fragments, all shown in one container. fragmentStacks and titleStacks are parallel per-tab
 * stacks. The push, pop and replace helpers change both stacks together and swap the container's
 * fragment. updateToolbar then reads the top title and the stack depth to set the action bar.
 * selectTab sets currentTab before anything is shown, because the helpers and the options menu all
 * read it. onCreate builds the stacks, opens the starting tab and applies any deep link from the
 * intent extras.
 */
package com.tortetor.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.crypto.AccountFragment;
import app.crypto.FeaturesFragment;
import app.network.ApiClient;
import brivovo.tortetor.FBMessagingService;
import pages.ExploreFragment;
import app.page.edit.LocationDetailFragment;
import pages.PostDetailFragment;
import pages.ProfileFragment;
import resources.AnimationIds;
import app.resources.ColorRes;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import resources.MenuIds;
import resources.ViewIds;

import com.tortetor.authentication.LoginActivity;
import com.tortetor.billing.SubscriptionFragment;
import com.tortetor.billing.SubscriptionFragmentNew;
import com.tortetor.community.MapsFragment;
import com.tortetor.community.ShareExperienceActivity;
import com.tortetor.utils.BitmapUtils;
import com.tortetor.utils.TorteTor;
import com.tortetor.videolibrary.LibraryFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import java.util.HashMap;
import java.util.Stack;

import org.json.JSONObject;

/**
 * Acts as its own item-selected listener, so taps on the bottom bar arrive in
 * onNavigationItemSelected, which maps each item id to a tab key.
 */
public class BottomNavigationActivity extends AppCompatActivity implements NavigationBarView.OnItemSelectedListener {

    /**
     * Looked up in onCreate after setContentView; the item at index 4 of its menu is the one whose
     * icon is swapped for the avatar.
     */
    public BottomNavigationView bottomNavigation;
    /**
     * Key into both stack maps: "tab_home", "tab_community", "tab_close", "tab_store" or
     * "tab_profile". It is saved under "mCurrentTab" and restored in onCreate before the stacks
     * are built.
     */
    protected String currentTab;
    /**
     * Per-tab history; the top element is the fragment shown while that tab is current, and index
     * 0 is the tab's root.
     */
    protected HashMap<String, Stack<Fragment>> fragmentStacks;
    /**
     * Kept at the same depth as fragmentStacks for each tab, so the top title belongs to the top
     * fragment; pages with no title push an empty string.
     */
    protected HashMap<String, Stack<String>> titleStacks;
    /**
     * Deep-link targets read from the intent extras in onCreate; at most one deep link is applied
     * there.
     */
    public String pageId = null;
    public String postId = null;
    public boolean notifications = false;
    /**
     * Stored by both onCreateOptionsMenu and onPrepareOptionsMenu so that the select action can
     * later toggle the delete item.
     */
    Menu optionsMenu;
    /**
     * Flipped on each select action; the delete item is set visible exactly when this becomes
     * true.
     */
    boolean selectionMode = false;

    /**
     * Time of the last ACTION_DOWN in milliseconds, compared on ACTION_UP to detect a short tap.
     */
    public long lastTouchTime = 0;

    /**
     * Registered while the activity is being constructed, as the Activity Result API requires
     * registration before the activity starts.
     */
    final ActivityResultLauncher<Intent> loginLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                // The result code is not examined. If a login is in effect on return, the current
                // tab is reset to the user's own location page, with the literal title "Profile",
                // and that tab's history is dropped.
                if (TorteTor.isLoggedIn()) {
                    LocationDetailFragment fragment = new LocationDetailFragment();
                    fragment.setTargetId(TorteTor.getCurrentProfile());
                    replaceTab(currentTab, fragment, "Profile");
                }
            }});

    /**
     * Launches the share screen; the result goes to onShareResult, which does nothing with it.
     */
    final ActivityResultLauncher<Intent> shareLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {onShareResult(result);});

    private static void onShareResult(ActivityResult result) {

    }

    public void openShareExperience () {

        // For a locked account the "YourAccountIsBanned" alert is shown and the share screen stays
        // closed.
        if (TorteTor.isLocked()) {
            TorteTor.showAlert(this,"YourAccountIsBanned");
            return;
        }

        Intent intent = new Intent(this, ShareExperienceActivity.class);
        shareLauncher.launch(intent);
    }

    /**
     * Calls reload on the current tab's top fragment when it is one of three page types. Each cast
     * has its own try, so a failed cast only skips that type and the next type is still tried. An
     * empty stack makes every lastElement call throw, so nothing is reloaded.
     */
    private void refreshFragments() {

        try {

            ((LocationDetailFragment)fragmentStacks.get(currentTab).lastElement()).reload();

        } catch (Exception ex) {}

        try {
            ((PostDetailFragment)fragmentStacks.get(currentTab).lastElement()).reload();
        } catch (Exception ex) {}

        try {
            ((ExploreFragment)fragmentStacks.get(currentTab).lastElement()).reload();
        } catch (Exception ex) {}
    }

    /**
     * Static so that any activity containing the bottom_navigation view can retitle one of its
     * items; it throws if the view or the item is missing.
     */
    public static void setMenuTitle(AppCompatActivity activity, int resourceId, String title) {
        ((BottomNavigationView)activity.findViewById(ViewIds.bottom_navigation)).getMenu().findItem(resourceId).setTitle(title);
    }

    /**
     * Returns null instead of throwing when the current tab's stack is empty (lastElement throws)
     * or the key has no stack.
     */
    public Fragment currentFragment() {
        try {
            return fragmentStacks.get(currentTab).lastElement();
        } catch (Exception ex) {}
        return null;
    }

    /**
     * The outcome is handled in loginLauncher's callback.
     */
    public void openLogin() {

         Intent intent = new Intent(this, LoginActivity.class);
         loginLauncher.launch(intent);
    }

    public void showProfile() {

        // Selecting the tab first makes tab_profile current, so the push below lands on its stack.
        // If that stack was empty, selectTab also builds a root, which gives two entries and an up
        // arrow.
        selectTab("tab_profile");
        // Keeps the highlighted bottom item in step with currentTab.
        bottomNavigation.setSelectedItemId(ViewIds.tab_profile);
        pushFragment(new ProfileFragment(),true, "", true);
    }

    public void showLocationDetail(String pageId) {

        // Same sequence as showProfile, on the community tab. The page is pushed with an empty
        // title, so the toolbar shows no title for it.
        selectTab("tab_community");
        bottomNavigation.setSelectedItemId(ViewIds.tab_community);
        LocationDetailFragment fragment = new LocationDetailFragment();
        fragment.setTargetId(pageId);
        pushFragment(fragment,true, "", true);
    }

    public void showPostDetail(String postId) {

        selectTab("tab_community");
        bottomNavigation.setSelectedItemId(ViewIds.tab_community);
        PostDetailFragment fragment = new PostDetailFragment();
        fragment.setPostId(postId);
        pushFragment(fragment,true, "", true);
    }

    public void showFeatures() {

        // When logged in, the user is logged out first. Both the success and the error callbacks
        // reset the profile tab to FeaturesFragment and restore the default icon, so the reset
        // happens even if the logout request fails.
        if (TorteTor.isLoggedIn()) {
            TorteTor.logout(new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(int code, JSONObject response) {
                    replaceTab("tab_profile", new FeaturesFragment(), TorteTor.getLocalizedString(BottomNavigationActivity.this,"TorteTorExplore"));
                    updateProfileIcon();
                }
                @Override
                public void onError(String error, int code, JSONObject response) { 
                    replaceTab("tab_profile", new FeaturesFragment(), TorteTor.getLocalizedString(BottomNavigationActivity.this,"TorteTorExplore"));
                    updateProfileIcon();
                }
            });
        } else {
            // Not logged in: only the tab is reset and the icon is left as it is.
            replaceTab("tab_profile", new FeaturesFragment(), TorteTor.getLocalizedString(BottomNavigationActivity.this,"TorteTorExplore"));
        }
    }

    public void openAccountSettings() {

        // Pushes onto tab_profile's stack whatever tab is current. The settings action calls this
        // only while tab_profile is current, so the pushed page is the one on screen.
        showFragment("tab_profile",new AccountFragment(), true, TorteTor.getLocalizedString(BottomNavigationActivity.this, "AccountSettings"), true);
    }

    public void showSettingsMoved() {

        TorteTor.showAlert(this, "SettingsMoved");
    }

    public void openHome() {

        // Selecting the item behaves like a tap and reaches onNavigationItemSelected, which
        // switches to tab_home.
        bottomNavigation.setSelectedItemId(ViewIds.tab_home);
    }

    public void openPremium() {

        // These five states show SubscriptionFragment built with true; any other state gets
        // SubscriptionFragmentNew. Either one is pushed onto the current tab without animation.
        if (TorteTor.getInstance().subscriptionState == TorteTor.SubscriptionState.SUBSCRIBED_ALL ||
                TorteTor.getInstance().subscriptionState == TorteTor.SubscriptionState.SUBSCRIBED_APP ||
                TorteTor.getInstance().subscriptionState == TorteTor.SubscriptionState.WRONG_USER ||
                TorteTor.getInstance().subscriptionState == TorteTor.SubscriptionState.EXPIRED_BUT_RENEWING_APP ||
                TorteTor.getInstance().subscriptionState == TorteTor.SubscriptionState.EXPIRED_BUT_RENEWING_BUNDLE)
            showFragment(currentTab,new SubscriptionFragment(true), true, TorteTor.getLocalizedString(BottomNavigationActivity.this, "Premium"), false);
        else
            showFragment(currentTab,new SubscriptionFragmentNew(), true, TorteTor.getLocalizedString(BottomNavigationActivity.this, "Premium"), false);
    }

    /**
     * Shows the entry below the top, then pops both stacks so they keep the same depth. The
     * animations are the push animations reversed.
     */
    public void popFragment() {

        // With a single entry the activity is finished, but execution continues. elementAt(-1)
        // then throws, and the catch leaves the root in both stacks.
        if (fragmentStacks.get(currentTab).size() == 1) {

            finish();
        }

        try {
            // Read before popping, because index size - 2 becomes the top once the current
            // fragment is popped. Example: for [A, B, C], size 3 gives index 1, so B is shown.
            Fragment fragment = fragmentStacks.get(currentTab).elementAt(fragmentStacks.get(currentTab).size() - 2);

            fragmentStacks.get(currentTab).pop();
            titleStacks.get(currentTab).pop();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(AnimationIds.slide_in_left, AnimationIds.slide_out_right, AnimationIds.slide_in_right, AnimationIds.slide_out_left);
            transaction.replace(ViewIds.fragment_container, fragment);
            transaction.commit();

            // Runs after the pops so the title and up arrow reflect the new depth.
            updateToolbar();
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Works on currentTab's stacks. With updateStack false the fragment is shown but not recorded,
     * so Back does not return to it. An exception, such as a missing tab key, is caught after
     * whatever steps already ran.
     */
    public void pushFragment(Fragment fragment, boolean updateStack, String title, boolean animations) {

        try {
            if (updateStack) {
                fragmentStacks.get(currentTab).push(fragment);
                titleStacks.get(currentTab).push(title);
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (animations) transaction.setCustomAnimations(AnimationIds.slide_in_right, AnimationIds.slide_out_left, AnimationIds.slide_in_left, AnimationIds.slide_out_right);
            transaction.replace(ViewIds.fragment_container, fragment);
            transaction.commit();

            updateToolbar();
        } catch (Exception ex) {}
    }

    /**
     * Like pushFragment, but on a named tab, and it also rebuilds the options menu so the per-tab
     * items match. updateToolbar still reads currentTab, so selectTab sets currentTab before
     * calling this.
     */
    public void showFragment(String tab, Fragment fragment, boolean updateStack, String title, boolean animations) {

        try {
            if (updateStack) {
                fragmentStacks.get(tab).push(fragment);
                titleStacks.get(tab).push(title);
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (animations) transaction.setCustomAnimations(AnimationIds.slide_in_right, AnimationIds.slide_out_left, AnimationIds.slide_in_left, AnimationIds.slide_out_right);
            transaction.replace(ViewIds.fragment_container, fragment);
            transaction.commit();

            updateToolbar();
            invalidateOptionsMenu();
        } catch (Exception ex) {}
    }

    public void refreshFragmentsOnUiThread() {

        // Posts refreshFragments to the UI thread, so callers on any thread can use it.
        runOnUiThread(() -> refreshFragments());
    }

    public void refreshStoreTab() {

        // Only acts while the store tab is on screen, because it replaces the shared container.
        if (!currentTab.equals("tab_store"))
            return;

        try {
            // popFragment works on currentTab, which is tab_store here, so each call removes one
            // store entry until only the root is left.
            while (fragmentStacks.get("tab_store").size() > 1)
                popFragment();

            if (fragmentStacks.get("tab_store").size() == 1) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                // The new fragment is shown but not pushed, so index 0 of the store stack still
                // holds the earlier root.
                if (TorteTor.isSubscribed()) {
                    SubscriptionFragment fragment = new SubscriptionFragment(true);
                    transaction.replace(ViewIds.fragment_container, fragment);
                }
                else {
                    // Not subscribed: a new SubscriptionFragmentNew is shown only when the root is
                    // not loading. If the root is another type, the cast throws and the catch
                    // skips the commit.
                    if (!((SubscriptionFragmentNew) fragmentStacks.get("tab_store").get(0)).loading) {
                        SubscriptionFragmentNew subscriptionFragmentNew = new SubscriptionFragmentNew();
                        transaction.replace(ViewIds.fragment_container, subscriptionFragmentNew);
                    }
                }

                transaction.commit();
            }
        } catch (Exception ex) {}
    }

    /**
     * Resets a tab's history to one root and one title and shows that root in the container. It
     * leaves currentTab unchanged, and the toolbar is updated from currentTab's stacks.
     */
    public void replaceTab(String tab, Fragment newFragment, String title) {

        try {
            fragmentStacks.get(tab).clear();
            titleStacks.get(tab).clear();

            fragmentStacks.get(tab).push(newFragment);
            titleStacks.get(tab).push(title);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(ViewIds.fragment_container, newFragment);
            transaction.commit();

            updateToolbar();
        } catch (Exception ex) {}
    }

    public void updateProfileIcon() {

        // Posted to the UI thread so it can be called from any thread, for example from the logout
        // callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Resets the item at index 4 to the default drawable, replacing any avatar set in
                // onResume.
                bottomNavigation.getMenu().getItem(4).setIcon(AppCompatResources.getDrawable(BottomNavigationActivity.this, DrawableIds.profileTabIcon));
            }
        });
    }

    public void refreshStoreFragment() {

        // Only a NullPointerException is caught here. A failed cast propagates to the caller, and
        // the store-refresh action wraps this call in a catch of its own.
        try {
            ((SubscriptionFragmentNew) fragmentStacks.get("tab_store").get(0)).beginRefresh();
        } catch (NullPointerException ex) {}
    }

    public void selectTab(String tab) {

        try {
            // Set before anything is shown, because showFragment's toolbar update and openPremium
            // both read currentTab.
            currentTab = tab;

            // An empty stack gets the tab's root fragment. Any other key leaves the container
            // unchanged.
            if (fragmentStacks.get(tab).size() == 0) {

                switch (tab) {

                    case "tab_home":
                        showFragment(tab,new LibraryFragment(), true, TorteTor.getLocalizedString(this,"Videos"), false);
                        break;
                    case "tab_close":
                        showFragment(tab,new CloseFragment(), true, "", false);
                        break;
                    case "tab_community":
                        showFragment(tab,new ExploreFragment(), true, TorteTor.getLocalizedString(this,"Explore"), false);
                        break;
                    case "tab_store":
                        // openPremium pushes onto currentTab, which is tab_store at this point.
                        openPremium();
                        break;
                    case "tab_profile":
                        // Logged-in users start on their own location page and others get
                        // FeaturesFragment; both are titled with the localized "Profile".
                        if (TorteTor.isLoggedIn()) {
                            LocationDetailFragment fragment = new LocationDetailFragment();
                            fragment.setTargetId(TorteTor.getCurrentProfile());
                            showFragment(tab,fragment, true, TorteTor.getLocalizedString(this,"Profile"), false);
                        } else {
                            showFragment(tab,new FeaturesFragment(), true, TorteTor.getLocalizedString(this,"Profile"), false);
                        }
                        break;
                }
            } else {
                // A non-empty stack only has its top shown again. updateStack is false, so the
                // placeholder title is never pushed and the stored title stays.
                showFragment(tab,fragmentStacks.get(tab).lastElement(), false, "NoTitleNeeded", false);
            }

            // Also runs when no switch case matched, so the menu always follows the new tab.
            invalidateOptionsMenu();
        } catch (Exception ex) {}
    }

    /**
     * The title is the top of titleStacks, and the up arrow shows only when the stack holds more
     * than one entry. Example: home holds [library], so no arrow; after a detail page is pushed it
     * holds two, so the arrow appears.
     */
    public void updateToolbar() {

        try {
            getSupportActionBar().setTitle(titleStacks.get(currentTab).get(titleStacks.get(currentTab).size()-1));
            if (fragmentStacks.get(currentTab).size() > 1) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            } else {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
            }
        } catch (Exception ex) {}
    }

    // A short tap hides the soft keyboard
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchTime = System.currentTimeMillis();
        }
        else if (ev.getAction() == MotionEvent.ACTION_UP) {
            long now = System.currentTimeMillis();
            // Example: DOWN at 10000 ms and UP at 10150 ms gives 150 < 200, so the keyboard is
            // hidden; a 300 ms press keeps it open.
            if (now - lastTouchTime < 200) {
                View currentFocus = getCurrentFocus();
                if (currentFocus != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
            }
        }
        // Always passed on, so views still receive every touch.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returning true lets the bar mark the item as selected. The share item also arrives here;
     * unknown ids return false.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Close shows CloseFragment, which finishes the activity.
        if (item.getItemId() == ViewIds.tab_close) {
            selectTab("tab_close");
            return true;
        }else if (item.getItemId() == ViewIds.tab_home) {
            selectTab("tab_home");
            return true;
        } else if (item.getItemId() == ViewIds.tab_community) {
            selectTab("tab_community");
            return true;
        } else if (item.getItemId() == ViewIds.tab_store) {
            selectTab("tab_store");
            return true;
        } else if (item.getItemId() == ViewIds.tab_profile) {
            selectTab("tab_profile");
            return true;
        } else if (item.getItemId() == ViewIds.action_share) {
            openShareExperience();

            return true;
        }

        return false;
    }

    /**
     * At a tab's root, Back finishes the activity. Otherwise one entry is popped and the menu is
     * rebuilt, since the profile tab's items depend on stack depth.
     */
    @Override
    public void onBackPressed() {

        try {
            if (fragmentStacks.get(currentTab).size() == 1) {
                finish();
                return;
            }

            popFragment();
            invalidateOptionsMenu();
        } catch (Exception ex) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        boolean launchMap = false;

        // Restores currentTab early so selectTab below opens the saved tab. The stacks are not
        // saved, so after recreation they start empty and the tab's root is rebuilt.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }

        try {
            // getExtras() is null when the intent carries no extras; the exception is caught and
            // the default is used.
            pageId = getIntent().getExtras().getString("page");
        } catch (Exception ex) {
            pageId = null;
        }

        try {
            postId = getIntent().getExtras().getString("post");
        } catch (Exception ex) {
            postId = null;
        }

        try {
            notifications = getIntent().getExtras().getBoolean("notifications");
        } catch (Exception ex) {
            notifications = false;
        }

        try {
            // launchMap stays false when the extras or the key are missing.
            launchMap = getIntent().getExtras().getBoolean("launchMap");
        } catch (Exception ignored) {
        }

        // Must come before findViewById and setMenuTitle, which look up views in this layout.
        setContentView(LayoutIds.mainActivity);

        getWindow().setNavigationBarColor(getColor(ColorRes.navigationBar));
        
        bottomNavigation = findViewById(ViewIds.bottom_navigation);

        // When the stored "china" preference is true, the community and profile items are hidden.
        if (TorteTor.getBooleanPrefAll("china", false)) {

            bottomNavigation.getMenu().findItem(ViewIds.tab_community).setVisible(false);
            bottomNavigation.getMenu().findItem(ViewIds.tab_profile).setVisible(false);
        }

        // A null tint list makes the bar draw icons in their own colours, so the avatar set later
        // keeps its colours.
        bottomNavigation.setItemIconTintList(null);

        setMenuTitle(this, ViewIds.tab_home, TorteTor.getLocalizedString(this, "Videos"));
        setMenuTitle(this, ViewIds.tab_store, TorteTor.getLocalizedString(this, "Premium"));
        setMenuTitle(this, ViewIds.tab_community, TorteTor.getLocalizedString(this, "Explore"));
        setMenuTitle(this, ViewIds.tab_profile, TorteTor.getLocalizedString(this, "Profile"));

        // initialize fragment stacks
        if (fragmentStacks == null) {
            // Each of the five tab keys gets empty stacks; these keys are the only ones the stack
            // helpers can find.
            fragmentStacks = new HashMap();
            fragmentStacks.put("tab_home", new Stack());
            fragmentStacks.put("tab_community", new Stack());
            fragmentStacks.put("tab_close", new Stack());
            fragmentStacks.put("tab_store", new Stack());
            fragmentStacks.put("tab_profile", new Stack());

            titleStacks = new HashMap();
            titleStacks.put("tab_home", new Stack());
            titleStacks.put("tab_community", new Stack());
            titleStacks.put("tab_close", new Stack());
            titleStacks.put("tab_store", new Stack());
            titleStacks.put("tab_profile", new Stack());
        }

        // Set before the deep-link block, whose setSelectedItemId calls reach
        // onNavigationItemSelected.
        bottomNavigation.setOnItemSelectedListener(this);

        if (currentTab == null) {
            currentTab = "tab_home";
        }

        // Builds or re-shows the starting tab's root before any deep link is pushed on top.
        selectTab(currentTab);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        } catch (Exception ex) {}

        // Only the first deep link present is applied, in the order page, post, notifications,
        // map. Each one sits above its tab's root, so Back returns to that root. These pushes are
        // not animated; the showProfile branch is.
        if (pageId != null) {
            selectTab("tab_community");
            bottomNavigation.setSelectedItemId(ViewIds.tab_community);
            LocationDetailFragment fragment = new LocationDetailFragment();
            fragment.setTargetId(pageId);
            pushFragment(fragment,true, "", false);
        } else if (postId != null) {
            selectTab("tab_community");
            bottomNavigation.setSelectedItemId(ViewIds.tab_community);
            PostDetailFragment fragment = new PostDetailFragment();
            fragment.setPostId(postId);
            pushFragment(fragment,true, "", false);
        } else if (notifications) {
            showProfile();
        } else if (launchMap) {
            selectTab("tab_community");
            bottomNavigation.setSelectedItemId(ViewIds.tab_community);
            pushFragment(new MapsFragment(), true, "", false);
        }

        // A tapped push notification starts the app with its data as extras.
        FBMessagingService.handleNotificationIntent(getIntent(), this);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflated in full; onPrepareOptionsMenu then removes the items that do not apply to
        // currentTab.
        getMenuInflater().inflate(MenuIds.man_mainmenu, menu);
        optionsMenu = menu;
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The up arrow does exactly what the back key does.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == ViewIds.action_select) {
            try {
                ((LibraryFragment) fragmentStacks.get("tab_home").get(0)).exitSelectionMode();
                // exitSelectionMode runs on every tap of select, then selectionMode flips and the
                // first delete item found follows it. If tab_home's root is not a LibraryFragment,
                // the cast throws and nothing changes.
                selectionMode = !selectionMode;
                for (int i=0;i<optionsMenu.size();i++)  {
                    MenuItem menuItem = optionsMenu.getItem(i);
                    if (menuItem.getItemId() == ViewIds.action_delete) {
                        menuItem.setVisible(selectionMode);
                        return true;
                    }
                }
            } catch (Exception ignore) {}
            return true;
        } else if (id == ViewIds.action_delete) {
            try {
                ((LibraryFragment) fragmentStacks.get("tab_home").get(0)).confirmDelete();
            } catch (Exception ignore) {}
            return true;
        } else if (id == ViewIds.action_refresh) {
            try {
                ((LibraryFragment) fragmentStacks.get("tab_home").get(0)).refreshSelection();
            } catch (Exception ignore) {}
            return true;

        } else if (id == ViewIds.action_settings) {

            // onPrepareOptionsMenu keeps this item only on tab_profile, where it opens account
            // settings.
            if (currentTab.equals("tab_home")) {
                showSettingsMoved();
            }
            else if (currentTab.equals("tab_profile")) {
                openAccountSettings();
            }
            return true;

        }
        else if (id == ViewIds.action_share) {
            openShareExperience();
            return true;
        } else if (id == ViewIds.action_store_refresh) {

            try {
                refreshStoreFragment();
            } catch (Exception ex) {}
            return true;

        } else if (id == ViewIds.action_notifications) {

            // There is no return here, so after showProfile the call falls through to
            // super.onOptionsItemSelected.
            showProfile();
        }
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Refreshed on each rebuild, since invalidateOptionsMenu makes the system call this method
        // again.
        optionsMenu = menu;

        if (menu.findItem(ViewIds.action_hidden) != null) {
            menu.removeItem(ViewIds.action_hidden);
        }

        if (menu.findItem(ViewIds.action_hidden_second) != null) {
            menu.removeItem(ViewIds.action_hidden_second);
        }

        // Each case removes the items not meant for that tab; tab_store and the default case,
        // which covers tab_close, remove every action listed.
        switch (currentTab) {

            case "tab_home":

                menu.removeItem(ViewIds.action_store_refresh);
                menu.removeItem(ViewIds.action_share);
                menu.removeItem(ViewIds.action_delete);
                menu.removeItem(ViewIds.action_notifications);
                menu.removeItem(ViewIds.action_settings);
                break;
            case "tab_community":

                menu.removeItem(ViewIds.action_store_refresh);
                menu.removeItem(ViewIds.action_settings);
                menu.removeItem(ViewIds.action_select);
                menu.removeItem(ViewIds.action_delete);
                menu.removeItem(ViewIds.action_notifications);
                menu.removeItem(ViewIds.action_refresh);
                break;
            case "tab_profile":
                menu.removeItem(ViewIds.action_store_refresh);

                try {
                    // Settings and notifications stay only for a logged-in user at the profile
                    // tab's root; deeper pages and logged-out users lose them.
                    if (TorteTor.isLoggedIn()) {
                        if (fragmentStacks.get("tab_profile").size() > 1) {
                            menu.removeItem(ViewIds.action_settings);
                            menu.removeItem(ViewIds.action_notifications);
                        }
                    }
                    else {
                        menu.removeItem(ViewIds.action_settings);
                        menu.removeItem(ViewIds.action_notifications);
                    }
                } catch (NullPointerException ex) {}

                menu.removeItem(ViewIds.action_select);
                menu.removeItem(ViewIds.action_share);
                menu.removeItem(ViewIds.action_delete);
                menu.removeItem(ViewIds.action_refresh);
                break;
            case "tab_store":
                menu.removeItem(ViewIds.action_store_refresh);
                menu.removeItem(ViewIds.action_settings);
                menu.removeItem(ViewIds.action_select);
                menu.removeItem(ViewIds.action_delete);
                menu.removeItem(ViewIds.action_share);
                menu.removeItem(ViewIds.action_notifications);
                menu.removeItem(ViewIds.action_refresh);
                break;
            default:
                menu.removeItem(ViewIds.action_store_refresh);
                menu.removeItem(ViewIds.action_settings);
                menu.removeItem(ViewIds.action_select);
                menu.removeItem(ViewIds.action_share);
                menu.removeItem(ViewIds.action_delete);
                menu.removeItem(ViewIds.action_notifications);
                menu.removeItem(ViewIds.action_refresh);
                break;
        }

        // Share is dropped for logged-out users on every tab.
        if (!TorteTor.isLoggedIn())
        menu.removeItem(ViewIds.action_share);

        return true;
    }

    /**
     * Tries goBack on the current fragment as ExploreFragment, then as LocationDetailFragment,
     * then as PostDetailFragment. A failed cast or any exception from goBack moves on to the next
     * type.
     */
    public void navigateBack() {

        try {
            ((ExploreFragment) currentFragment()).goBack();
        } catch (Exception ignore) {

            try {
                ((LocationDetailFragment) currentFragment()).goBack();
            } catch (Exception ignored) {

                try {
                    ((PostDetailFragment) currentFragment()).goBack();
                } catch (Exception alsoIgnored) {}
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {

        super.onRestoreInstanceState(bundle);

        // Defaults to "tab_home" when no tab was saved. onCreate also calls this directly, so it
        // can run twice with the same bundle.
        currentTab = bundle.getString("mCurrentTab", "tab_home");
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Runs first so the store tab is back at its root before the reloads.
        refreshStoreTab();

        // Only these two page types reload here; refreshFragments also covers PostDetailFragment.
        try {

            ((LocationDetailFragment)fragmentStacks.get(currentTab).lastElement()).reload();
            
        } catch (Exception ex) {}

        try {

            ((ExploreFragment)fragmentStacks.get(currentTab).lastElement()).reload();

        } catch (Exception ex) {}

        // Set to the default icon first, so a failed or slow avatar load leaves the default in
        // place.
        MenuItem profileItem = bottomNavigation.getMenu().getItem(4);
        profileItem.setIcon(AppCompatResources.getDrawable(BottomNavigationActivity.this, DrawableIds.profileTabIcon));

        if (TorteTor.isLoggedIn()) {
            // The avatar path is built from the current profile id; onStart and onError are left
            // empty.
            TorteTor.loadImageAsync("/page/" + TorteTor.getCurrentProfile() + "/avatar", new TorteTor.BitmapCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onError(int code) {
                }

                @Override
                public void onBitmap(Bitmap bitmap) {
                    // The bitmap is cropped to a circle, and setIcon is posted to the UI thread so
                    // the menu is only changed there.
                    Drawable avatar = new BitmapDrawable(BottomNavigationActivity.this.getResources(), BitmapUtils.instance.circleCrop(bitmap));
                    BottomNavigationActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            profileItem.setIcon(avatar);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Only the tab key is saved; the stacks start over after recreation.
        outState.putString("mCurrentTab", currentTab);
    }
}
