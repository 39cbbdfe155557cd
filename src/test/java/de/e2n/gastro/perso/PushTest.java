/*
 * Sends a GCM receive broadcast to the app and follows it through. The broadcast receiver starts
 * GcmIntentServices, and the test then runs the service by hand. It checks the notification the
 * service posts and the local "message_received" broadcast that MainActivity reloads on.
 */
package de.e2n.gastro.perso;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message becomes a notification and reloads the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void pushMessageIsNotifiedAndBroadcast() {
		Application app = RuntimeEnvironment.getApplication();
		final List<Intent> received = new ArrayList<Intent>();
		// Records the local broadcasts so their extras can be checked at the end.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, new IntentFilter("message_received"));

		// Addressed to the app's package, so that its receiver for this action gets it.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", "Dein Dienstplan für KW 50 ist da").putExtra("username", "anna"));
		// Idling delivers the broadcast, and its receiver starts the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentServices.class.getName(), started.getComponent().getClassName());

		// Robolectric only records service starts, so the service is built here and its
		// onHandleIntent is called directly.
		GcmIntentServices service = Robolectric.buildIntentService(GcmIntentServices.class, started).create().get();
		service.onHandleIntent(started);
		// Lets the local broadcast sent by the service reach the receiver registered above.
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification posted, which the test expects to be the push.
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Team Planner", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Dein Dienstplan für KW 50 ist da", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification opens MainActivity.
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("Dein Dienstplan für KW 50 ist da", received.get(0).getStringExtra("message"));
	}
}
