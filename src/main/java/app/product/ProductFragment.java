/*
 * Inflates the product layout and sets the title from the "title" argument, or an empty string if
 * it is missing. With no arguments at all, an empty Bundle is used. The URL is read only when the
 * button is tapped.
 */
package app.product;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.resources.LayoutIds;
import app.resources.ResourceIdTable;

/** A shop product from the arguments: "title" shows, the button opens the product's "url". */
public class ProductFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.productFragment, container, false);
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        ((TextView) view.findViewById(ResourceIdTable.productTitle)).setText(args.getString("title", ""));
        view.findViewById(ResourceIdTable.buyButton).setOnClickListener(v -> {
            String url = args.getString("url");
            // With no "url" argument the tap does nothing.
            if (url != null) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        });
        return view;
    }
}
