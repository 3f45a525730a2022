package brivovo.tortetor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Stores incoming push content in preferences and opens links or videos from notification intents.
 */
public class FBMessagingService extends FirebaseMessagingService {
    //This class lets us handle push notifications
    @Override
    public void r(String s) {
        TorteTor.log("MyFirebaseMsgService", "Refreshed token: " + s);
        // The pushNotifications preference (default true) chooses which call is made for "general"
        // and "android", while "primary" always gets m.
        if (TorteTor.getBoolPref("pushNotifications",true)){
            FirebaseMessaging.d().m("general");
            FirebaseMessaging.d().m("android");
        }else{
            FirebaseMessaging.d().n("general");
            FirebaseMessaging.d().n("android");
        }
        TorteTor.setBoolPref("registeredPushFirebase",true);
        FirebaseMessaging.d().m("primary"); // called when FCM token updates
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        TorteTor.logEvent("FBMessagingService","OnMessageReceived");
        //called when message is received.
        String title = "New Message";
        String body = "Tap to dismiss";
        String url;
        String video;

        // The data map is read even when a notification payload exists, because url and video come
        // only from it.
        Map<String, String> data = remoteMessage.e();
        RemoteMessage.Notification notification = remoteMessage.h();
        if (notification != null) {
            // Use the notification payload when present
            if (notification.c() != null) {
                title = notification.c();
            }
            if (notification.a() != null) {
                body = notification.a();
            }
        }else{
            // Data-map title and body are used only when there is no notification payload.
            if (data.get("title") != null) {
                title = data.get("title");
            }
            if (data.get("body") != null) {
                body = data.get("body");
            }
        }

        url = data.get("url");
        video = data.get("video");

        // url takes precedence: a message with both url and video is stored only as a link. A
        // message with neither becomes the global message.
        if (url!=null){
            TorteTor.setBoolPref("hasRecommendedLink",true);
            TorteTor.setStringPref("recommendedLinkMessage",title);
            TorteTor.setStringPref("recommendedLinkAction",body);
            TorteTor.setStringPref("recommendedLinkUrl",url);
        }else if (video!=null){
            TorteTor.setBoolPref("hasRecommendedVideo",true);
            TorteTor.setStringPref("recommendedVideoMessage",title);
            TorteTor.setStringPref("recommendedVideoAction",body);
            TorteTor.setStringPref("recommendedVideoId",video);
            // Stores the raw video id, the same value as recommendedVideoId.
            String cacheUrl = video;
              TorteTor.setStringPref("recommendedVideoUrl",cacheUrl);

        }else{
            //Global Notification
            TorteTor.setBoolPref("hasGlobalMessage",true);
            TorteTor.setStringPref("globalMessage",title);
            TorteTor.setStringPref("globalAction",body);

        }

        // Sent only after all preferences above are written.
        Intent intent = new Intent("inapp-message");
        b.q.a.a_2.b(FBMessagingService.this).d(intent);

    }


    // Handle notification being received when app is open
    public static void handleNotificationIntent(Intent intent, Context context) {
        // Check if we have a payload
        TorteTor.logEvent("FBMessagingService","HandlePushNotifications()");
        // Every extra is scanned. A non-String value throws on the cast, and that key is skipped
        // by the empty catch.
        if (intent.getExtras() != null) {
            //Scan through payloads looking for keys
            for (String key : intent.getExtras().keySet()) {
                try {
                    String payloadValue = (String) intent.getExtras().get(key);
                    if(key.equals("video")) {
                        //Check we haven't already called this
                        String lastNotificationLaunched = TorteTor.getStringPref("lastNotificationLaunched", "");
                        // "video" and "url" share one last-launched value, so the same payload is
                        // not opened twice in a row. For example, a second intent with the same
                        // video id is skipped, but a different value launches.
                        if (!lastNotificationLaunched.equals(payloadValue)) {

                            TorteTor.logEvent("FBMessagingService","Launching video...");
                            // The payload becomes the v parameter of a YouTube watch URL.
                            Intent appIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://www.youtube.com/watch?v=" + payloadValue));
                            context.startActivity(appIntent);
                            TorteTor.setStringPref("lastNotificationLaunched", payloadValue);
                        }
                    }else if (key.equals("url")){
                        String lastNotificationLaunched = TorteTor.getStringPref("lastNotificationLaunched", "");
                        if (!lastNotificationLaunched.equals(payloadValue)) {

                            TorteTor.logEvent("FBMessagingService","Launching url...");

                            // The url payload is opened exactly as sent.
                            Intent appIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(payloadValue));
                            context.startActivity(appIntent);
                            TorteTor.setStringPref("lastNotificationLaunched", payloadValue);

                        }
                    }
                }catch (Exception e){

                }
            }

        }
    }
}
