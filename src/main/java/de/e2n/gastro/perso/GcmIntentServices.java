/*
 * Handles incoming Google Cloud Messaging intents on a worker thread. For a regular message it
 * reads the message, username and pic extras, posts a notification and rebroadcasts the text
 * inside the app. onHandleIntent hands the text to sendNotification, which builds a notification
 * that opens MainActivity when tapped. Other message types and intents with empty extras are
 * skipped. Once handling returns, the wake lock taken by GcmBroadcastReceiver is released.
 */
package de.e2n.gastro.perso;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentServices extends IntentService {
	String TAG = "teamplanner";
	/**
	 * Every notification is posted under this one id, so a new message replaces the previous
	 * notification instead of adding another.
	 */
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;
	private NotificationManager mNotificationManager;

	public GcmIntentServices() {
		super("GcmIntentServices");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // getMessageType classifies the intent, which lets the check below keep only regular
        // messages and drop the other types the library reports.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Only regular GCM messages are handled; all other message types
             * are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                String message = intent.getStringExtra("message");
                
                if (message==null){
                	message = intent.getStringExtra("message");
                }
                
                // username and pic are read alongside the text and passed on to sendNotification;
                // either is null if the sender left it out.
                String user = intent.getStringExtra("username");
                String picurl = intent.getStringExtra("pic");
                sendNotification(message, user, picurl);

                // A local broadcast with the action message_received lets an open screen of this
                // app react to the same text, and it never leaves the process.
                Intent sendIntent = new Intent("message_received");
                sendIntent.putExtra("message", message);
                LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
    private void sendNotification(String msg,String user, String picurl) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent pushIntent = new Intent(this,MainActivity.class);
        // With request code 0 and flags 0, every notification opens a plain MainActivity with no
        // extras, so repeated messages map to an equivalent PendingIntent.
        PendingIntent contentIntent = 
            PendingIntent.getActivity(this,0,pushIntent, 0);
        
        Uri pushSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // setAutoCancel removes the notification when it is tapped; BigTextStyle shows the whole
        // message when expanded, while setContentText gives the collapsed one-line text.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_e2n)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setContentTitle("Team Planner")
                .setSound(pushSound)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(msg))
                
                .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
