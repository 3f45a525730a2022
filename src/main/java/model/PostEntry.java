/*
 * Builds a post from a server JSON object field by field, and keeps a process-wide map from post
 * id to the last entry saved, so another screen can get the same object by id without a new
 * request. fromJsonArray maps an array to entries in the same order. Nothing is cached until save
 * is called.
 */
package model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

import app.page.edit.FeaturePage;

/** A community post. Posts the app has seen or written are kept by id while it runs (save, load). */
public class PostEntry {
    public static final String TYPE_PHOTO = "photo";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_LINK = "link";

    /**
     * Static and never cleared here; it lives as long as the process, and each save for an id
     * replaces the earlier entry.
     */
    private static final HashMap<String, PostEntry> saved = new HashMap<>();

    public String postId;
    public long createdAt;
    public String message;
    public String type;
    public int likeCount;
    public int commentCount;
    public boolean liked;
    public boolean needsReview;
    public FeaturePage author;
    public FeaturePage taggedLocation;
    public String linkUrl;
    public String linkImageUrl;
    public String linkDomain;
    public String linkTitle;
    public String linkDescription;
    public boolean pinned;
    public boolean deleted;
    public boolean hasVideo;
    public int photoCount;

    public PostEntry(JSONObject json) {
        // isNull is checked first because optString would turn a JSON null into the text "null";
        // an absent key also ends as null.
        postId = json.isNull("post_id") ? null : json.optString("post_id");
        // Absent numbers and flags fall back to 0 and false through the opt getters.
        createdAt = json.optLong("created_at");
        message = json.isNull("text") ? null : json.optString("text");
        type = json.isNull("type") ? null : json.optString("type");
        likeCount = json.optInt("like_count");
        commentCount = json.optInt("comment_count");
        liked = json.optBoolean("liked");
        needsReview = json.optBoolean("needs_review");
        // author and location stay null when the key is absent or is not an object.
        if (json.optJSONObject("author") != null) author = new FeaturePage(json.optJSONObject("author"));
        if (json.optJSONObject("location") != null) taggedLocation = new FeaturePage(json.optJSONObject("location"));
        JSONObject link = json.optJSONObject("link");
        // With no link object, all five link fields stay null.
        if (link != null) {
            linkUrl = link.isNull("url") ? null : link.optString("url");
            linkImageUrl = link.isNull("image_url") ? null : link.optString("image_url");
            linkDomain = link.isNull("domain") ? null : link.optString("domain");
            linkTitle = link.isNull("title") ? null : link.optString("title");
            linkDescription = link.isNull("description") ? null : link.optString("description");
        }
        pinned = json.optBoolean("pinned");
        deleted = json.optBoolean("deleted");
        hasVideo = json.optBoolean("has_video");
        photoCount = json.optInt("total_photos");
    }

    public static PostEntry[] fromJsonArray(JSONArray array) {
        PostEntry[] posts = new PostEntry[array.length()];
        // Element i becomes posts[i], so the order is kept.
        for (int i = 0; i < posts.length; i++) posts[i] = new PostEntry(array.optJSONObject(i));
        return posts;
    }

    public static PostEntry load(String postId) {
        // Gives null for an id that was never saved.
        return saved.get(postId);
    }

    public void save() {
        // An entry without a postId is skipped, so load can never return it.
        if (postId != null) saved.put(postId, this);
    }
}
