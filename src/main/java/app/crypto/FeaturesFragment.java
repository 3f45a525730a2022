/*
 * Shows a screen that lists five features. onCreateView inflates the features layout, empties its
 * table, and then adds one inflated row per feature with its text looked up as a localized string
 * by key. It also wires the back button to navigate back on the host activity.
 */
package app.crypto;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import app.resources.LayoutIds;
import app.resources.ResourceIdTable;

public class FeaturesFragment extends Fragment {

    TableLayout featureTable;

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.featuresLayout, container, false);
        featureTable = rootView.findViewById(ResourceIdTable.featureTable);

        rootView.findViewById(ResourceIdTable.backButton).setOnClickListener(v -> onBackClicked(v));
        // Clears any rows declared in the layout itself, so the table holds only the five rows
        // added below.
        featureTable.removeAllViews();

        // Each row is inflated without a parent and attached only by addView, so the order of the
        // rows in the table follows the order of these blocks.
        View row1 = this.getLayoutInflater().inflate(LayoutIds.featureItemLayout, null,false);
        ((TextView)row1.findViewById(ResourceIdTable.featureText)).setText(TorteTor.getLocalizedString(this.getContext(), "ShareYourEvidenceOnline"));
        featureTable.addView(row1);

        View row2 = this.getLayoutInflater().inflate(LayoutIds.featureItemLayout, null,false);
        ((TextView)row2.findViewById(ResourceIdTable.featureText)).setText(TorteTor.getLocalizedString(this.getContext(), "MeetOtherInvestigators"));
        featureTable.addView(row2);

        View row3 = this.getLayoutInflater().inflate(LayoutIds.featureItemLayout, null,false);
        ((TextView)row3.findViewById(ResourceIdTable.featureText)).setText(TorteTor.getLocalizedString(this.getContext(), "FindHauntedLocations"));
        featureTable.addView(row3);

        View row4 = this.getLayoutInflater().inflate(LayoutIds.featureItemLayout, null,false);
        ((TextView)row4.findViewById(ResourceIdTable.featureText)).setText(TorteTor.getLocalizedString(this.getContext(), "BundledSubscriptions"));
        featureTable.addView(row4);

        View row5 = this.getLayoutInflater().inflate(LayoutIds.featureItemLayout, null,false);
        ((TextView)row5.findViewById(ResourceIdTable.featureText)).setText(TorteTor.getLocalizedString(this.getContext(), "SpecialEventsAndPromotions"));
        featureTable.addView(row5);

        return rootView;
    }

    /**
     * Adds nothing beyond the superclass, since all view setup happens in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Requires the host activity to be a BottomNavigationActivity: any other host makes the cast
     * throw, and requireActivity throws if the fragment is detached.
     */
    private void onBackClicked(View view) {
        ((BottomNavigationActivity)this.requireActivity()).navigateBack();
    }
}
