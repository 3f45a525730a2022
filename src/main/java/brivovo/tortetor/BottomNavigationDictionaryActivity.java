/*
 * Both fragments are created once and kept in fields. Switching tabs swaps the same instances into
 * the container, and the menu actions reach whichever one currentTab names. deleteVisible is a
 * single flag for the shown tab and is reset on each switch. showMessage and showAddWordDialog let
 * other code reach the activity's alert and the word fragment's dialog.
 */
package brivovo.tortetor;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tortetor.utils.TorteTor;

/**
 * Hosts the custom word list (first tab) and the dictionary log (second tab). The menu toggles the
 * delete buttons of the tab shown and clears it after a confirmation.
 */
public class BottomNavigationDictionaryActivity extends AppCompatActivity
{
    /**
     * The tab ids are also the bottom-navigation item ids, and the action ids are the options-menu
     * item ids. The listener passes getItemId straight into selectTab, and onOptionsItemSelected
     * compares against these ids.
     */
    static final int TAB_CUSTOM_WORDS = 1, TAB_LOG = 2, ACTION_EDIT = 3, ACTION_CLEAR = 4;

    final CustomWordFragment customWordFragment = new CustomWordFragment();
    final DictionaryLogFragment logFragment = new DictionaryLogFragment();
    int currentTab = TAB_CUSTOM_WORDS;
    boolean deleteVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dictionary);

        BottomNavigationView navigation = findViewById(R.id.dictionaryNavigation);
        // Each item's id is its tab constant, which is how a tapped item maps back to a tab.
        navigation.getMenu().add(Menu.NONE, TAB_CUSTOM_WORDS, 0, TorteTor.getLocalizedString(this, "CustomWords")).setIcon(R.drawable.tab_icon);
        navigation.getMenu().add(Menu.NONE, TAB_LOG, 1, TorteTor.getLocalizedString(this, "DictionaryLog")).setIcon(R.drawable.tab_icon);
        navigation.setOnItemSelectedListener(item -> selectTab(item.getItemId()));
        // Shows the first tab at start without waiting for a tap.
        selectTab(TAB_CUSTOM_WORDS);
    }

    boolean selectTab(int tab)
    {
        currentTab = tab;
        // Reset on every switch, so the first Edit on the new tab turns delete buttons on. The
        // fragments' own delete state is not touched here.
        deleteVisible = false;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.dictionaryContainer, tab == TAB_LOG ? logFragment : customWordFragment)
                .commitNow();
        // Returning true lets the navigation view mark the item as selected.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(Menu.NONE, ACTION_EDIT, 0, TorteTor.getLocalizedString(this, "Edit"));
        menu.add(Menu.NONE, ACTION_CLEAR, 1, TorteTor.getLocalizedString(this, "Clear"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == ACTION_EDIT)
        {
            // Toggled, then pushed only to the fragment on screen; the hidden tab's fragment is
            // not updated.
            deleteVisible = !deleteVisible;
            if(currentTab == TAB_LOG) logFragment.setDeleteVisible(deleteVisible);
            else customWordFragment.setDeleteVisible(deleteVisible);
            return true;
        }
        if(item.getItemId() == ACTION_CLEAR)
        {
            new AlertDialog.Builder(this)
                    .setTitle(TorteTor.getLocalizedString(this, "Clear"))
                    .setMessage(TorteTor.getLocalizedString(this, "ActionCannotBeUndone"))
                    .setPositiveButton(TorteTor.getLocalizedString(this, "yes"), (dialog, which) -> {
                        // currentTab is read when Yes is tapped, not when the dialog opened.
                        if(currentTab == TAB_LOG) logFragment.clearLog();
                        else customWordFragment.clearWords();
                    })
                    .setNegativeButton(TorteTor.getLocalizedString(this, "no"), null)
                    .show();
            return true;
        }
        // Other item ids go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    public void showMessage(String title, String message)
    {
        TorteTor.showTitledAlert(this, title, message);
    }

    public void showAddWordDialog()
    {
        customWordFragment.showAddWordDialog();
    }
}
