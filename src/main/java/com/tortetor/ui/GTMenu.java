/*
 * Builds a menu bar with two parts: a row of app icons with the current app first, and a bar of
 * configurable buttons whose last child is always the expand button. It has three states that
 * exclude each other: closed, app list open, and submenu expanded. toggleMenu collapses the
 * submenu before opening the list, and expandSubmenu closes the list before expanding.
 * refreshVisibility applies the subscribed, restricted and expanded flags to every button, then
 * fades the whole bar to transparent when nothing in it is visible. Opening or closing is reported
 * to the hosting MenuHost activity.
 */
package com.tortetor.ui;

import app.camera.LanguageAdapter;
import app.camera.LanguageEntry;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortetor.utils.AppInstallerActivity;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.MenuHost;

import java.util.ArrayList;

import compat.DrawableLoader;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIdTable;

public class GTMenu extends LinearLayout  implements View.OnClickListener
{

    /**
     * One app the row can show: title is the row label, key is compared with TorteTor.appName,
     * packageName is the launch target and the view tag, and iconRes is a drawable id.
     */
    public static class AppEntry {
        public final String title;
        public final String key;
        public final int iconRes;
        public final String packageName;

        AppEntry(String title, String key, String packageName, int iconRes) {
            this.title = title; this.key = key; this.iconRes = iconRes; this.packageName = packageName;
        }
    }

    /**
     * Describes one bar button. refreshVisibility reads its flags to decide whether it shows,
     * toggled picks the active or inactive icon, and iconChanged asks the next refresh to redraw
     * that icon.
     */
    public static class MenuButton {

        public final String label;
        public final int activeIcon;
        public final int inactiveIcon;
        public final int buttonId;
        final boolean collapsible;
        final boolean allowedWhenRestricted;
        final boolean subscriberOnly;

        final View.OnClickListener clickListener;
        boolean toggled;

        final boolean isHeader;
        boolean iconChanged = false;

        /**
         * Same as the other constructor, with isHeader fixed at false.
         */
        public MenuButton(String label, int id, int activeIcon, int inactiveIcon, boolean collapsible, boolean allowedWhenRestricted, boolean subscriberOnly,  boolean toggled, View.OnClickListener clickListener)
        {
            this.label = label;
            this.activeIcon = activeIcon;
            this.inactiveIcon = inactiveIcon;
            this.collapsible = collapsible;
            this.allowedWhenRestricted = allowedWhenRestricted;
            this.subscriberOnly = subscriberOnly;

            this.toggled = toggled;
            this.clickListener = clickListener;

            this.isHeader = false;

            this.buttonId = id;
        }

        /**
         * A header button is inflated from the header layout, and only its icon gets the click
         * listener; refreshVisibility also redraws its language flag.
         */
        public MenuButton(String label, int id, int activeIcon, int inactiveIcon, boolean collapsible, boolean allowedWhenRestricted, boolean subscriberOnly, boolean isHeader, boolean toggled, View.OnClickListener clickListener)
        {
            this.label = label;
            this.activeIcon = activeIcon;
            this.inactiveIcon = inactiveIcon;
            this.collapsible = collapsible;
            this.allowedWhenRestricted = allowedWhenRestricted;
            this.subscriberOnly = subscriberOnly;

            this.toggled = toggled;
            this.clickListener = clickListener;

            this.isHeader = isHeader;

            this.buttonId = id;
        }

    }

    /**
     * Its getIndex() is used as the drawable id of the header's flag.
     */
    LanguageEntry language;

    /**
     * APPS reordered with the current app first; entry i matches child i of appRow.
     */
    final ArrayList<AppEntry> appList = new ArrayList<>();
    public static final AppEntry[] APPS = {
            new AppEntry("TorteTor Original", "original", "com.example.tortetor", DrawableIds.originalAppIcon),
            new AppEntry("TorteTor SLS", "sls", "com.example.ghosttubesls", DrawableIds.slsAppIcon),
            new AppEntry("TorteTor VOX", "vox", "com.tortetor.vox", DrawableIds.voxAppIcon),
            new AppEntry("TorteTor SEER", "seer", "com.tortetor.seer", DrawableIds.seerAppIcon)
    };

    /**
     * Counted by setMenuButtons; when it is zero the expand button is hidden.
     */
    public int collapsibleCount = 0;

