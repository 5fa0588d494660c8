/*
 * Handles incoming push messages in one of two ways, chosen by a static foreground flag that only
 * setAppInForeground changes. Title and body come from the data keys "nt" and "nm", and the
 * channel from "wzrk_cid"; a notification payload, when present, overrides the title and body. In
 * the foreground, the data pairs are joined into one string and sent to the Unity object "MFSDK".
 * Otherwise, a system notification is posted that opens the app's launch activity with the data
 * pairs as extras.
 */
package com.prilefen.mfsdk_stats;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class MFFirebaseMessagingService extends FirebaseMessagingService {
    private static String TAG = "MFFirebaseMessagingService";
    /**
     * Starts false, so any message that arrives before setAppInForeground is first called produces
     * a system notification.
     */
    private static boolean appInForeground = false;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String str_nt="";
        String str_nm="";
        String str_channelId="default";
        if (remoteMessage.getData().size() > 0) {
            try {
                str_nt = remoteMessage.getData().get("nt");
                str_nm = remoteMessage.getData().get("nm");
                // Map lookups give null for absent keys; a null channel is replaced by "default"
                // further down.
                str_channelId = remoteMessage.getData().get("wzrk_cid");
            } catch (Exception e) {
                Log.d(TAG,e.getMessage());
            }
        }
        // Values from the notification payload win over the data keys, even when they are null.
        if (remoteMessage.getNotification() != null) {
            str_nt = remoteMessage.getNotification().getTitle();
            str_nm = remoteMessage.getNotification().getBody();
        }        
        Log.d(TAG,"title: "+str_nt);
        Log.d(TAG,"body: "+str_nm);
        Log.d(TAG,"appInForeground: "+appInForeground);

        if(appInForeground)
        {
            // Forward the data payload to Unity as a key=value&key=value string
            String intentExtra = "";
            for (Map.Entry<String, String> me :
                    remoteMessage.getData().entrySet()) {
                // The first pair gets no leading ampersand, so data {a=1, b=2} becomes "a=1&b=2",
                // in the map's iteration order.
                if (intentExtra != "")
                    intentExtra += "&" + me.getKey() + "=" + me.getValue();
                else
                    intentExtra += me.getKey() + "=" + me.getValue();
            }
            // An empty data map sends an empty string.
            UnityPlayer.UnitySendMessage("MFSDK","OnPushNotification",intentExtra);
            Log.d(TAG, "done");
        }
        else
        {
            Context context = getApplicationContext();
            NotificationManager notificationManager
                    = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null)
            {
                Log.d(TAG, "notificationManager is null");
                return;
            }
            String channelId = "default";
            if(str_channelId != null)
                channelId = str_channelId;
            NotificationCompat.Builder builder
                    = new NotificationCompat
                    .Builder(context, channelId);

            Intent notificationIntent
                    = context.getPackageManager()
                    .getLaunchIntentForPackage(
                            context.getPackageName());

            notificationIntent
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            for (Map.Entry<String, String> me :
                    remoteMessage.getData().entrySet()) {
                notificationIntent.putExtra(me.getKey(), me.getValue());
            }

            // Request code 0 and FLAG_CANCEL_CURRENT replace any earlier pending intent, so a tap
            // carries the extras of the latest message.
            PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            builder
                    .setSmallIcon(context.getResources().getIdentifier("notify_icon_small", "drawable", context.getPackageName()))
                    .setContentTitle(str_nt)
                    .setContentText(str_nm)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(intent);
            // The fixed id 0 makes each new notification replace the one before it.
            notificationManager.notify(0, builder.build());
            Log.d(TAG,"done");
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }

    /**
     * The new value decides the branch for every later message.
     */
    public static void setAppInForeground(boolean appForeground)
    {
        Log.d(TAG, "appInForeground: "+appForeground);
        appInForeground = appForeground;
    }
}
