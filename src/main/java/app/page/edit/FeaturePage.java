package app.page.edit;

import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

import java.util.HashMap;

import app.network.ApiClient;

/**
 * A community page: a place, or the profile of a user. Pages the app has seen are kept by id
 * while it runs (save, fromLocation).
 */
public class FeaturePage {
    private static final HashMap<String, FeaturePage> saved = new HashMap<>();

    public String id;
    public String name;
    public String subtitle;
    public String description;
    public String address;
    public String city;
    public String state;
    public String country;
    public String neighborhood;
    public String zipCode;
    public String phone;
    public String fax;
    public String email;
    public String website;
    public String bannerUrl;
    public boolean hasBanner;
    public boolean bannerLoaded;
    public boolean bannerShown;
    public boolean bannerPending;
    public boolean deleted;
    public boolean markedReady;
    public boolean following;
    public boolean subscribed;
    public boolean author;
    public boolean alias;
    public int followers;
    public int posts;

    public FeaturePage() {
    }

    public FeaturePage(JSONObject json) {
        id = text(json, "id");
        name = text(json, "name");
        subtitle = text(json, "subtitle");
        description = text(json, "description");
        address = text(json, "address");
        city = text(json, "city");
        state = text(json, "state");
        country = text(json, "country");
        neighborhood = text(json, "neighborhood");
        zipCode = text(json, "zip_code");
        phone = text(json, "phone");
        fax = text(json, "fax");
        email = text(json, "email");
        website = text(json, "website");
        bannerUrl = text(json, "banner_url");
        hasBanner = json.optBoolean("has_banner");
        bannerShown = hasBanner;
        deleted = json.optBoolean("deleted");
        markedReady = json.optBoolean("ready");
        following = json.optBoolean("following");
        subscribed = json.optBoolean("subscribed");
        followers = json.optInt("followers");
        posts = json.optInt("posts");
    }

    /** A missing or null value is null. */
    static String text(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public static FeaturePage fromLocation(String id) {
        return saved.get(id);
    }

    public void save() {
        if (id != null) saved.put(id, this);
    }

    /** Follows or unfollows the page at once; the change is undone when the server refuses it. */
    public void toggleFollowing() {
        following = !following;
        followers += following ? 1 : -1;
        save();
        TorteTor.sendRequest(following ? "POST" : "DELETE", "/follow/page/" + id, null, null, false, null, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(int status, JSONObject json) {
            }

            @Override
            public void onError(String error, int status, JSONObject json) {
                following = !following;
                followers += following ? 1 : -1;
                save();
            }
        });
    }
}
