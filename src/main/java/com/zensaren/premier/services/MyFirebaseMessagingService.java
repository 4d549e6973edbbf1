/*
 * Handles push messages from Firebase Cloud Messaging. onMessageReceived logs the sender, and a
 * data payload leads to a call to scheduleJob. A notification payload passes its title, body and
 * click action to sendNotification, which builds and posts a system notification. A message
 * carrying both payloads takes both paths. onNewToken hands each refreshed registration token to
 * sendRegistrationToServer, and the log records only that a refresh happened, not the token.
 */
package com.zensaren.premier.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zensaren.premier.R;
import com.zensaren.premier.ui.activites.SplashActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            scheduleJob();

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // A missing body is passed as null, and the notification then shows no text.
            sendNotification(
                    remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody(),
                    remoteMessage.getNotification().getClickAction());
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");

        sendRegistrationToServer(token);
    }

    private void scheduleJob() {
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendRegistrationToServer(String token) {
    }

    /**
     * The title may be null as well as the body, and the builder accepts either.
     */
    private void sendNotification(String messageTitle, String messageBody, String clickAction) {

        // Without a click action, a tap opens the app from its start.
        Intent intent = clickAction != null ? new Intent(clickAction) : new Intent(this, SplashActivity.class);
        // With CLEAR_TOP, if the target activity is already in the task, the activities above it
        // are closed, so the tap returns to that activity instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Uses request code 0 with FLAG_ONE_SHOT, so this pending intent can be sent only once and
        // a single tap opens the target.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // The same id names both the channel created below and the builder's channel, so the two
        // must stay in step.
        String channelId = getString(R.string.general_notifications);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.notification)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so running
            // this on every message still leaves a single channel.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Every notification uses id 0, so a new one replaces the one still shown. For example,
        // two messages in a row leave only the second visible.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
