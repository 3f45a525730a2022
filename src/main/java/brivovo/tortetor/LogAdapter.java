/*
 * getView fills a recycled or newly inflated log_item row. It numbers rows from their position and
 * binds the row's delete button to its own entry. A delete removes the entry from the adapter
 * first, then rewrites the log file without the first line equal to the entry's toString.
 */
package brivovo.tortetor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tortetor.utils.TorteTor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the dictionary log, numbered. With showDelete set each row has a delete button, which
 * drops that entry from the list and its line from the log file.
 */
class LogAdapter extends ArrayAdapter<LogEntry>
{
    public boolean showDelete = false;

    LogAdapter(Context context, LogEntry[] entries)
    {
        // The array is copied into an ArrayList because ArrayAdapter.remove on the fixed-size
        // Arrays.asList list would throw UnsupportedOperationException.
        super(context, R.layout.log_item, new ArrayList<>(Arrays.asList(entries)));
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        if(view == null) view = LayoutInflater.from(getContext()).inflate(R.layout.log_item, viewGroup, false);

        // Numbers come from the position, so rows below a deleted one shift: with three rows,
        // deleting number 2 makes the old number 3 show as 2.
        LogEntry entry = getItem(i);
        ((TextView) view.findViewById(R.id.logWordLabel)).setText((i+1) + ". " + entry.word + " (" + entry.translation + ")");
        ((TextView) view.findViewById(R.id.logDetailLabel)).setText(entry.date + " " + entry.time);

        View deleteButton = view.findViewById(R.id.logDeleteButton);
        // showDelete is read when a row is bound, so a change shows only when rows are bound
        // again.
        deleteButton.setVisibility(showDelete ? View.VISIBLE : View.GONE);
        // The listener is set again on each bind, so a recycled row deletes its current entry and
        // not an earlier one.
        deleteButton.setOnClickListener(v -> removeEntry(entry));

        return view;
    }

    /**
     * Removes the first line equal to the entry, so the lines a non-subscriber does not see stay.
     */
    void removeEntry(LogEntry entry)
    {
        // remove notifies the list by default, so the row disappears even if the file update below
        // fails.
        remove(entry);
        File file = TorteTor.getLogFile(getContext());
        if(file == null) return;
        try
        {
            List<String> lines = new ArrayList<>(Files.readAllLines(file.toPath()));
            // List.remove(Object) drops only the first equal line. Example: with two identical
            // lines in the file, one delete leaves one of them.
            lines.remove(entry.toString());
            Files.write(file.toPath(), lines);
        }catch (Exception e)
        {
            // File errors are only printed; the entry stays removed from the adapter.
            e.printStackTrace();
        }
    }
}
