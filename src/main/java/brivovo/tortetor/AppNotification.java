/*
 * Models an in-app notification of one of three kinds and builds it from parsed JSON.
 * fromJsonArray walks a JSONArray and hands each element to fromJson, which reads the optional
 * text fields and the required type. Elements that fail are dropped rather than reported, so
 * callers get only the notifications that parsed.
 */
package brivovo.tortetor;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppNotification {

    /**
     * Matched against the upper-cased "type" JSON field, so "video" and "Video" both become VIDEO.
     */
    enum NotificationType {
        VIDEO,
        LINK,
        MESSAGE
    }

    String id;
    String url;
    String actionString;
    String messageString;
    NotificationType type;

    public AppNotification(NotificationType type, String message, String action, String url, String id) {
        Log.d("AppNotification", "Initialising app notification...");
        this.id = id;
        this.url = url;
        this.actionString = action;
        this.messageString = message;
        this.type = type;
    }

    /**
     * Returns null for a null object, or when "type" is missing or names no constant. message,
     * action, url and id each fall back to an empty string when absent or unreadable.
     */
    public static AppNotification fromJson(JSONObject json) {
        Log.d("AppNotification", "Attempting to create notification from json...");
        if (json == null)
            return null;
        String message = "";
        try {
            message = json.getString("message");
        } catch (Exception e) {
        }
        String action = "";
        try {
            action = json.getString("action");
        } catch (Exception e) {
        }
        String url = "";
        try {
            url = json.getString("url");
        } catch (Exception e) {
        }
        String id = "";
        try {
            id = json.getString("id");
        } catch (Exception e) {
        }
        try {
            return new AppNotification(NotificationType.valueOf(json.getString("type").toUpperCase()), message, action, url, id);
        } catch (Exception e) {
            Log.d("AppNotification", "Failed to create AppNotification: JSON error");
            Log.d("AppNotification", "json was: " + json.toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null array gives an empty array. An element that is not a JSONObject throws a cast
     * exception, which is swallowed, and elements that fromJson rejects are skipped, so the result
     * can be shorter than the input.
     */
    public static AppNotification[] fromJsonArray(JSONArray json) {
        Log.d("AppNotification", "Attempting array from jsonarray...");
        if (json == null)
            return new AppNotification[0];
        List<AppNotification> notifications = new ArrayList<AppNotification>();
        for (int i = 0; i < json.length(); i++) {
            try {
                AppNotification notification = fromJson((JSONObject) json.get(i));
                if (notification != null)
                    notifications.add(notification);
            } catch (Exception e) {
            }
        }
        return notifications.toArray(new AppNotification[0]);
    }

}
