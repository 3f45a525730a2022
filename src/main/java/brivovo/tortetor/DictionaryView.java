/*
 * Draws a centered TextView in white at size 28, which setTextSize(float) reads as sp. showWord
 * puts the word and the translation on two lines.
 */
package brivovo.tortetor;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/** Shows a word the dictionary picked up, with its translation on the line below. */
public class DictionaryView extends TextView {
    public DictionaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(28f);
    }

    public void showWord(Context context, String word, String translation) {
        setText(word + "\n" + translation);
    }
}
