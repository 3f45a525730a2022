/*
 * Backs the custom word ListView with the fragment's word list: one row per word plus a trailing
 * row holding the add-word button. Each add, remove or clear rewrites the whole word file through
 * saveWords before notifying the list. Button clicks call back into context, which must therefore
 * be a BottomNavigationDictionaryActivity.
 */
package brivovo.tortetor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.tortetor.utils.TorteTor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

class WordListAdapter extends BaseAdapter
{
    /**
     * Holds WordEntry objects without a type parameter, so getView and saveWords cast each
     * element; it is the same list object as the fragment's wordLog.
     */
    ArrayList words;
    final Context context;
    private final LayoutInflater inflater;
    final ListView listView;

    public final boolean stableIds = false;

    public boolean showDelete = false;

    WordListAdapter(Context context, ArrayList words, ListView listView)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);

        this.words = words;
        this.listView = listView;
    }

    private void onAddWordClicked(View view)
    {
        ((BottomNavigationDictionaryActivity)context).showAddWordDialog();
    }

    private void onDeleteWordClicked(CustomWordFragment.WordEntry entry, View view)
    {
        removeWord(entry);
        ((BottomNavigationDictionaryActivity)context).runOnUiThread(listView::invalidate);
    }

    public void addWord(CustomWordFragment.WordEntry entry)
    {
        words.add(entry);
        saveWords();
        notifyDataSetChanged();
    }

    public void clearWords()
    {
        words.clear();
        saveWords();
        notifyDataSetInvalidated();
    }

    public void removeWord(CustomWordFragment.WordEntry word)
    {
        words.remove(word);
        saveWords();
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        // Non-subscribers get one row, the add-word row. Otherwise 3 words give 4 rows, the last
        // being the add row, while 50 words give 50 rows with no add row, matching the fragment's
        // 50-word limit.
        if(!TorteTor.isSubscribed()) return 1;

        if(words == null) words = new ArrayList();
        if(words.size() >= 50) return words.size();
        else return words.size() + 1;
    }

    @Override
    public Object getItem(int i)
    {
        return null;
    }

    @Override
    public long getItemId(int i)
    {
        return 0;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        // The add row is shown at the index after the last word, for an empty list, or at every
        // position when not subscribed; its message appears only while the list is empty. Each
        // call inflates a new row instead of reusing the passed view.
        if(i == words.size() || words.size() == 0 || !TorteTor.isSubscribed())
        {
            View expand = inflater.inflate(R.layout.custom_word_expand, null);
            Button addWordButton = expand.findViewById(R.id.AddWordButton);
            TextView message = expand.findViewById(R.id.customWordsMessage);
            if(words.size() != 0) message.setVisibility(View.GONE);
            addWordButton.setOnClickListener(this::onAddWordClicked);

            return expand;
        }

        view = inflater.inflate(R.layout.custom_word_item, null);

        TextView textView = view.findViewById(R.id.customWordItemLabel);
        textView.setText((i+1) + ". " + ((CustomWordFragment.WordEntry)words.get(i)).word);

        view.findViewById(R.id.duplicate).setVisibility(((CustomWordFragment.WordEntry)words.get(i)).duplicate ? View.VISIBLE : View.INVISIBLE);

        ImageButton deleteButton = view.findViewById(R.id.customWordDeleteButton);

        CustomWordFragment.WordEntry word = (CustomWordFragment.WordEntry)words.get(i);
        deleteButton.setVisibility(showDelete ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.customWordDeleteLabel).setVisibility(deleteButton.getVisibility());
        // The listener captures this entry object, and WordEntry does not override equals, so
        // removeWord drops exactly this entry even when another has the same text.
        deleteButton.setOnClickListener(v -> onDeleteWordClicked(word, v));

        return view;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    /**
     * Rewrites the whole file from the list, one word per line, which is the format onCreateView
     * reads back; opening without append discards the old contents. If the file is missing and
     * cannot be created, nothing is written, and a word whose write fails is skipped.
     */
    public void saveWords()
    {
        File file = TorteTor.getCustomLogFile(context);

        if(file == null) return;

        if(!file.exists())
        {
            try
            {
                if(!file.createNewFile()) return;

            } catch (Exception ignored){ return; }
        }

        try
        {
            FileOutputStream fos = new FileOutputStream(file);

            BufferedWriter outputWriter = new BufferedWriter(new OutputStreamWriter(fos));

            for (CustomWordFragment.WordEntry entry : (ArrayList<CustomWordFragment.WordEntry>)words)
            {
                try
                {
                    outputWriter.write(entry.word + "\n");
                } catch (Exception ignored){}
            }

            outputWriter.close();
            fos.close();


        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }
}
