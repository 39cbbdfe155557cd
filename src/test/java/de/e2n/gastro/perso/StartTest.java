/*
 * Follows the app's start from the launcher intent. SplashScreen shows its title and, some time
 * later, starts MainActivity. MainActivity has no token, so it passes on to LoginActivity, whose
 * form shows the saved account. Each step is built from the intent that the previous activity
 * started.
 */
package de.e2n.gastro.perso;

import static de.e2n.gastro.perso.TestSupport.prefs;
import static de.e2n.gastro.perso.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start, from its launcher activity to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashScreenLeadsToLoginWithSavedAccount() throws Exception {
		prefs().edit().putString("prefBenutName", "anna").putString("prefPassword", "krone123").commit();
		Application app = RuntimeEnvironment.getApplication();
		// The launcher intent from the manifest, which the test expects to open SplashScreen.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
		ArrayList<View> title = new ArrayList<View>();
		splash.getWindow().getDecorView().findViewsWithText(title, "Team Planner", View.FIND_VIEWS_WITH_TEXT);
		assertFalse(title.isEmpty());
		// Nothing is started right after setup; the next activity comes only later.
		assertNull(shadowOf(splash).peekNextStartedActivity());

		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent main = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		System.out.println("SplashScreen -> MainActivity");

		// No ACCESSTOKEN has been saved in this test, so MainActivity goes to login and finishes.
		MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		Intent login = shadowOf(mainActivity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(mainActivity.isFinishing());
		System.out.println("MainActivity, no token -> LoginActivity");

		LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		// The fields are filled from the prefBenutName and prefPassword values saved above.
		assertEquals("anna", ((EditText) loginActivity.findViewById(R.id.nenutzername)).getText().toString());
		assertEquals("krone123", ((EditText) loginActivity.findViewById(R.id.password)).getText().toString());
	}
}
