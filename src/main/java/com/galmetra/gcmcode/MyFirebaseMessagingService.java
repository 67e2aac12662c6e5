/*
 * Receives Firebase push messages and turns each one into a system notification that opens a
 * screen when tapped. onMessageReceived takes the title and body from the notification part, and a
 * navigate key plus related ids from the data map. It hands these to showNotification, which
 * builds the target Intent with buildIntent, wraps it in a PendingIntent and posts it on one
 * shared channel. The navigate values favorite, searchagent, question and inboxweb, matched
 * case-insensitively, each pick a particular screen; any other value, including none, opens
 * Search. onNewToken sends a refreshed token to the server and stores it locally.
 */
package com.galmetra.gcmcode;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galmetra.main.FavMainActivity;
import com.galmetra.main.OwnAdActivity;
import com.galmetra.main.Savedsearch;
import com.galmetra.main.Search;
import com.galmetra.models.BeanSaveSearchList;
import com.galmetra.util.AsyncRegIdToServer;
import com.galmetra.util.Log;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;

import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "From: " + remoteMessage.getFrom());
        String message = "";
        // The app name is the default title. It is replaced whenever a notification payload is
        // present, even when that payload's title is null.
        String title = "" + Url.appName;
        String navigate = "", adId = "", agentName = "";
        int agentCount = 0;
        BeanSaveSearchList notifAgent = new BeanSaveSearchList();
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.i(TAG, "Message data payload: " + remoteMessage.getData());

        }
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.i(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            message = "" + remoteMessage.getNotification().getBody();
            title = remoteMessage.getNotification().getTitle();
        }
        Map<String, String> notifData = remoteMessage.getData();
        // Without data, an empty body is replaced by a fallback text. With data, the body is kept
        // and its colons become line breaks, so "Price: 100" shows as "Price" and " 100" on two
        // lines.
        if(notifData !=null && notifData.size() > 0){
           try {
               if(notifData.containsKey("navigate")) {
                   navigate = notifData.get("navigate");
               }
               // If the navigate key is missing, navigate stays empty, no branch matches, and the
               // defaults are passed on.
               if(navigate.equalsIgnoreCase("favorite")){
                   if(notifData.containsKey("adId")) {
                       adId = notifData.get("adId");
                   }
               }else if(navigate.equalsIgnoreCase("searchagent")){
                   if(notifData.containsKey("id")) {
                       // The data key id is kept in agentName and the key agentName in adId. The
                       // bean below then takes adId as its name and agentName as its id, so the
                       // saved-search entry gets its name from agentName and its id from id.
                       agentName = notifData.get("id");
                   }
                   if(notifData.containsKey("agentName")) {
                       adId = notifData.get("agentName");
                   }

                   // The bean is filled only for searchagent. Other routes still pass an empty
                   // bean, but buildIntent attaches it only for searchagent.
                   notifAgent.setSortOrder("DESC");
                   notifAgent.setSortBy("lastModified");
                   notifAgent.setName(adId);
                   notifAgent.setId(agentName);
                   if(notifData.containsKey("dateField")) {
                       notifAgent.setDateField(notifData.get("dateField"));
                       // dateValue is read only when dateField is present, and it is null if the
                       // data lacks that key.
                       notifAgent.setDateValue(notifData.get("dateValue"));
                   }
               }else if(navigate.equalsIgnoreCase("question")){
                   // This branch reads adId without checking the key, so a missing key leaves adId
                   // null rather than empty.
                   adId = notifData.get("adId");
               }else if(navigate.equalsIgnoreCase("inboxweb")){
                   if(notifData.containsKey("id")) {
                       adId = notifData.get("id");
                   }
               }
               message = message.replace(":","\n");
           }catch (Exception e){
               e.printStackTrace();
           }
        }else{
            if(TextUtils.isEmpty(message))
                message = "Sorry something went wrong";
        }


        showNotification(title, message, adId, navigate, agentName, agentCount, notifAgent );
    }

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
        Log.i("kkk", refreshedToken);
        // The refreshed token is sent to the server asynchronously and saved through the same
        // Utility setter that fetchToken uses.
        new AsyncRegIdToServer().execute(refreshedToken);
        Utility.setRegistrationId(this, refreshedToken);
    }

    private void showNotification(String title, String messageBody, String adId, String goToScreen, String agentName, int agentCount, BeanSaveSearchList notifAgent) {
        Intent intent = buildIntent(adId, goToScreen, notifAgent);
        // nextInt(8999) yields 0 to 8998, so ids run from 1000 to 9998. The same number serves as
        // the PendingIntent request code, which keeps separate notifications on separate intents
        // unless two draws collide.
        int notificationId = new Random().nextInt((8999)) + 1000;
        PendingIntent pendingIntent;

        // Android 12 and later require an explicit mutability flag, so FLAG_IMMUTABLE is used
        // there. Older versions update the extras of a matching pending intent and allow it to
        // fire only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, notificationId, intent,PendingIntent.FLAG_IMMUTABLE );
        } else {
            pendingIntent = PendingIntent.getActivity(this, notificationId, intent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_ONE_SHOT);
        }
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder ;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 and later require a channel. It is looked up by id first, so it is created
            // only once, and later changes the user makes to its settings are kept.
            NotificationChannel channel = notificationManager.getNotificationChannel("Galmetra Channel");
            // Check if the notificationchannel is already present or not.

            if (channel == null) {
                channel = new NotificationChannel("Galmetra Channel", "Galmetra Channel", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("my_package_first_channel");
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }
            builder = new NotificationCompat.Builder(this, "Galmetra Channel");
        } else {
            builder = new NotificationCompat.Builder(this);
        }

        // The later setContentTitle call overrides this one with the message title, so the string
        // resource is never shown as the title.
        builder.setContentTitle(getString(R.string.galmetra))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(defaultSoundUri);

        builder.setSmallIcon(R.drawable.notif_lollipop);
        builder.setColor(this.getResources().getColor(R.color.colorPrimaryDark));


        notificationManager.notify(notificationId, builder.build());



    }

    @NonNull
    private Intent buildIntent(String adId, String goToScreen, BeanSaveSearchList notifAgent) {
        Intent intent;
        if(goToScreen.equalsIgnoreCase("favorite")){
            intent = new Intent(this, FavMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // CLEAR_TOP together with SINGLE_TOP reuses an existing FavMainActivity on the back
            // stack instead of stacking a new one, delivering the ad id to it.
            intent.putExtra("fullAdId", adId);
            intent.putExtra("isFromNotify", true);
            intent.putExtra("goToScreen", goToScreen);

        }else if(goToScreen.equalsIgnoreCase("searchagent")){
            intent = new Intent(this, Savedsearch.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("isFromNotify", true);
            intent.putExtra("goToScreen", goToScreen);
            // The bean travels as an intent extra, so BeanSaveSearchList has to be Serializable or
            // Parcelable for this overload to compile.
            intent.putExtra("notifAgent", notifAgent);

        }else if(goToScreen.equalsIgnoreCase("question")){
            intent = new Intent(this, OwnAdActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("fullAdId", adId);
            intent.putExtra("isFromNotify", true);
            intent.putExtra("goToScreen", goToScreen);

            // This broadcast is sent while the notification is being built, not when it is tapped,
            // so listeners hear about the question right away.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.garvolix.galmetra.question");
            broadcastIntent.putExtra("adID", adId);
            sendBroadcast(broadcastIntent);

        }else if(goToScreen.equalsIgnoreCase("inboxweb")){
            // Opens whatever app handles the conversation URL with the id appended. An empty id
            // leaves only the base URL.
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(Url.conversationUrl+adId));

        }else{
            // For any unmatched route, Search is opened, brought to the front if it already
            // exists, or started in a new task.
            intent = new Intent(this, Search.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        return intent;
    }
}