    LinearLayout buttonBar;

    LinearLayout appRow;

    /**
     * After rebuildButtons, entry i matches child i of buttonBar; refreshVisibility relies on that
     * index match.
     */
    final ArrayList<MenuButton> buttons = new ArrayList<>();
    /**
     * Set by setLanguage and cleared once a header's flag has been redrawn.
     */
    boolean languageChanged = false;

    boolean restricted = false;
    boolean subscribed = false;
    boolean expanded = false;
    boolean open = false;

    public GTMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        language = LanguageAdapter.languages[0];
        setup(context);
    }


    /**
     * Changes only alpha, so the bar keeps its layout space even when it is fully transparent.
     */
    private void setMenuAlpha(int count)
    {
        buttonBar.setAlpha(count > 0 ? 1.0f : 0);
    }
    /**
     * Hides every app title and every entry except index 0, the current app, and runs even when
     * the list is not open.
     */
    public void closeMenu()
    {
        open = false;

        for(int i = 0; i < appList.size(); i++)
        {
            View target = appRow.getChildAt(i);
            target.findViewById(ResourceIdTable.appTitle).setVisibility(View.GONE);
            if(i > 0)
            {
                target.setVisibility(View.GONE);
            }

        }
        appRow.findViewById(ResourceIdTable.appMenuFooter).setVisibility(View.GONE);
        notifyActivity(false);
        buttonBar.setVisibility(View.VISIBLE);
        refreshVisibility();
    }

    public void collapseSubmenu()
    {
        if(!expanded)
        {
            return;
        }
        // Clearing the flag before refreshVisibility makes collapsible buttons hide again.
        expanded = false;
        refreshVisibility();
        notifyActivity(false);
        buttonBar.setBackground(null);
        // Restores the bar background that expandSubmenu made transparent.
        buttonBar.setBackground(DrawableLoader.getDrawable(getContext(), DrawableIds.menuBarBackground));
    }

    public void resetMenus()
    {
        if(expanded)
        {
            collapseSubmenu();
        }
        if(open)
        {
            closeMenu();
        }
    }

    /**
     * Walks the ContextWrapper chain to the first Activity and returns it as a MenuHost. It
     * returns null when no Activity is found, or when the cast fails because that Activity is not
     * a MenuHost.
     */
    public MenuHost getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                try
                {
                    return (MenuHost) context;
                }
                catch (Exception e)
                {
                    return null;
                }
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }




    /**
     * Rebuilds the bar's children from the buttons list. Each view is inserted at index i, so
     * child order matches the list and the expand button stays last.
     */
    public void rebuildButtons() {
        // Remove all children except the last one (the expand button)
        while (buttonBar.getChildCount() > 1) {
            buttonBar.removeViewAt(0);
        }


        for(int i = 0; i < buttons.size(); i++)
        {
            if(buttons.get(i).isHeader)
            {
                View root =
                        LayoutInflater.from(getContext())
                                      .inflate(LayoutIds.menuHeaderButton,
                                              buttonBar,
                                              false);

                root.findViewById(ResourceIdTable.menuButtonIcon)
                    .setOnClickListener(buttons.get(i).clickListener);
                // The icon's id is replaced by buttonId, so later lookups must use buttonId rather
                // than menuButtonIcon.
                root.findViewById(ResourceIdTable.menuButtonIcon).setId(buttons.get(i).buttonId);

                buttonBar.addView(root, i);
            }
            else
            {
                View root =
                        LayoutInflater.from(getContext())
                                .inflate(LayoutIds.menuButton,
                                        buttonBar,
                                        false);

                // Get parts
                TextView label =
                        root.findViewById(ResourceIdTable.menuButtonLabel);

                // Labels start hidden; refreshVisibility shows them only while expanded in
                // portrait.
                label.setVisibility(GONE);

                label.setText(buttons.get(i).label);
                label.setOnClickListener(buttons.get(i).clickListener);

                ImageButton icon =
                        root.findViewById(ResourceIdTable.menuButtonIcon);


                icon.setImageDrawable(
                        DrawableLoader.getDrawable(
                                getContext(),
                                buttons.get(i).toggled ?  buttons.get(i).activeIcon : buttons.get(i).inactiveIcon));
                icon.setOnClickListener(buttons.get(i).clickListener);

                // refreshVisibility finds this icon again through buttonId when its toggled state
                // changes.
                root.findViewById(ResourceIdTable.menuButtonIcon).setId(buttons.get(i).buttonId);

                // Add at position based on index in buttons list
                buttonBar.addView(root, i);
            }
        }

        refreshVisibility();
    }


    /**
     * Checks taps in this order: the expand button, the close button, the current app's icon, any
     * entry for the current app, and finally another app, which is launched.
     */
    @Override
    public void onClick(View v) {

        // expand/contract the bar
        if (v.getId() == ResourceIdTable.expandButton) {
            if(expanded)
            {
                collapseSubmenu();
            }
            else
            {
                expandSubmenu();
            }
            return;
        }


        // close button
        if(v.getId() == ResourceIdTable.closeMenuButton)
        {
            closeMenu();
            return;
        }

        // user tapped the home icon -> toggle menu
        if (appRow.getChildAt(0).findViewById(ResourceIdTable.appIcon) == v) {
            toggleMenu();
            return;
        }

        // user tapped the current app -> toggle menu
        if ((v.getId() == ResourceIdTable.originalAppButton && TorteTor.appName.equals("original")) ||
                (v.getId() == ResourceIdTable.slsAppButton && TorteTor.appName.equals("sls")) ||
                (v.getId() == ResourceIdTable.voxAppButton && TorteTor.appName.equals("vox")) ||
                (v.getId() == ResourceIdTable.seerAppButton && TorteTor.appName.equals("seer")))
        {
            toggleMenu();
            return;
        }

        // else user selected another app -> open its package
        closeMenu();
        String targetPkg;

        // Any id that is not the SLS, VOX or SEER button falls back to the package for the
        // "original" key. For example, a tap on the SEER button skips the first two choices and
        // ends on the third assignment.
        targetPkg = v.getId() == ResourceIdTable.slsAppButton ? "com.example.ghosttubesls" : "com.example.tortetor";
        targetPkg = v.getId() == ResourceIdTable.voxAppButton ? "com.tortetor.vox" : targetPkg;
        targetPkg = v.getId() == ResourceIdTable.seerAppButton ? "com.tortetor.seer" : targetPkg;

        // If getting or starting the launch intent throws, for example because an uninstalled
        // package has no launch intent, the catch opens AppInstallerActivity with the package name
        // in the "app" extra.
        try
        {
            Intent launch = getContext().getPackageManager().getLaunchIntentForPackage(targetPkg);

            getContext().startActivity(launch);
        }
        catch(Exception e)
        {
            Intent intent = new Intent(getContext(), AppInstallerActivity.class);
            intent.putExtra("app", targetPkg);
            getContext().startActivity(intent);
        }


    }

    /**
     * Closing is always allowed, but opening is refused while restricted. The submenu is collapsed
     * first so the list and the expanded bar never show together.
     */
    public void toggleMenu() {
        if(open)
        {
            closeMenu();
            return;
        }

        if(restricted)
        {
            return;
        }

        collapseSubmenu();
        open = true;
        // Switch visibilities
        for(int i = 0; i < appList.size(); i++)
        {
            View target = appRow.getChildAt(i);
            target.findViewById(ResourceIdTable.appTitle).setVisibility(View.VISIBLE);
            target.setVisibility(View.VISIBLE);
        }
        appRow.findViewById(ResourceIdTable.appMenuFooter).setVisibility(View.VISIBLE);
        buttonBar.setVisibility(View.GONE);
        notifyActivity(true);
    }



    public void expandSubmenu() {
        if(expanded)
        {
            return;
        }
        // Closes the app list first so only one of the two is shown.
        closeMenu();
        expanded = true;
        refreshVisibility();
        notifyActivity(true);
        buttonBar.setBackgroundColor(Color.TRANSPARENT);
    }


    /**
     * Starts visibilityTarget at the button count plus one for the expand button, and takes one
     * away for each child it hides. Rules are checked in order: subscriber-only, then restriction,
     * then collapsibility, so a subscriber-only button shows whenever subscribed. Example: with
     * three buttons (one subscriber-only while unsubscribed, one collapsible while collapsed, one
     * plain) and collapsibleCount 1, the target goes 4, then 3, then 2, so the bar stays opaque.
     */
    public void refreshVisibility()
    {
        int visibilityTarget = 1 + buttons.size();

        for(int i = 0; i < buttons.size(); i++)
        {
            if(buttons.get(i).subscriberOnly && subscribed)
            {
                buttonBar.getChildAt(i).setVisibility(View.VISIBLE);
            }
            else if(buttons.get(i).subscriberOnly && !subscribed)
            {
                buttonBar.getChildAt(i).setVisibility(View.GONE);
                visibilityTarget--;
            }
            else if(!buttons.get(i).allowedWhenRestricted && restricted)
            {
                // The button should not be visible while restricted
                buttonBar.getChildAt(i).setVisibility(View.GONE);
                visibilityTarget--;
            }
            else if(!buttons.get(i).collapsible && !restricted)
            {
                // The button is set up so its not collapsible, and we are not restricted
                buttonBar.getChildAt(i).setVisibility(View.VISIBLE);
            }
            else if(buttons.get(i).collapsible && !expanded)
            {
                // The button should not be visible while COLLAPSED
                buttonBar.getChildAt(i).setVisibility(View.GONE);
                visibilityTarget--;
            }
            else if(buttons.get(i).collapsible && expanded)
            {
                // The button should be visible while EXPANDED
                buttonBar.getChildAt(i).setVisibility(View.VISIBLE);
            }
            else
            {
                // Reached for a non-collapsible button that is allowed while restricted, with
                // restricted on.
                buttonBar.getChildAt(i).setVisibility(View.VISIBLE);
            }
            if(buttons.get(i).isHeader && languageChanged)
            {
                buttonBar.getChildAt(i).findViewById(ResourceIdTable.languageFlag).setBackground(DrawableLoader.getDrawable(this.getContext(),language.getIndex()));
                // Clearing the flag here means only the first header child in the list gets the
                // new flag.
                languageChanged = false;
            }

            // The label step is in the else branch, so on a pass that redraws the icon the label
            // keeps its previous visibility.
            if(buttons.get(i).iconChanged)
            {
                ((ImageButton)buttonBar.getChildAt(i).
                        findViewById(buttons.get(i).buttonId)).
                        setImageDrawable(
                                DrawableLoader.getDrawable(
                                        this.getContext(),
                                        buttons.get(i).toggled ? buttons.get(i).activeIcon : buttons.get(i).inactiveIcon));
                buttons.get(i).iconChanged = false;
            }
            else
            {
                if(expanded &&  this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    buttonBar.getChildAt(i).findViewById(ResourceIdTable.menuButtonLabel).setVisibility(View.VISIBLE);
                }
                else
                {
                    buttonBar.getChildAt(i).findViewById(ResourceIdTable.menuButtonLabel).setVisibility(View.GONE);
                }

            }

        }

        // The expand button, the last child, hides while restricted or when there are no
        // collapsible buttons, and each case takes one from the count.
        if(restricted)
        {
            buttonBar.getChildAt(buttonBar.getChildCount()-1).setVisibility(View.GONE);
            visibilityTarget--;
        }
        else
        {
            buttonBar.getChildAt(buttonBar.getChildCount()-1).setVisibility(collapsibleCount > 0 ? View.VISIBLE : View.GONE);
            if(collapsibleCount == 0)
            {
                visibilityTarget--;
            }
        }

        ((ImageButton) buttonBar.findViewById(ResourceIdTable.expandButton)).
                setImageDrawable(DrawableLoader.getDrawable(
                        this.getContext(),
                        expanded ? DrawableIds.collapseIcon : DrawableIds.expandIcon));

        // While expanded in portrait, the current app's name is shown next to its icon.
        if(expanded && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            appRow.getChildAt(0).findViewById(ResourceIdTable.appTitle).setVisibility(View.VISIBLE);
        }
        else
        {
            appRow.getChildAt(0).findViewById(ResourceIdTable.appTitle).setVisibility(View.GONE);
        }


        // Copied into an effectively final local so the lambda can capture it; a count of zero
        // makes the bar transparent.
        int finalVisibilityTarget = visibilityTarget;
        getActivity().runOnUiThread(() -> setMenuAlpha(finalVisibilityTarget));

    }

    public void setLanguage(LanguageEntry entry){
        language = entry;
        languageChanged = true;
        refreshVisibility();
    }

    /**
     * Copies the caller's list, so later changes to that list do not affect the bar, then recounts
     * collapsible buttons and rebuilds the views.
     */
    public void setMenuButtons(ArrayList<MenuButton> buttons)
    {
        this.buttons.clear();
        this.buttons.addAll(buttons);
        collapsibleCount = 0;
        for(int i =0; i < this.buttons.size(); i++){
            if(this.buttons.get(i).collapsible)
            {
                collapsibleCount++;
            }
        }
        rebuildButtons();
    }


    /**
     * Inflates the layout and removes the first child of appRow, so app entries take indexes 0 to
     * n-1 ahead of the row's other children, such as the footer. Two passes put the current app
     * first and the rest in APPS order. For example, with appName "vox" the order is vox,
     * original, sls, seer.
     */
    public void setup(Context context) {
        
        inflate(context, LayoutIds.gtMenu, this);

        appRow = findViewById(ResourceIdTable.appMenu);
        appRow.removeViewAt(0);

        appList.clear();
        for(AppEntry app : APPS)
        {
            if(app.key.equals(TorteTor.appName))
            {
                appList.add(app);
            }
        }
        for(AppEntry app : APPS)
        {
            if(!app.key.equals(TorteTor.appName))
            {
                appList.add(app);
            }
        }

        for (int i = 0; i < appList.size(); i++)
        {
            View root = LayoutInflater.from(context)
                    .inflate(LayoutIds.appMenuItem,
                            appRow,
                            false);

            root.setTag(appList.get(i).packageName);

            TextView label = root.findViewById(ResourceIdTable.appTitle);
            label.setText(appList.get(i).title);
            label.setVisibility(View.GONE);

            ImageButton icon = root.findViewById(ResourceIdTable.appIcon);

            icon.setImageDrawable(DrawableLoader.getDrawable(
                    getContext(), appList.get(i).iconRes));
            icon.setOnClickListener(this);
            // Gives each icon a per-app id that onClick uses to tell the apps apart; an unknown
            // key gets the original-app id.
            switch (appList.get(i).key)
            {
                case "sls":
                    root.findViewById(ResourceIdTable.appIcon).setId(ResourceIdTable.slsAppButton);
                    break;
                case "vox":
                    root.findViewById(ResourceIdTable.appIcon).setId(ResourceIdTable.voxAppButton);
                    break;
                case "seer":
                    root.findViewById(ResourceIdTable.appIcon).setId(ResourceIdTable.seerAppButton);
                    break;
                default:
                    root.findViewById(ResourceIdTable.appIcon).setId(ResourceIdTable.originalAppButton);
                    break;
            }
            // The title has no per-app id: a tap on it counts as one on its icon.
            root.findViewById(ResourceIdTable.appTitle).setOnClickListener(v -> onClick(icon));

            appRow.addView(root, i);

            // At start only the current app's entry shows; toggleMenu shows the rest.
            if (!appList.get(i).key.equals(TorteTor.appName)) {
                root.setVisibility(View.GONE);
            }
        }
        appRow.findViewById(ResourceIdTable.appMenuFooter).setVisibility(View.GONE);

        appRow.findViewById(ResourceIdTable.closeMenuButton).setOnClickListener(this);

        buttonBar = findViewById(ResourceIdTable.buttonBar);
        rebuildButtons();

        // Wired after rebuildButtons, which keeps the expand button in place and only removes the
        // children before it.
        buttonBar.findViewById(ResourceIdTable.expandButton).setOnClickListener(this);

        }

        /**
         * Flips the button's state and marks its icon for redraw. The refresh is posted to the UI
         * thread, so this can be called from other threads.
         */
        public void toggleIcon(int index, Activity activity)
        {
            buttons.get(index).toggled = !buttons.get(index).toggled;
            buttons.get(index).iconChanged = true;
            activity.runOnUiThread(this::refreshVisibility);
        }
    /**
     * The new flag takes effect on the refresh posted to the UI thread.
     */
    public void setSubscribed(boolean val)
    {
        subscribed = val;
        getActivity().runOnUiThread(this::refreshVisibility);
    }

    public void setRestricted(boolean val)
    {
        restricted = val;
        getActivity().runOnUiThread(this::refreshVisibility);
    }

    /**
     * Does nothing when no MenuHost activity is found.
     */
    public void notifyActivity(boolean open)
    {
        MenuHost activity = getActivity();

        if(activity == null)
        {
           return;
        }
        activity.setMenuOpen(open);
    }
}
