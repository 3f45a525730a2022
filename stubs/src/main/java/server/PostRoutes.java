package server;

import org.json.JSONObject;
import org.jsoup.Jsoup;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Posts of the server stand-in: create (POST /post), edit (PATCH /post/{id}) and their photos
 * (POST /post/{id}/files), read by PageRoutes' feeds; Google places as pages (GET /page/google/{id},
 * a page made on first use); and the title of a linked page (GET /embed?url=, in place of noembed).
 */
public final class PostRoutes {
    /** posts an account may create in 24 hours */
    public static final int POST_QUOTA = 10;
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final String[] APPS = {"original", "sls", "vox", "seer"};

    /** post id -> post, as the app reads it (post_id, author, text, link, location, ...) */
    public static final Map<String, JSONObject> posts = new ConcurrentHashMap<>();
    /** post id -> its photos, in upload order */
    public static final Map<String, List<byte[]>> photos = new ConcurrentHashMap<>();
    /** post id -> id of the account that wrote it (the author may be one of its alias pages) */
    public static final Map<String, String> owners = new ConcurrentHashMap<>();
    /** Google place id -> page id */
    public static final Map<String, String> googlePages = new ConcurrentHashMap<>();

    private PostRoutes() {
    }

    static void register(ApiServer server) {
        server.on("POST", "/post", request -> {
            ApiServer.Reply refused = check(request, request.body);
            if (refused != null) return refused;
            long now = System.currentTimeMillis();
            int recent = 0;
            for (Map.Entry<String, String> owner : owners.entrySet()) {
                if (owner.getValue().equals(request.account.id)
                        && posts.get(owner.getKey()).getLong("created_at") > now - DAY) recent++;
            }
            if (recent >= POST_QUOTA) return ApiServer.Reply.error(429, "post quota reached");
            JSONObject alias = PageRoutes.pages.get(request.body.optString("post_as"));
            if (request.body.has("post_as") && (alias == null || !request.account.id.equals(alias.optString("owner")))) {
                return ApiServer.Reply.error(403, "not your page");
            }
            JSONObject post = new JSONObject();
            post.put("post_id", String.valueOf(posts.size() + 1));
            post.put("created_at", now);
            post.put("author", new JSONObject().put("id", request.body.optString("post_as", request.account.id))
                    .put("name", request.account.displayName));
            apply(post, request.body);
            posts.put(post.getString("post_id"), post);
            owners.put(post.getString("post_id"), request.account.id);
            return ApiServer.Reply.json(200, post);
        });

        server.on("PATCH", "/post/{id}", request -> {
            JSONObject post = posts.get(request.vars.get("id"));
            ApiServer.Reply refused = check(request, request.body);
            if (refused != null) return refused;
            if (post == null) return ApiServer.Reply.error(404, "no such post");
            if (!request.account.id.equals(owners.get(post.getString("post_id")))) {
                return ApiServer.Reply.error(403, "not your post");
            }
            for (String key : new String[]{"text", "link", "location", "total_photos", "has_video"}) {
                post.remove(key);
            }
            apply(post, request.body);
            return ApiServer.Reply.json(200, post);
        });

        server.on("POST", "/post/{id}/files", request -> {
            if (request.account == null) return ApiServer.Reply.error(401, "not logged in");
            JSONObject post = posts.get(request.vars.get("id"));
            if (post == null) return ApiServer.Reply.error(404, "no such post");
            if (!request.account.id.equals(owners.get(post.getString("post_id")))) {
                return ApiServer.Reply.error(403, "not your post");
            }
            List<byte[]> files = new ArrayList<>();
            for (int i = 0; request.files.containsKey("file" + i); i++) {
                files.add(request.files.get("file" + i));
            }
            if (files.isEmpty()) return ApiServer.Reply.error(400, "no files");
            photos.put(post.getString("post_id"), files);
            post.put("total_photos", files.size());
            return ApiServer.Reply.json(200, post);
        });

        server.on("GET", "/page/google/{id}", request -> {
            String placeId = request.vars.get("id");
            String pageId = googlePages.get(placeId);
            if (pageId == null) {
                // the place's name stays with the app, which picked it
                pageId = "google-" + placeId;
                PageRoutes.createPage(pageId, "", null, false);
                googlePages.put(placeId, pageId);
            }
            return ApiServer.Reply.json(200, new JSONObject().put("page_id", pageId));
        });

        server.on("GET", "/embed", request -> {
            String url = request.query.get("url");
            if (url == null) return ApiServer.Reply.error(400, "no url");
            try {
                return ApiServer.Reply.json(200, new JSONObject().put("url", url).put("title", Jsoup.connect(url).get().title()));
            } catch (Exception e) {
                return ApiServer.Reply.error(404, "no such page");
            }
        });
    }

    /**
     * 401 without a session, 405 for an account without an email address (nothing to verify),
     * 400 for a post with nothing in it or a request hash that does not match.
     */
    private static ApiServer.Reply check(ApiServer.Request request, JSONObject body) throws Exception {
        if (request.account == null) return ApiServer.Reply.error(401, "not logged in");
        if (request.account.email == null || request.account.email.isEmpty()) {
            return ApiServer.Reply.error(405, "email not verified");
        }
        boolean empty = body.optString("text").isEmpty() && !body.has("link") && body.optInt("total_photos") == 0
                && !body.optBoolean("has_video");
        if (empty || !validHash(request, body)) return ApiServer.Reply.error(400, "missing information");
        return null;
    }

    /** hash = sha256(user id:app:device:salt), the app from the User-Agent "android/APP/VERSION" */
    private static boolean validHash(ApiServer.Request request, JSONObject body) throws Exception {
        String agent = String.valueOf(request.header("User-Agent"));
        for (String app : APPS) {
            if (!agent.startsWith("android/" + app + "/")) continue;
            String input = request.account.id + ":" + app + ":" + request.header("device") + ":" + body.optString("salt");
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest)).equals(body.optString("hash"));
        }
        return false;
    }

    private static void apply(JSONObject post, JSONObject body) throws Exception {
        if (body.has("text")) post.put("text", body.getString("text"));
        if (body.has("link")) post.put("link", body.getJSONObject("link"));
        if (body.has("location")) post.put("location", new JSONObject().put("id", body.getString("location")));
        post.put("total_photos", body.optInt("total_photos"));
        post.put("has_video", body.optBoolean("has_video"));
        if (body.has("language")) post.put("language", body.getString("language"));
    }
}
