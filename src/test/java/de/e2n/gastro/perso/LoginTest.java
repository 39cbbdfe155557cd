/*
 * Checks LoginActivity against the local HTTPS portal, which is started once for the class. It
 * covers a saved account that logs in, opens MainActivity and stores its profile in the
 * preferences, a profile without a picture, a profile request made without a session cookie, empty
 * fields, a wrong password and a missing network. Each test builds its activity with Robolectric
 * and uses waitFor wherever the login runs in background tasks.
 */
package de.e2n.gastro.perso;

import static de.e2n.gastro.perso.TestSupport.click;
import static de.e2n.gastro.perso.TestSupport.prefs;
import static de.e2n.gastro.perso.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The login against the portal stand-in, and the checks that come before it. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * The toast text expected for a refused password as well as for a device without a network.
	 */
	static final String CONNECTION_FAILED = "Verbindung fehlgeschalgen, bitte überprüfe Deine Internetverbindung!";

	@BeforeClass
	public static void portal() throws Exception {
		TestSupport.startPortal();
	}

	/**
	 * Builds a fresh LoginActivity, fills in the name and password fields and presses the login
	 * button. It does not wait, so callers wait themselves wherever the login reaches the network.
	 */
	private LoginActivity loginAs(String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.nenutzername)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		click(login, "Anmelden");
		return login;
	}

	@Test
	public void savedAccountLogsInAndOpensSummary() throws Exception {
		// Credentials saved under these keys are put into the form when the activity is created,
		// so clicking at once logs in as this account.
		prefs().edit().putString("prefBenutName", "ben").putString("prefPassword", "linde456").commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, "Anmelden");

		// The login runs in background tasks, and waitFor idles the main looper until an activity
		// start is queued.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent main = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(login.isFinishing());
		SharedPreferences prefs = prefs();
		// The session cookie under the stored cookie domain must carry the same token that
		// ACCESSTOKEN holds.
		assertEquals("access_token=" + prefs.getString("ACCESSTOKEN", ""), CookieManager.getInstance().getCookie(".example"));
		assertEquals("Ben Vogt", prefs.getString("USER_NAME", ""));
		assertEquals("https://portal.example/perso/pictures/ben.png", prefs.getString("USER_PICTURE", ""));
		assertEquals("Café Linde", prefs.getString("MANDANT", ""));
		assertEquals("linde", prefs.getString("MANDANT_KEY", ""));
		assertEquals(".example", prefs.getString("COOKIE_DOMAIN", ""));
		// After the login, MainActivity is to open the summary page.
		assertEquals("https://portal.example/perso/#summary", prefs.getString("URLINFO", ""));
	}

	@Test
	public void profileWithoutPictureStillLogsIn() throws Exception {
		LoginActivity login = loginAs("carla", "eiche789");
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Carla Roth", prefs().getString("USER_NAME", null));
		// An account without a picture stores an empty string rather than leaving the key unset;
		// an unset key would give the null default here.
		assertEquals("", prefs().getString("USER_PICTURE", null));
	}

	@Test
	public void profileWithoutSessionCookieFails() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// no cookie came with the login, so there is no cookie domain
		login.new GetProfilData().execute();
		// The failure shows as a dialog, and no activity is started.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Es gab Probleme beim laden. Bitte prüfe Deine Internetverbindung!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(login).peekNextStartedActivity());
	}

	@Test
	public void emptyNameOrPasswordIsRefusedBeforeAnyRequest() {
		// Each empty field is refused with its own toast before any request, so no wait is needed,
		// and the account is not saved either.
		loginAs("", "krone123");
		assertEquals("Bitte trag Dein Benutzernamen ein!", ShadowToast.getTextOfLatestToast());
		loginAs("anna", "");
		assertEquals("Bitte trag Dein Passwort ein!", ShadowToast.getTextOfLatestToast());
		assertNull(prefs().getString("prefBenutName", null));
	}

	@Test
	public void wrongPasswordOrNoNetworkOpensNothing() throws Exception {
		LoginActivity wrong = loginAs("anna", "falsch");
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(CONNECTION_FAILED, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(wrong).peekNextStartedActivity());
		// No token is stored after a refused password.
		assertFalse(prefs().contains("ACCESSTOKEN"));

		ConnectivityManager connectivity = (ConnectivityManager) wrong.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the login fails at once, so the toast below is checked without
		// waiting.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Cleared so that the toast checked below can only come from the offline attempt.
		ShadowToast.reset();
		LoginActivity offline = loginAs("anna", "krone123");
		assertEquals(CONNECTION_FAILED, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(offline).peekNextStartedActivity());
	}
}
