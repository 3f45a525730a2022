/*
 * Hosts a SearchFragment and turns its pick into this activity's result. The callback is set
 * before the fragment is attached, so the first pick sets RESULT_OK with the three extras and
 * closes the screen.
 */
package com.tortetor.community

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.tortetor.R

/** Picks a place with a SearchFragment and returns its "page_id", "name" and "source". */
class SearchActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        val fragment = SearchFragment()
        fragment.onPick = { pageId, name, source ->
            setResult(RESULT_OK, Intent().putExtra("page_id", pageId).putExtra("name", name).putExtra("source", source))
            finish()
        }
        // replace puts a new fragment into the container each time onCreate runs.
        supportFragmentManager.beginTransaction().replace(R.id.search_container, fragment).commit()
    }
}
