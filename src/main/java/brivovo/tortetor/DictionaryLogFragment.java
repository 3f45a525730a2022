/*
 * Shows a read-only history list: onCreateView parses the log file, one pipe-separated record of
 * four fields per line, into LogEntry objects and passes them as an array to a LogAdapter, cut to
 * 15 for non-subscribers. clearLog and setDeleteVisible use the adapter created there, so they
 * need onCreateView to have run first.
 */
package brivovo.tortetor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.tortetor.utils.TorteTor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class DictionaryLogFragment extends Fragment
{
    LogAdapter logAdapter;
    ListView logListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.log_fragment, container, false);

        ArrayList<LogEntry> logData = new ArrayList<LogEntry>();
        File file = TorteTor.getLogFile(getContext());

        // Without a log file the list starts empty.
        if(file != null) try(FileInputStream fis = new FileInputStream(file);
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(fis)))
        {
            String inputString = inputReader.readLine();
            LogEntry toAdd;

            while(inputString != null)
            {
                // Each line needs at least four fields, and "a|b|c|d|e" uses only the first four.
                // A line with fewer throws ArrayIndexOutOfBoundsException, which the outer catch
                // swallows, keeping the records parsed before it.
                String[] split = inputString.split("\\|");

                toAdd = new LogEntry(split[0], split[1], split[2], split[3]);
                logData.add(toAdd);

                try
                {
                    inputString = inputReader.readLine();
                } catch (Exception ignored)
                {
                    inputString = null;
                }
            }

        }catch (Exception e)
        {

        }


        logListView = view.findViewById(R.id.LogView);

        LogEntry[] logDataArray = new LogEntry[logData.size()];
        logData.toArray(logDataArray);
        // without a subscription only the first 15 entries are shown
        if(!TorteTor.isSubscribed() && logData.size() > 15)
        {
            // Without a subscription, a log of 20 records shows records 0 to 14 in file order; a
            // log of 15 or fewer keeps the full array built above.
            logDataArray = new LogEntry[15];

            for(int i = 0; i < 15; i++)
            {
                logDataArray[i] = logData.get(i);
            }
        }

        logAdapter = new LogAdapter(getContext(), logDataArray);
        logListView.setAdapter(logAdapter);

        return view;
    }

    public void clearLog()
    {
        File file = TorteTor.getLogFile(getContext());
        if(file == null) return;
        try
        {
            // Opening the stream without append truncates the file, leaving it empty; the adapter
            // is cleared below even if this fails.
            FileOutputStream fos = new FileOutputStream(file);
            BufferedWriter outputWriter = new BufferedWriter(new OutputStreamWriter(fos));
            outputWriter.write("");
            outputWriter.close();
            fos.close();
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        logAdapter.clear();
    }

    public void setDeleteVisible(boolean isVisible)
    {
        logAdapter.showDelete = isVisible;
        logAdapter.notifyDataSetInvalidated();
    }
}
