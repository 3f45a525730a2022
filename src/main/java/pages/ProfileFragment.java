/*
 * Gives the community screen a page holding the stored current profile's id and name, read once
 * when the fragment is constructed.
 */
package pages;

import com.tortetor.utils.TorteTor;

import app.page.edit.FeaturePage;
import brivovo.tortetor.ui.community.CommunityFragment;

/** The signed-in user's own card and posts. */
public class ProfileFragment extends CommunityFragment {
    public ProfileFragment() {
        super(currentProfile());
    }

    private static FeaturePage currentProfile() {
        FeaturePage profile = new FeaturePage();
        profile.id = TorteTor.getCurrentProfile();
        profile.name = TorteTor.getCurrentProfileName();
        return profile;
    }
}
