/*
 * Keeps a user word list backed by a file of one word per line. onCreateView loads the dictionary
 * cache into knownWords, reads the file into wordLog and hands that list to a WordListAdapter,
 * which then adds, removes and saves entries. An entry is flagged as a duplicate when isKnownWord
 * finds it in the dictionary or among earlier entries. showAddWordDialog opens a text dialog only
 * below 50 words and with a subscription, and its Save button checks the text and posts the word
 * to the adapter on the UI thread.
 */
package brivovo.tortetor;

import app.camera.LanguageAdapter;
import app.camera.LanguageEntry;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.tortetor.utils.TorteTor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;

public class CustomWordFragment extends Fragment
{

    /**
     * Keys are lower-cased words from the dictionary's secondary-language column; only presence
     * matters, and every value is true. loadDictionary adds to it without clearing it, so
     * rebuilding the view keeps earlier keys.
     */
    final Hashtable<String, Boolean> knownWords = new Hashtable<>();
    LanguageEntry primaryLanguage, secondaryLanguage;
    WordListAdapter wordAdapter;
    /**
     * The adapter is given this same list object, so its add, remove and clear calls change
     * wordLog directly; isKnownWord scans it for duplicates.
     */
    final ArrayList<WordEntry> wordLog = new ArrayList<>();
    ListView wordListView;

    public static class WordEntry
    {
        final String word;
        final boolean duplicate;
        public WordEntry(String newWord, boolean newDuplicate)
        {
            word = newWord;
            duplicate = newDuplicate;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.log_fragment, container, false);

        loadDictionary();

        wordLog.clear();
        File file = TorteTor.getCustomLogFile(getContext());

        // Without a log file the list starts empty.
        if(file != null) try(FileInputStream fis = new FileInputStream(file);
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(fis)))
        {
            String inputString = inputReader.readLine();

            while(inputString != null)
            {
                // isKnownWord runs before this entry is appended, so it sees only earlier lines: a
                // file with "cat" then "Cat" flags only the second, unless the dictionary already
                // holds "cat".
                wordLog.add(new WordEntry(inputString, isKnownWord(inputString)));

                // A failed read ends the loop but keeps the lines already read, while a failure
                // opening the file falls to the outer catch and leaves the list empty.
                try
                {
                    inputString = inputReader.readLine();
                } catch (Exception ignored)
                {
                    inputString = null;
                }
            }

        }catch (Exception ignored)
        {

        }

        wordListView = view.findViewById(R.id.LogView);

        wordAdapter = new WordListAdapter(getContext(), wordLog, wordListView);
        wordListView.setAdapter(wordAdapter);

