/*
 * Stand-in for Google Play services' GoogleCloudMessaging (Google's push service),
 * which no registry serves here: only the members that the app calls.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** The type of a received push intent: its message_type extra, a plain message where it has none. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}

	/** The device id of this installation for push messages: made at the first call, the same after. */
	public String register(String... senderIds) throws IOException {
		// Sender ids are ignored and nothing is sent, unlike GCM, which registers over the
		// network.
		SharedPreferences store = context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
		String id = store.getString("registration_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			store.edit().putString("registration_id", id).commit();
		}
		return id;
	}
}
