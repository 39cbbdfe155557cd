package de.e2n.gastro.perso;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Hand the push message on to GcmIntentServices, holding a wake lock until it is done
		ComponentName comp = new ComponentName(context.getPackageName(),
				GcmIntentServices.class.getName());
		// setComponent alters and returns the received intent, so the service gets its extras as
		// they came.
		startWakefulService(context, intent.setComponent(comp));
	}

}
