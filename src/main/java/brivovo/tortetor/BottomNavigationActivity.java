/*
 * Runs a bottom-navigation screen in which each tab key owns a stack of fragments and a matching
 * stack of action bar titles, all shown in the one nav_host_fragment container. A tap on the nav
 * bar reaches onNavigationItemSelected, which calls selectTab. selectTab either creates the tab's
 * root fragment or shows the top of its stack again. pushFragment adds screens to the current tab,
 * and back or up navigation removes them through popFragment. updateActionBar reads the top title
 * and the stack depth after every change. Only the current tab key survives recreation, so the
 * stacks start empty each time the activity is created.
 */
package brivovo.tortetor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.ui.AppBarConfiguration;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import brivovo.tortetor.ui.community.CommunityFragment;
import brivovo.tortetor.ui.community.PostFragment;
import brivovo.tortetor.ui.library.LibraryFragment;
import brivovo.tortetor.ui.profile.CreateAccountActivity;
import brivovo.tortetor.ui.profile.ProfileFragment;
import brivovo.tortetor.ui.store.StoreFragment;

/**
 * Acts as its own nav bar listener, so selecting an item calls onNavigationItemSelected below.
 */
public class BottomNavigationActivity extends AppCompatActivity
        implements BottomNavigationView.OnNavigationItemSelectedListener {

    private BottomNavigationView bottomNavigationView;
    /**
     * Per-tab fragment back stacks; index 0 is the tab's root fragment, which onActivityResult and
     * onOptionsItemSelected cast to a concrete fragment type.
     */
    private HashMap<String,Stack<Fragment>> tabFragmentStacks;
    /**
     * Kept in step with tabFragmentStacks: every push or pop on one is matched on the other, so
     * the top title belongs to the top fragment.
     */
    private HashMap<String,Stack<String>> tabTitleStacks;
    /**
     * Key of the visible tab, one of the keys put into the maps below; null until restored from
     * saved state or defaulted in onCreate.
     */
    private String currentTab;

    //This is for checking whether the keyboard should be down after a touch even in other parts of screen
    public long lastTouchTime=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TorteTor.log("BottomNav", "OnCreate");

        // Restored before selectTab runs below so a recreated activity reopens the same tab; the
        // framework's own later call to onRestoreInstanceState only reassigns the same value.
        if(savedInstanceState!=null){
            onRestoreInstanceState(savedInstanceState);
        }
        TorteTor.log("BottomNav", "set content layout");

        setContentView(R.layout.activity_bottom_navigation);
        // Keeps the navigation bar colour call off devices older than Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getColor(R.color.colorBlack));
        }

        //Initate bottom nav bar
        TorteTor.log("BottomNav", "Initiate bottom nav");

        bottomNavigationView = findViewById(R.id.nav_view);

        //Set up top actionbar
        TorteTor.log("BottomNav", "Set up app bar");

        Set<Integer> topLevelDestinations = new HashSet<>();
        topLevelDestinations.add(R.id.navigation_library);
        topLevelDestinations.add(R.id.navigation_close);
        topLevelDestinations.add(R.id.navigation_store);
        new AppBarConfiguration.Builder(topLevelDestinations).build();

        // Determine Tabs
        TorteTor.log("BottomNav", "Prepare stacks");

        // Stacks start empty; a tab's root fragment is only created when selectTab first finds its
        // stack empty.
        if (tabFragmentStacks==null){
            tabFragmentStacks = new HashMap<>();
            tabFragmentStacks.put("tab_home", new Stack<Fragment>());
            tabFragmentStacks.put("tab_community", new Stack<Fragment>());
            tabFragmentStacks.put("tab_close", new Stack<Fragment>());
            tabFragmentStacks.put("tab_store", new Stack<Fragment>());
            tabFragmentStacks.put("tab_profile", new Stack<Fragment>());
            tabTitleStacks = new HashMap<>();
            tabTitleStacks.put("tab_home", new Stack<String>());
            tabTitleStacks.put("tab_community", new Stack<String>());
            tabTitleStacks.put("tab_close", new Stack<String>());
            tabTitleStacks.put("tab_store", new Stack<String>());
            tabTitleStacks.put("tab_profile", new Stack<String>());
        }


        //Handle nav item clicked
        TorteTor.log("BottomNav", "Add on item selected listener");

        bottomNavigationView.setOnNavigationItemSelectedListener(this);

        // Non-null here only when a saved tab key was restored above.
        if (currentTab == null) {
            // Launch first tab!
            TorteTor.log("BottomNav", "No current tab selected - launching videos");

            currentTab = "tab_home";
        }else {
            TorteTor.log("BottomNav", "Current tab is: "+currentTab);
        }

        selectTab(currentTab);


        // Hides the up arrow at launch; the catch covers a theme with no support action bar, where
        // getSupportActionBar() returns null.
        try{
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }catch (Exception e){}

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TorteTor.log("BottomNav", "onSavedInstanceState");
        // Only the tab key is saved, not the stacks or titles, so after recreation selectTab
        // rebuilds that tab's root fragment from scratch.
        outState.putString("mCurrentTab", currentTab);
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        TorteTor.log("BottomNav", "onRestoreInstanceState");
        currentTab = inState.getString("mCurrentTab");
    }

    public void onCreatePost(){

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Request code 1 matches openCreateAccount; the result only reaches the profile root
        // fragment when the profile tab is current.
        if (requestCode==1){
            //Creating a new Account on Profile fragment
            if (resultCode==Activity.RESULT_OK && currentTab.equals("tab_profile")){
                ((ProfileFragment)tabFragmentStacks.get(currentTab).get(0)).onAccountCreated();

            }

        }else if (requestCode==7){
            // Code 7 results carry a parcelable "post" extra, which opens as a PostFragment on top
            // of the current tab.
            if (resultCode==Activity.RESULT_OK){

                Post post = data.getParcelableExtra("post");

                // Pushed with an empty title, so the action bar shows no title while the up arrow
                // is on, because the stack depth is now above 1.
                pushFragment(new PostFragment(post),true,"");

            }
        }
    }

    /**
     * Request code 1 routes the result back to onActivityResult; the new screen slides up while
     * this one holds still.
     */
    public void openCreateAccount(){
        Intent intent = new Intent(this, CreateAccountActivity.class);
        startActivityForResult(intent,1);
        overridePendingTransition(R.anim.swipeup,R.anim.hold);
    }

    public void openSettings(){

        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.swipeup,R.anim.hold);

    }

    /**
     * Removes the top fragment of the current tab and shows the one beneath it, adjusting the
     * action bar to match.
     */
    public void popFragment() {

        //Get Current tab stack size
        if (tabFragmentStacks.get(currentTab).size()==1){
            // With one entry, finish() is requested but the code below still runs; the lookup at
            // index size-2 then throws, is caught and logged, so the stack is left unpopped.
            TorteTor.log("BottomNavActivity","Stacks are 1... finish()");
            finish();
        }

        try {
            TorteTor.log("BottomNavActivity","Total in stack: "+tabFragmentStacks.get(currentTab).size());
            TorteTor.log("BottomNavActivity","Changing to stack#: "+(tabFragmentStacks.get(currentTab).size()-2));
            // The element below the top is read before popping; for a stack of 3, index 1 becomes
            // visible and index 2 is removed.
            Fragment fragment = tabFragmentStacks.get(currentTab).elementAt(tabFragmentStacks.get(currentTab).size() - 2);
            tabFragmentStacks.get(currentTab).pop();
            // The title is popped together with the fragment so the two stacks stay the same
            // depth.
            tabTitleStacks.get(currentTab).pop();

            /*
             * We have the target fragment in hand.. Just show it
             */
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Replacing the container swaps out the popped fragment; the back stack lives in
            // tabFragmentStacks, not in the FragmentManager.
            transaction.replace(R.id.nav_host_fragment,fragment);
            transaction.commit();

            // Check fragment and update ActionBar title
            updateActionBar();

        } catch (Exception e) {
            TorteTor.log("BottomNavActivity","Exception popping stack...");
            e.printStackTrace();
        }

    }

    /**
     * With add false the fragment is only displayed: the stacks and title are unchanged, so
     * updateActionBar still reflects the previous top. Any exception, such as a current tab key
     * with no stack, is swallowed.
     */
    public void pushFragment(Fragment fragment, boolean add, String title){

        try {
            TorteTor.log("BottomNav", "Push fragment...");
            if (add) {
                tabFragmentStacks.get(currentTab).push(fragment);
                tabTitleStacks.get(currentTab).push(title);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.nav_host_fragment, fragment);
            transaction.commit();

            updateActionBar();
        }catch (Exception e){}


    }

    /**
     * Pushes onto the named tab, but updateActionBar reads currentTab; selectTab sets currentTab
     * first, so the two agree when called from there.
     */
    public void pushFragmentToTab(String tab,Fragment fragment, boolean add, String title){
        try {
            TorteTor.log("BottomNav", "Push fragment...");
            if (add) {
                tabFragmentStacks.get(tab).push(fragment);
                tabTitleStacks.get(tab).push(title);

            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.nav_host_fragment, fragment);
            transaction.commit();

            updateActionBar();
        }catch (Exception e){}
    }

    public void selectTab(String tab){
        try {
            //Push a fragment into the stack using custom method
            TorteTor.log("BottomNav", "SelectedTab is now " + tab);
            // Set before any push so updateActionBar reads the new tab's stacks.
            currentTab = tab;
            // An empty stack means the tab has never been shown; a key without a branch below,
            // such as tab_close, gets no fragment here.
            if (tabFragmentStacks.get(currentTab).size() == 0) {
                TorteTor.log("BottomNav", "Inititating fragment... " + tab);

                //no Fragment
                //Navigate to respective section
                if (tab.equals("tab_home")) {
                    pushFragmentToTab(tab, new LibraryFragment(), true, getString(R.string.Videos));

                } else if (tab.equals("tab_community")) {
                    pushFragmentToTab(tab, new CommunityFragment(), true, getString(R.string.Community));

                } else if (tab.equals("tab_store")) {
                    pushFragmentToTab(tab, new StoreFragment(), true, getString(R.string.Store));

                } else if (tab.equals("tab_profile")) {
                    pushFragmentToTab(tab, new ProfileFragment(), true, getString(R.string.Profile));
                }

            }else{
                TorteTor.log("BottomNav", "Fragment already initialised...");
                // Shows the existing top again without pushing it a second time; the title
                // argument is ignored because add is false.
                pushFragmentToTab(tab, tabFragmentStacks.get(tab).lastElement(), false,"NoTitleNeeded");
            }

            // Update menu options to the correct tab
            invalidateOptionsMenu();

        }catch (Exception e){}
    }

    public void showProfileTab(){
        // Setting the selected id fires this activity's listener, which switches to the profile
        // tab and highlights its item.
        bottomNavigationView.setSelectedItemId(R.id.navigation_profile);
    }

    public void updateActionBar(){
        try {
            // Shows the title at the top of the current tab's title stack; an empty stack makes
            // get(-1) throw, which is swallowed.
            getSupportActionBar().setTitle(tabTitleStacks.get(currentTab).get(tabTitleStacks.get(currentTab).size() - 1));
            // The up arrow appears only above the root; for example, root plus one PostFragment is
            // depth 2, so it shows.
            if (tabFragmentStacks.get(currentTab).size()>1){
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }else{
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
            }
        }catch (Exception e){}

    }

    /**
     * Called when nav bar is selected, and also when app bar X is selected
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returning true lets the nav bar highlight the tapped item; unknown ids return false and
        // leave the selection unchanged.
        TorteTor.log("BottomNav", "OnNavItemSelected() " + item.getItemId());

        // Handle navigation selection

        if (item.getItemId() == R.id.navigation_close){
            finish();
            return true;

        }else if (item.getItemId() == R.id.navigation_library){
            selectTab("tab_home");
            return true;

        }else if (item.getItemId() == R.id.navigation_community){
            selectTab("tab_community");
            return true;

        }else if (item.getItemId() == R.id.navigation_store){
            selectTab("tab_store");
            return true;

        }else if (item.getItemId() == R.id.navigation_profile){
            selectTab("tab_profile");
            return true;
        }

        return false;
    }


    //This lets us close the keyboard after touches on other parts of the screen
    @Override
    public boolean dispatchTouchEvent(MotionEvent touchEvent) {
        // Down time is recorded so the up event can measure how long the press lasted.
        if (touchEvent.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchTime = System.currentTimeMillis();
        } else if (touchEvent.getAction() == MotionEvent.ACTION_UP) {
            final long now = System.currentTimeMillis();
            final View currentFocus = getCurrentFocus();
            // Hides the keyboard only for quick taps while some view has focus: down at 1000 ms
            // and up at 1150 ms gives 150 < 200, so it hides. There is no position check, so this
            // also applies to taps on the focused view itself.
            if (currentFocus != null && (now - lastTouchTime) < 200) {
                TorteTor.log("BottomNavActivity", "Touch event with keyboard detected...");
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }

        }
        // The event is always passed on, so views still receive every touch.
        return super.dispatchTouchEvent(touchEvent);
    }


    @Override
    public void onBackPressed() {
        try{
            // At the tab's root the activity closes; deeper stacks drop one level through
            // popFragment.
            if (tabFragmentStacks.get(currentTab).size()==1){
                finish();
                // MAIn activity popped
            }else {
                popFragment();
            }
        }catch (Exception e){

        }
    }


    /**
     * Inflates the full menu; onPrepareOptionsMenu then removes the items the current tab does not
     * use.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main,menu);
        return true;
    }

    /**
     * Runs before the menu shows and again after invalidateOptionsMenu in selectTab. addAction is
     * always removed. Of the other four ids, home keeps settings and delete, store keeps restore
     * purchase, community keeps create post, and any other tab keeps none.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.removeItem(R.id.addAction);
        if (currentTab.equals("tab_home")){
            menu.removeItem(R.id.restorePurchaseAction);
            menu.removeItem(R.id.createPostAction);
        }else if (currentTab.equals("tab_store")){
            menu.removeItem(R.id.settingAction);
            menu.removeItem(R.id.deleteAction);
            menu.removeItem(R.id.createPostAction);
        }else if (currentTab.equals("tab_community")){
            menu.removeItem(R.id.restorePurchaseAction);
            menu.removeItem(R.id.settingAction);
            menu.removeItem(R.id.deleteAction);
        }else{
            menu.removeItem(R.id.restorePurchaseAction);
            menu.removeItem(R.id.settingAction);
            menu.removeItem(R.id.deleteAction);
            menu.removeItem(R.id.createPostAction);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow turned on by updateActionBar, so it shares
        // onBackPressed's path.
        switch (item.getItemId()) {
            case R.id.settingAction:
                openSettings();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.createPostAction:
                onCreatePost();
                return true;
            case R.id.restorePurchaseAction:
                // Targets the store tab's root fragment; if that tab was never opened, its stack
                // is empty, get(0) throws, and the tap does nothing.
                try{
                    ((StoreFragment) tabFragmentStacks.get("tab_store").get(0)).refreshButton(null);
                }catch (Exception e){}

                return true;
            case R.id.deleteAction:
                // Same pattern for the home tab's root library fragment.
                try{
                    ((LibraryFragment) tabFragmentStacks.get("tab_home").get(0)).onDeleteButtonClick(null);
                }catch (Exception e){}

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