        return view;
    }

    private void addWordToList(String word)
    {
        // The duplicate flag is computed before the adapter appends the entry, so the word is
        // compared only with existing entries; the adapter then rewrites the file.
        wordAdapter.addWord(new WordEntry(word, isKnownWord(word)));

        wordListView.invalidate();
    }

    private void showKeyboard(EditText editText)
    {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void showKeyboardOnFocus(EditText editText, View view, boolean hasFocus)
    {
        // post defers the keyboard request to a later turn of the UI thread instead of running it
        // inside the focus callback; hasFocus is not checked, so losing focus posts it too.
        editText.post(() -> showKeyboard(editText));
    }

    private void hideKeyboardAndCancel(DialogInterface dialog)
    {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        dialog.cancel();
    }

    private void onSaveWord(EditText editText, DialogInterface dialog, int which)
    {
        String word = editText.getText().toString();

        // Any of . ? ! & < > or a double quote rejects the word; the alert's callback cancels the
        // dialog, so the entry is dropped rather than returned for editing.
        if(word.contains(".") || word.contains("?") || word.contains("!") || word.contains("&") || word.contains("<") || word.contains(">") || word.contains("\""))
        {
            TorteTor.showAlertCallback(getContext(), "NoSpecialCharacters", () -> hideKeyboardAndCancel(dialog));
        }
        else
        {
            if(!word.equals("")) addWordOnUiThread(getContext(), word);
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            dialog.cancel();
        }

    }

    private void onCancelWord(DialogInterface dialog, int which)
    {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        dialog.cancel();
    }

    public void addWordOnUiThread(Context context, String word)
    {
        ((Activity)context).runOnUiThread(() -> addWordToList(word));
    }

    public void clearWords()
    {
        wordLog.clear();
        wordAdapter.clearWords();
    }

    public boolean isKnownWord(String word)
    {
        // dictionary words are stored in lower case
        if(knownWords.get(word.toLowerCase()) != null) return true;

        for(WordEntry entry : wordLog)
        {
            if(entry.word.equalsIgnoreCase(word)) return true;
        }

        return false;
    }

    /**
     * Parses the pipe-separated dictionary cache: the first non-empty line is a header whose
     * fields from index 3 on are language codes, and every later line adds its secondary-language
     * field. With header "A|B|C|L1|L2" and current language code "L2", secondaryColumn is 4 and a
     * row "x|y|z|House|Haus" stores "haus".
     */
    void loadDictionary()
    {
        primaryLanguage = LanguageAdapter.defaultLanguage;
        secondaryLanguage = LanguageAdapter.currentLanguage;

        try
        {
            File dicCache = TorteTor.getInstance().mediaCache.getFile("/dictionary.txt");

            // With no cache file, knownWords stays as it was, so only repeats within the log count
            // as duplicates.
            if(dicCache == null || !dicCache.exists()) return;

            boolean firstLine = true;

            int primaryColumn = 0, secondaryColumn = 0;

            String dicData = TorteTor.readStream(Files.newInputStream(dicCache.toPath()));

            String[] lines = dicData.split("\n");

            for(String line : lines)
            {
                String[] row = line.split("\\|");

                if(firstLine)
                {
                    // the first non-empty line holds the language codes of the columns
                    if(line.equals("")) continue;
                    firstLine = false;

                    for(int i = 3; i < row.length; i++)
                    {
                        if(row[i].equals(primaryLanguage.getCode())) primaryColumn = i;
                        if(row[i].equals(secondaryLanguage.getCode())) secondaryColumn = i;
                    }

                    // The scan starts at 3, so 0 can only mean no header field matched; column 3
                    // is then used.
                    if(primaryColumn == 0){ primaryColumn = 3; }
                    if(secondaryColumn == 0) secondaryColumn = 3;
                }
                else
                {
                    // A row with fewer than secondaryColumn + 1 fields, an empty one included,
                    // throws here, and the catch below stops loading at that row while keeping the
                    // words stored before it.
                    knownWords.put(row[secondaryColumn].toLowerCase(), true);
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in order: a live activity and context, the 50-word limit, then the subscription;
     * the dialog is built only if all of them pass.
     */
    public void showAddWordDialog()
    {
        BottomNavigationDictionaryActivity activity;
        Context context;

        try
        {
            activity = (BottomNavigationDictionaryActivity)getActivity();
            context = getContext();

            if(activity == null) return;
            if(context == null) return;
        }catch(Exception ignored)
        {
            return;
        }

        if(wordLog.size() >= 50)
        {
            showTooManyWordsDialog();
            return;
        }
        
        if(!TorteTor.isSubscribed())
        {
            activity.showMessage(TorteTor.getLocalizedString(context, "CustomDictionaryLogTitle")
                    , TorteTor.getLocalizedString(context, "CustomDictionaryLogError"));
            
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(TorteTor.getLocalizedString(getContext(), "AddCustomWord"));

        final EditText word = new EditText(getContext());
        word.setInputType(InputType.TYPE_CLASS_TEXT);
        word.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(20) });
        builder.setView(word);

        word.setOnFocusChangeListener((view, hasFocus) -> showKeyboardOnFocus(word, view, hasFocus));

        builder.setPositiveButton(TorteTor.getLocalizedString(getContext(), "Save"), (dialog, which) -> onSaveWord(word, dialog, which));
        builder.setNegativeButton(TorteTor.getLocalizedString(getContext(), "Cancel"), (dialog, which) -> onCancelWord(dialog, which));

        builder.show();

        // Focus is requested after show so that the field inside the visible dialog gets it;
        // SHOW_FORCED then opens the keyboard, which onSaveWord and onCancelWord toggle closed
        // again.
        word.requestFocus();
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void showTooManyWordsDialog()
    {
        TorteTor.showAlert(getContext(), TorteTor.getLocalizedString(getContext(), "TooManyCustomWordsDescription"));
    }

    public void setDeleteVisible(boolean isVisible)
    {
        wordAdapter.showDelete = isVisible;
        wordAdapter.notifyDataSetInvalidated();
    }
}
