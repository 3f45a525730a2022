/*
 * Shows place names, fetching each place's page from the server by id. The ids come from
 * setPlaceIds or from the '|'-joined starred_locations preference, and must be set before
 * onCreateView runs. onCreateView fires one GET per id. Each answer is appended both to places and
 * to the adapter, so a row's position indexes its FeaturePage. A tap reads that FeaturePage's id
 * and name, pushes a LocationDetailFragment for it, and uses the name as the title.
 */
package app.page.edit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

import java.util.ArrayList;

import app.network.ApiClient;

/** A list of places (the map's nearby or starred ones); a tap opens the place's page. */
public class PlaceListFragment extends Fragment {
    private String[] placeIds = new String[0];
    private final ArrayList<FeaturePage> places = new ArrayList<>();

    public void setPlaceIds(String[] ids) {
        placeIds = ids;
    }

    /** Lists the starred places, as the map stores them. */
    public void setStarredFilter() {
        String starred = TorteTor.getStringPref("starred_locations", "");
        // The empty case is handled separately because "".split gives one empty id. The bar is
        // escaped because split takes a regex. Example: "a|b" gives {"a", "b"}.
        placeIds = starred.isEmpty() ? new String[0] : starred.split("\\|");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getContext());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            LocationDetailFragment fragment = new LocationDetailFragment();
            fragment.setTargetId(places.get(position).id);
            ((BottomNavigationActivity) getActivity()).pushFragment(fragment, true, places.get(position).name, true);
        });
        // Cleared on every view creation so a recreated view does not keep pages from before; the
        // adapter is new each time too.
        places.clear();
        for (String placeId : placeIds) {
            TorteTor.getRequest("/page/" + placeId, null, true, getContext(), new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(int status, JSONObject json) {
                    FeaturePage page = new FeaturePage(json);
                    // Rows appear in the order answers arrive, not in id order. Both lists grow in
                    // the same step, so positions stay matched.
                    places.add(page);
                    adapter.add(page.name);
                }

                // A failed request leaves that place out of the list, with no message.
                @Override
                public void onError(String error, int status, JSONObject json) {
                }
            });
        }
        return list;
    }
}
