/*
 * toString produces the log line format, and LogAdapter matches file lines against it. Changing
 * the separator or the field order stops deletes from reaching the file.
 */
package brivovo.tortetor;

/**
 * One line of the dictionary log (log.txt): the word that was spoken, its translation, and the
 * date and time it came, '|'-separated in that order.
 */
public class LogEntry
{
    final String word;
    final String translation;
    final String date;
    final String time;

    public LogEntry(String word, String translation, String date, String time)
    {
        this.word = word;
        this.translation = translation;
        this.date = date;
        this.time = time;
    }

    @Override
    public String toString()
    {
        return word + "|" + translation + "|" + date + "|" + time;
    }
}
