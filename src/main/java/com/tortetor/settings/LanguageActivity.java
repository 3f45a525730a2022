/*
 * Builds the language list in code, without a layout file, and leaves the handling of choices to
 * the adapter.
 */
package com.tortetor.settings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import app.camera.LanguageAdapter;

/** The language list; choosing an enabled language closes it (LanguageAdapter finishes it). */
public class LanguageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initLanguages is called before the adapter is created, so the language data is in place
        // when the adapter is built.
        LanguageAdapter.initLanguages();
        ListView list = new ListView(this);
        list.setAdapter(new LanguageAdapter(this));
        setContentView(list);
    }
}
