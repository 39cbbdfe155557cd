/*
 * Keeps a static list of activities so that finishAll can finish every one that was registered.
 */
package de.e2n.gastro.perso;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityRegistry {

	private static List<Activity> myActivities;

	public static void register(Activity activity) {
		if (myActivities == null)
			myActivities = new ArrayList<Activity>();
		// Duplicates are kept, so an activity that is registered twice is finished twice.
		myActivities.add(activity);
	}

	public static void finishAll() {
		try {
			for (Activity a : myActivities) {
				a.finish();
			}

		} catch (NullPointerException e) {
			// nothing registered yet
		}
	}
	
}
