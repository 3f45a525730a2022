/*
 * Decides whether a link is a YouTube link by its host alone and pulls the video id from the v
 * query parameter or from the path. The two base addresses are read once from system properties
 * when the class loads, with built-in defaults.
 */
package com.tortetor.utils;

import android.net.Uri;

/**
 * Recognises YouTube links and reads their video id. The video titles (noembed) and thumbnails
 * come from the hosts below, which the system properties tortetor.noembed.url and
 * tortetor.thumbnail.url can point elsewhere.
 */
public final class YouTubeHelper {
    public static final String NOEMBED_URL = System.getProperty("tortetor.noembed.url", "https://noembed.com/embed");
    public static final String THUMBNAIL_URL = System.getProperty("tortetor.thumbnail.url", "https://i.ytimg.com/vi/");

    private YouTubeHelper() {
    }

    public static boolean isYouTube(String url) {
        String host = Uri.parse(url).getHost();
        // A host matches exactly or as a subdomain of youtube.com; a host that only ends in
        // youtube.com without the dot does not, and text with no host, such as a bare id, gives
        // false.
        return host != null && (host.equals("youtu.be") || host.equals("youtube.com") || host.endsWith(".youtube.com"));
    }

    /** "https://youtu.be/ID", ".../watch?v=ID", ".../shorts/ID" and ".../embed/ID" give ID; anything else "". */
    public static String videoId(String url) {
        if (url == null) return "";
        Uri uri = Uri.parse(url);
        // A v parameter wins over the path, whatever the host.
        String v = uri.getQueryParameter("v");
        if (v != null) return v;
        java.util.List<String> path = uri.getPathSegments();
        // On the short host the id is the first path segment.
        if ("youtu.be".equals(uri.getHost()) && path.size() > 0) return path.get(0);
        // shorts and embed need a second segment; a bare .../shorts gives "".
        if (path.size() > 1 && (path.get(0).equals("shorts") || path.get(0).equals("embed"))) return path.get(1);
        return "";
    }
}
