/*
 * Firebase messaging service that turns each incoming data message into a system notification and
 * sends refreshed push tokens to the Marketing Cloud contact. onMessageReceived logs the message,
 * then goes through handleNow to sendNotification. That method reads the "alert" and "title" data
 * keys, plus the optional "screen" and "type" keys, and passes screen and type as extras on an
 * intent that opens MainActivity. The notification is posted on the "salesforce" channel, and any
 * exception while building it is caught and logged.
 */
package ca.fenrovex.coach.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import ca.fenrovex.coach.MainActivity;
import ca.fenrovex.coach.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.salesforce.marketingcloud.MarketingCloudContact;

import java.util.Random;

public class NotificationService extends FirebaseMessagingService {

    private static final String TAG = "NotificationService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.w(TAG, "Notification From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.w(TAG, "Message data payload: " + remoteMessage.getData());
        }

        handleNow(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        MarketingCloudContact.get(this).setPushToken(token);
    }

    private void handleNow(RemoteMessage remoteMessage) {
        sendNotification(remoteMessage);
    }

    private void sendNotification(RemoteMessage remoteMessage) {
        try {
            String messageBody = remoteMessage.getData().get("alert");
            String title = remoteMessage.getData().get("title");
            // These defaults stay in place when the message carries no "screen" or "type" key.
            String screen = "home";
            String type = "default";

            try {
                if (remoteMessage.getData().get("screen") != null) screen = remoteMessage.getData().get("screen");
                if (remoteMessage.getData().get("type") != null) type = remoteMessage.getData().get("type");
            } catch (Exception e) {
                Log.e(TAG, "Notification custom fields err", e);
            }

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("screen", screen);
            intent.putExtra("type", type);

            // If MainActivity is already running, it is brought to the front and receives this
            // intent, instead of a new copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // PendingIntents that share a request code and an equal intent are merged, and
            // FLAG_UPDATE_CURRENT would then overwrite the earlier extras. A random code makes
            // each notification likely to keep its own screen and type.
            int id = new Random().nextInt();
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, "salesforce")
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(title)
                            .setContentText(messageBody)
                            .setAutoCancel(true)
                            .setSound(soundUri)
                            .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from Android O. Creating a channel with an existing id leaves
            // the user's settings for it unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel("salesforce", "SalesForce", NotificationManager.IMPORTANCE_DEFAULT));
            }

            // The fixed id 0 means each new notification replaces the one shown before.
            notificationManager.notify(0, notificationBuilder.build());
        } catch (Exception e) {
            Log.e(TAG, "notification err", e);
        }
    }
}
