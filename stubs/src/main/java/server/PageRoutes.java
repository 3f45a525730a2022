package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Community pages of the server stand-in: pages (places, and the profile of each account under the
 * account's id) with their edits, banners and contributions, the featured pages, page search,
 * follows, likes, single posts and the post feeds. Posts themselves are written by PostRoutes.
 * The owner of a page edits it at once (200); anyone else's edit or contribution waits for review
 * (202). An account without an email address has nothing verified and may not edit (405).
 */
public final class PageRoutes {
    static final String[] FIELDS = {"name", "subtitle", "description", "address", "city", "zip_code", "phone", "fax", "email", "website"};
    static final int FEED_PAGE = 10;

    /** page id -> page (id, name, owner, featured, the FIELDS, deleted, ready, banner_url) */
    public static final Map<String, JSONObject> pages = new ConcurrentHashMap<>();
    public static final Map<String, byte[]> banners = new ConcurrentHashMap<>();
    /** edits and contributions waiting for review, each with page_id, account and its fields */
    public static final List<JSONObject> suggestions = new ArrayList<>();
    /** page id -> contributions accepted */
    public static final Map<String, List<String>> contributions = new ConcurrentHashMap<>();
    /** page id -> ids of the accounts following it */
    public static final Map<String, Set<String>> follows = new ConcurrentHashMap<>();
    /** post id -> ids of the accounts liking it */
    public static final Map<String, Set<String>> likes = new ConcurrentHashMap<>();

    private PageRoutes() {
    }

    /** Adds a place page; owner may be null (nobody may then edit it at once). */
    public static JSONObject createPage(String id, String name, String owner, boolean featured) throws Exception {
        JSONObject page = new JSONObject().put("id", id).put("name", name).put("featured", featured);
        if (owner != null) page.put("owner", owner);
        pages.put(id, page);
        return page;
    }

    /** The page, or the profile page of an account made on first use. */
    static JSONObject page(ApiServer server, String id) throws Exception {
        JSONObject page = pages.get(id);
        ApiServer.Account account = server.accounts.get(id);
        if (page == null && account != null) page = createPage(id, account.displayName, id, false);
        return page;
    }

    /** The ids of the pages (the map's places) that the account follows: its starred places. */
    static JSONArray followedBy(ApiServer.Account account) {
        JSONArray ids = new JSONArray();
        follows.forEach((page, followers) -> {
            if (followers.contains(account.id)) ids.put(page);
        });
        return ids;
    }

    /** The page as the app reads it, for the account asking. */
    static JSONObject show(ApiServer server, JSONObject page, ApiServer.Account viewer) throws Exception {
        String id = page.getString("id");
        JSONObject shown = new JSONObject(page.toString());
        Set<String> followers = follows.getOrDefault(id, Set.of());
        shown.put("followers", followers.size());
        shown.put("following", viewer != null && followers.contains(viewer.id));
        shown.put("has_banner", banners.containsKey(id));
        shown.put("posts", postsOf(id).size());
        return shown;
    }

    static List<JSONObject> postsOf(String pageId) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject post : PostRoutes.posts.values()) {
            if (pageId == null || pageId.equals(post.getJSONObject("author").optString("id"))) found.add(post);
        }
        found.sort(Comparator.comparingLong((JSONObject post) -> post.optLong("created_at"))
                .thenComparingInt(post -> Integer.parseInt(post.optString("post_id", "0"))).reversed());
        return found;
    }

    /** A post with its author and location pages, its likes and its kind. */
    static JSONObject showPost(ApiServer server, JSONObject post, ApiServer.Account viewer) throws Exception {
        JSONObject shown = new JSONObject(post.toString());
        JSONObject author = page(server, post.getJSONObject("author").optString("id"));
        if (author != null) shown.put("author", show(server, author, viewer));
        JSONObject location = post.optJSONObject("location");
        if (location != null && pages.containsKey(location.optString("id"))) {
            shown.put("location", show(server, pages.get(location.getString("id")), viewer));
        }
        Set<String> liked = likes.getOrDefault(post.getString("post_id"), Set.of());
        shown.put("like_count", liked.size());
        shown.put("liked", viewer != null && liked.contains(viewer.id));
        shown.put("type", post.optBoolean("has_video") ? "video" : post.optInt("total_photos") > 0 ? "photo"
                : post.has("link") ? "link" : "text");
        return shown;
    }

    /** 401 without a session, 404 for no page, 405 for an account without an email address. */
    static ApiServer.Reply refuse(ApiServer.Request request, JSONObject page) {
        if (request.account == null) return ApiServer.Reply.error(401, "not logged in");
        if (page == null) return ApiServer.Reply.error(404, "no such page");
        if (request.account.email == null || request.account.email.isEmpty()) {
            return ApiServer.Reply.error(405, "email not verified");
        }
        return null;
    }

    static boolean owns(ApiServer.Request request, JSONObject page) {
        return request.account.id.equals(page.optString("owner"));
    }

    static ApiServer.Reply suggest(ApiServer.Request request, JSONObject page, JSONObject fields) throws Exception {
        synchronized (suggestions) {
            suggestions.add(fields.put("page_id", page.getString("id")).put("account", request.account.id));
        }
        return ApiServer.Reply.json(202, new JSONObject().put("status", "pending review"));
    }

    /** An owner-only change of a page: 403 for anyone else. */
    interface Change {
        void apply(JSONObject page) throws Exception;
    }

    static void ownerOnly(ApiServer server, String method, String pattern, Change change) {
        server.on(method, pattern, request -> {
            JSONObject page = page(server, request.vars.get("id"));
            ApiServer.Reply refused = refuse(request, page);
            if (refused != null) return refused;
            if (!owns(request, page)) return ApiServer.Reply.error(403, "not your page");
            change.apply(page);
            return ApiServer.Reply.json(200, show(server, page, request.account));
        });
    }

    static ApiServer.Reply feed(ApiServer server, ApiServer.Request request, List<JSONObject> posts) throws Exception {
        int from = (Integer.parseInt(request.vars.get("n")) - 1) * FEED_PAGE;
        JSONArray feed = new JSONArray();
        for (int i = Math.max(from, 0); i < posts.size() && i < from + FEED_PAGE; i++) {
            feed.put(showPost(server, posts.get(i), request.account));
        }
        return ApiServer.Reply.json(200, new JSONObject().put("feed", feed));
    }

    static ApiServer.Reply follow(ApiServer server, ApiServer.Request request, boolean on) throws Exception {
        if (request.account == null) return ApiServer.Reply.error(401, "not logged in");
        JSONObject page = page(server, request.vars.get("id"));
        if (page == null) return ApiServer.Reply.error(404, "no such page");
        Set<String> followers = follows.computeIfAbsent(page.getString("id"), id -> ConcurrentHashMap.newKeySet());
        if (on) followers.add(request.account.id);
        else followers.remove(request.account.id);
        return ApiServer.Reply.json(200, show(server, page, request.account));
    }

    static void register(ApiServer server) {
        server.on("GET", "/page/search", request -> {
            String query = String.valueOf(request.query.get("q")).toLowerCase();
            JSONArray results = new JSONArray();
            for (JSONObject page : pages.values()) {
                if (!page.optBoolean("deleted") && page.optString("name").toLowerCase().contains(query)) {
                    results.put(new JSONObject().put("page_id", page.getString("id")).put("name", page.getString("name"))
                            .put("source", "tortetor"));
                }
            }
            return ApiServer.Reply.json(200, new JSONObject().put("results", results));
        });

        server.on("GET", "/pages/featured", request -> {
            JSONArray featured = new JSONArray();
            for (JSONObject page : pages.values()) {
                if (page.optBoolean("featured") && !page.optBoolean("deleted")) featured.put(show(server, page, request.account));
            }
            return ApiServer.Reply.json(200, new JSONObject().put("pages", featured));
        });

        for (String path : new String[]{"/page/{id}", "/user/{id}"}) {
            server.on("GET", path, request -> {
                JSONObject page = page(server, request.vars.get("id"));
                if (page == null) return ApiServer.Reply.error(404, "no such page");
                return ApiServer.Reply.json(200, show(server, page, request.account));
            });
        }

        server.on("PATCH", "/page/{id}", request -> {
            JSONObject page = page(server, request.vars.get("id"));
            ApiServer.Reply refused = refuse(request, page);
            if (refused != null) return refused;
            JSONObject fields = new JSONObject();
            for (String field : FIELDS) {
                if (request.body.has(field)) fields.put(field, request.body.getString(field));
            }
            if (fields.length() == 0) return ApiServer.Reply.error(400, "nothing to change");
            if (!owns(request, page)) return suggest(request, page, fields);
            for (String field : FIELDS) {
                if (!fields.has(field)) continue;
                if (fields.getString(field).isEmpty()) page.remove(field);
                else page.put(field, fields.getString(field));
            }
            return ApiServer.Reply.json(200, show(server, page, request.account));
        });

        ownerOnly(server, "DELETE", "/page/{id}", page -> page.put("deleted", true));
        ownerOnly(server, "POST", "/page/{id}/restore", page -> page.put("deleted", false));
        ownerOnly(server, "POST", "/page/{id}/ready", page -> page.put("ready", true));

        server.on("POST", "/page/{id}/banner", request -> {
            JSONObject page = page(server, request.vars.get("id"));
            ApiServer.Reply refused = refuse(request, page);
            if (refused != null) return refused;
            if (!request.files.containsKey("file0")) return ApiServer.Reply.error(400, "no image");
            if (!owns(request, page)) return suggest(request, page, new JSONObject().put("banner", request.files.get("file0").length));
            banners.put(page.getString("id"), request.files.get("file0"));
            return ApiServer.Reply.json(200, show(server, page, request.account));
        });

        server.on("DELETE", "/page/{id}/banner", request -> {
            JSONObject page = page(server, request.vars.get("id"));
            ApiServer.Reply refused = refuse(request, page);
            if (refused != null) return refused;
            if (!owns(request, page)) return ApiServer.Reply.error(403, "not your page");
            if (banners.remove(page.getString("id")) == null && page.remove("banner_url") == null) {
                return ApiServer.Reply.error(404, "no banner");
            }
            return ApiServer.Reply.json(200, show(server, page, request.account));
        });

        server.on("GET", "/page/{id}/banner", request -> {
            byte[] banner = banners.get(request.vars.get("id"));
            if (banner == null) return ApiServer.Reply.error(404, "no banner");
            return new ApiServer.Reply(200, "image/jpeg", banner);
        });

        server.on("POST", "/page/{id}/contributions", request -> {
            JSONObject page = page(server, request.vars.get("id"));
            ApiServer.Reply refused = refuse(request, page);
            if (refused != null) return refused;
            String text = request.body.optString("text").trim();
            if (text.isEmpty()) return ApiServer.Reply.error(400, "missing information");
            if (!owns(request, page)) return suggest(request, page, new JSONObject().put("text", text));
            contributions.computeIfAbsent(page.getString("id"), id -> new ArrayList<>()).add(text);
            return ApiServer.Reply.json(200, show(server, page, request.account));
        });

        server.on("POST", "/follow/page/{id}", request -> follow(server, request, true));
        server.on("DELETE", "/follow/page/{id}", request -> follow(server, request, false));
        server.on("POST", "/follow/user/{id}", request -> follow(server, request, true));
        server.on("DELETE", "/follow/user/{id}", request -> follow(server, request, false));

        server.on("GET", "/user/{id}/avatar", request -> {
            ApiServer.Account account = server.accounts.get(request.vars.get("id"));
            if (account == null || account.avatar == null) return ApiServer.Reply.error(404, "no avatar");
            return new ApiServer.Reply(200, "image/jpeg", account.avatar);
        });

        server.on("GET", "/post/{id}", request -> {
            JSONObject post = PostRoutes.posts.get(request.vars.get("id"));
            if (post == null) return ApiServer.Reply.error(404, "no such post");
            return ApiServer.Reply.json(200, showPost(server, post, request.account));
        });

        server.on("GET", "/post/{id}/photo", request -> {
            List<byte[]> photos = PostRoutes.photos.get(request.vars.get("id"));
            if (photos == null || photos.isEmpty()) return ApiServer.Reply.error(404, "no photo");
            return new ApiServer.Reply(200, "image/jpeg", photos.get(0));
        });

        // A like is toggled: the same request likes and unlikes.
        server.on("POST", "/like/post/{id}", request -> {
            if (request.account == null) return ApiServer.Reply.error(401, "not logged in");
            JSONObject post = PostRoutes.posts.get(request.vars.get("id"));
            if (post == null) return ApiServer.Reply.error(404, "no such post");
            Set<String> liked = likes.computeIfAbsent(post.getString("post_id"), id -> ConcurrentHashMap.newKeySet());
            if (!liked.remove(request.account.id)) liked.add(request.account.id);
            return ApiServer.Reply.json(200, showPost(server, post, request.account));
        });

        server.on("GET", "/me/feed/page/{n}", request -> {
            if (request.account == null) return ApiServer.Reply.error(401, "not logged in");
            return feed(server, request, postsOf(null));
        });

        server.on("GET", "/user/{id}/posts/page/{n}", request -> feed(server, request, postsOf(request.vars.get("id"))));
    }
}
