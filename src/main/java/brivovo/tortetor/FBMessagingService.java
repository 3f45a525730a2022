/*
 * Handles Firebase Cloud Messaging callbacks. On a token refresh it subscribes to or unsubscribes
 * from topics according to the pushNotifications preference and stores the token. On a message it
 * takes a title and body, sorts them into TorteTor globals as a link, a video or a general
 * message, and broadcasts a bare "inapp-message" intent so listeners know to read those globals.
 * The static handleNotificationIntent scans an intent's extras and opens a video or URL with
 * ACTION_VIEW, remembering the last opened value so one payload is not opened twice.
 */
package brivovo.tortetor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tortetor.utils.TorteTor;

import java.util.Map;

/**
 * Firebase calls onMessageReceived for messages that arrive in the foreground and for data-only
 * messages; background notification messages are shown by the system, and their data ends up in
 * the launch intent's extras, which handleNotificationIntent can scan.
 */
public class FBMessagingService extends FirebaseMessagingService {
    //This class lets us handle push notifications
    @Override
    public void onNewToken(String token) {
        Log.d("MyFirebaseMsgService", "Refreshed token: " + token);
        // The pushNotifications preference (default true) chooses which call is made for "general"
        // and "android", while "primary" is always subscribed.
        if (TorteTor.getBooleanPref("pushNotifications",true)){
            FirebaseMessaging.getInstance().subscribeToTopic("general");
            FirebaseMessaging.getInstance().subscribeToTopic("android");
        }else{
            FirebaseMessaging.getInstance().unsubscribeFromTopic("general");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("android");
        }
        // Marks that registration happened and keeps the latest token in globals.
        TorteTor.setGlobalBoolean("registeredPushFirebase",true);
        TorteTor.setStringGlobal("pushToken", token);
        FirebaseMessaging.getInstance().subscribeToTopic("primary"); // called when FCM token updates
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("FBMessagingService","OnMessageReceived");
        //called when message is received.
        String title = "New Message";
        String body = "Tap to dismiss";
        String url;
        String video;

        Map<String, String> data = remoteMessage.getData();
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // A notification block takes precedence, and its null fields keep the defaults; a title
        // with no body gives body "Tap to dismiss". Data title and body are read only when there
        // is no notification block.
        if (notification != null) {
            // Use the notification payload when present
            if (notification.getTitle() != null) {
                title = notification.getTitle();
            }
            if (notification.getBody() != null) {
                body = notification.getBody();
            }
        }else{
            if (data.get("title") != null) {
                title = data.get("title");
            }
            if (data.get("body") != null) {
                body = data.get("body");
            }
        }

        // Link and video keys always come from the data map, whichever source supplied the title.
        url = data.get("url");
        video = data.get("video");

        // A url takes priority over a video when both are present; each branch sets its own flag
        // and clears none of the others.
        if (url!=null){
            TorteTor.setGlobalBoolean("hasRecommendedLink",true);
            TorteTor.setStringGlobal("recommendedLinkMessage",title);
            TorteTor.setStringGlobal("recommendedLinkAction",body);
            TorteTor.setStringGlobal("recommendedLinkUrl",url);
        }else if (video!=null){
            TorteTor.setGlobalBoolean("hasRecommendedVideo",true);
            TorteTor.setStringGlobal("recommendedVideoMessage",title);
            TorteTor.setStringGlobal("recommendedVideoAction",body);
            TorteTor.setStringGlobal("recommendedVideoId",video);
            // The video value is stored as both the id and the url.
            TorteTor.setStringGlobal("recommendedVideoUrl",video);

        }else{
            //Global Notification
            TorteTor.setGlobalBoolean("hasGlobalMessage",true);
            TorteTor.setStringGlobal("globalMessage",title);
            TorteTor.setStringGlobal("globalAction",body);

        }

        // The intent carries no extras, so receivers must read the globals written above;
        // LocalBroadcastManager keeps it inside this process.
        Intent intent = new Intent("inapp-message");
        LocalBroadcastManager.getInstance(FBMessagingService.this).sendBroadcast(intent);

    }


    // Handle notification being received when app is open
    public static void handleNotificationIntent(Intent intent, Context context) {
        // Check if we have a payload
        Log.d("FBMessagingService","HandlePushNotifications()");
        // getExtras() is null when the intent has no extras, so the scan is skipped.
        if (intent.getExtras() != null) {
            //Scan through payloads looking for keys
            for (String key : intent.getExtras().keySet()) {
                try {
                    // A non-String extra fails this cast, and the catch below skips that key.
                    String payloadValue = (String) intent.getExtras().get(key);
                    if(key.equals("video")) {
                        //Check we haven't already called this
                        String lastNotificationLaunched = TorteTor.getStringGlobal("lastNotificationLaunched", "");
                        // Compares against the single last launched value, so delivering the same
                        // intent again (for example on activity recreation) opens it only once.
                        if (!lastNotificationLaunched.equals(payloadValue)) {

                            Log.d("FBMessagingService","Launching video...");
                            // The payload becomes the v parameter of a YouTube watch URL, opened
                            // by whatever app handles ACTION_VIEW.
                            Intent appIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://www.youtube.com/watch?v=" + payloadValue));
                            context.startActivity(appIntent);
                            // Recorded only after startActivity returns; if it throws, the catch
                            // skips this line and a later call can try again.
                            TorteTor.setStringGlobal("lastNotificationLaunched", payloadValue);
                        }
                    }else if (key.equals("url")){
                        String lastNotificationLaunched = TorteTor.getStringGlobal("lastNotificationLaunched", "");
                        if (!lastNotificationLaunched.equals(payloadValue)) {

                            Log.d("FBMessagingService","Launching url...");

                            // The url payload is parsed and opened as is; it shares the
                            // lastNotificationLaunched slot with video, so only back-to-back equal
                            // values are suppressed.
                            Intent appIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(payloadValue));
                            context.startActivity(appIntent);
                            TorteTor.setStringGlobal("lastNotificationLaunched", payloadValue);

                        }
                    }
                }catch (Exception e){

                }
            }

        }
    }
}
