/*
 * Searches places as the user types and shows their names in a list. Each text change trims the
 * query and, unless it is empty, sends a GET request. A successful reply replaces both the results
 * list and the adapter, so list positions map straight to entries in results. A tap hands the
 * chosen entry to pick, which either reports its page_id, name and source to onPick or pushes a
 * location detail page onto the hosting BottomNavigationActivity.
 */
package com.tortetor.community

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.Fragment
import app.network.ApiClient
import app.page.edit.LocationDetailFragment
import com.tortetor.R
import com.tortetor.ui.BottomNavigationActivity
import com.tortetor.utils.TorteTor
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Finds places by name (GET /page/search). A pick goes to onPick when a caller set it, else the
 * place's page opens in the tab host.
 */
class SearchFragment : Fragment() {
    var onPick: ((pageId: String, name: String, source: String) -> Unit)? = null
    /**
     * Holds the JSON entries behind the list rows, in the same order; each reply replaces it as a
     * whole rather than adding to it.
     */
    private var results = ArrayList<JSONObject>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_search, container, false)
        val input = view.findViewById<EditText>(R.id.search_input)!!
        val list = view.findViewById<ListView>(R.id.search_results)!!
        input.setHint(TorteTor.getLocalizedString(context, "Search"))
        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Runs on every edit, so each keystroke sends its own request.
                search(editable.toString().trim(), list)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        list.setOnItemClickListener { _, _, position, _ -> pick(results[position]) }
        return view
    }

    private fun search(query: String, list: ListView) {
        // An empty or whitespace-only query sends nothing and leaves the previous results on
        // screen.
        if (query.isEmpty()) return
        // The query is URL-encoded as UTF-8, so spaces and symbols survive in the query string;
        // for example "café bar" becomes "caf%C3%A9+bar".
        TorteTor.getRequest("/page/search?q=" + URLEncoder.encode(query, "utf-8"), null, false, context,
            object : ApiClient.ResponseCallback {
                override fun onSuccess(status: Int, json: JSONObject?) {
                    // A reply without a "results" array is ignored, so the old list stays.
                    val found = json?.optJSONArray("results") ?: return
                    results = ArrayList((0 until found.length()).map { found.getJSONObject(it) })
                    // Rows show only each entry's "name", and an entry without one shows as a
                    // blank row.
                    list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_1,
                        results.map { it.optString("name") })
                }

                // Errors leave the list with its last results.
                override fun onError(error: String, status: Int, json: JSONObject?) {}
            })
    }

    private fun pick(place: JSONObject) {
        val pageId = place.optString("page_id")
        val listener = onPick
        // Copying onPick into a local first lets Kotlin smart-cast it for the call.
        if (listener != null) {
            listener(pageId, place.optString("name"), place.optString("source"))
            return
        }
        // Without a listener, the pick opens the place's detail page; the host activity must be a
        // BottomNavigationActivity or the cast throws.
        val fragment = LocationDetailFragment()
        fragment.setTargetId(pageId)
        (activity as BottomNavigationActivity).pushFragment(fragment, true, "", true)
    }
}
