/*
 * Checks MenuActivity for an account that logs in through LoginActivity before each test. It
 * covers the profile header and picture, opening notifications in MainActivity, switching push on
 * and off in a dialog, failures when switching push off, and logout. Push registration is made by
 * starting MainActivity and waiting for REGID_PREF. portalStatus then asks the server with the
 * app's own session cookie, which shows what the server holds.
 */
package de.e2n.gastro.perso;

import static de.e2n.gastro.perso.TestSupport.click;
import static de.e2n.gastro.perso.TestSupport.login;
import static de.e2n.gastro.perso.TestSupport.portalStatus;
import static de.e2n.gastro.perso.TestSupport.prefs;
import static de.e2n.gastro.perso.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The menu (profile, notifications, push on and off, logout) and the push registration, logged in at the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Before
	public void logIn() throws Exception {
		login("anna", "krone123");
	}

	private MenuActivity menu() {
		return Robolectric.buildActivity(MenuActivity.class).setup().get();
	}

	/** Registers the device through MainActivity, as each start does while push is on. */
	private String registerPush() throws Exception {
		// With PUSH unset, onCreate starts RegisterPush, so setup alone is enough.
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> prefs().contains("REGID_PREF"));
		// The same URL that RegisterPush posted to. Here krone is the key of the account logged in
		// before each test.
		return "https://app.example/api/krone/android/registrationId/" + prefs().getString("REGID_PREF", "");
	}

	@Test
	public void menuShowsProfileWithCircledPictureAndCloses() throws Exception {
		MenuActivity menu = menu();
		assertEquals("Anna Berger", ((TextView) menu.findViewById(R.id.name)).getText().toString());
		assertEquals("Gasthaus Krone", ((TextView) menu.findViewById(R.id.company)).getText().toString());

		ImageView face = (ImageView) menu.findViewById(R.id.user_face);
		// The picture arrives from the server asynchronously, so the test waits until the view has
		// a drawable.
		waitFor(() -> face.getDrawable() != null);
		// Glide may wrap the circled picture in a drawable of the view's size
		Drawable picture = face.getDrawable().getCurrent();
		// the stand-in's picture is 40 x 30
		assertEquals(30, picture.getIntrinsicWidth());
		// The result is square at the shorter side of the 40 by 30 picture, so the circle is cut
		// from its full height.
		assertEquals(30, picture.getIntrinsicHeight());

		click(menu, "Schließen");
		assertTrue(menu.isFinishing());
	}

	@Test
	public void notificationsOpenInMainActivity() {
		// Keeps the MainActivity started below from registering for push.
		prefs().edit().putString("PUSH", "NO").commit();
		MenuActivity menu = menu();
		click(menu, "Mitteilungen");
		// The menu writes the notifications URL into URLINFO before finishing, and MainActivity
		// reads it as its start page.
		assertEquals("https://app.example/perso/#notifications", prefs().getString("URLINFO", ""));
		assertTrue(menu.isFinishing());

		Intent main = shadowOf(menu).getNextStartedActivity();
		// Built from the intent that the menu started, as the system would do.
		MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		ShadowWebView webView = shadowOf((WebView) mainActivity.findViewById(R.id.webview));
		assertEquals("https://app.example/perso/#notifications", webView.getLastLoadedUrl());
	}

	@Test
	public void pushSwitchOnAndOff() throws Exception {
		String registration = registerPush();
		MenuActivity menu = menu();
		click(menu, "Einstellungen");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Push-Benachrichtigung", shadowOf(dialog).getTitle().toString());
		// The positive button switches push on and stores YES.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("YES", prefs().getString("PUSH", ""));

		click(menu, "Einstellungen");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Switching off runs in the background, so the test waits until PUSH becomes NO.
		waitFor(() -> "NO".equals(prefs().getString("PUSH", "")));
		// the stand-in no longer holds the device id
		assertEquals(404, portalStatus(new HttpDelete(registration)));
	}

	/**
	 * Turns push off from the menu and expects the error dialog, with PUSH left at YES.
	 */
	private void pushOffFails() throws Exception {
		MenuActivity menu = menu();
		click(menu, "Einstellungen");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Es gab Probleme beim senden."));
		assertEquals("YES", prefs().getString("PUSH", ""));
	}

	@Test
	public void pushOffFailsWhenPortalRefusesOrIsAway() throws Exception {
		registerPush();
		// Set explicitly so the test can see that the failed switch-off leaves the value
		// unchanged.
		prefs().edit().putString("PUSH", "YES").commit();
		// the session has ended at the portal, which refuses the request
		portalStatus(new HttpDelete("https://app.example/perso/api/access_token"));
		pushOffFails();

		// The host mappings used in the test run. They are restored in the finally block so that
		// later tests reach the server again.
		Path hosts = Paths.get("target/hosts");
		String all = Files.readString(hosts);
		// app.example leads to an address where no portal listens
		Files.writeString(hosts, "127.0.0.1 portal.example\n127.0.0.2 app.example\n");
		try {
			pushOffFails();
		} finally {
			Files.writeString(hosts, all);
		}
	}

	@Test
	public void pushRegistrationOnlyWhilePushIsOn() throws Exception {
		String registration = registerPush();
		// the stand-in holds the device id under the account's key
		assertEquals(200, portalStatus(new HttpDelete(registration)));

		// REGID_PREF is removed so that any new registration would show up again.
		prefs().edit().putString("PUSH", "NO").remove("REGID_PREF").commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		// Nothing should happen, so there is no condition to wait for. The pause gives a
		// registration, if one were started, time to store its id.
		Thread.sleep(500);
		assertFalse(prefs().contains("REGID_PREF"));
		// The registration is still gone after the delete above, so no new POST was made.
		assertEquals(404, portalStatus(new HttpDelete(registration)));
	}

	@Test
	public void logoutEndsSessionAndFinishesAll() throws Exception {
		prefs().edit().putString("PUSH", "NO").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MenuActivity menu = menu();
		click(menu, "Abmelden");
		// Logout clears the token to an empty string in the background.
		waitFor(() -> "".equals(prefs().getString("ACCESSTOKEN", null)));
		assertEquals("nr1", prefs().getString("URLINFO", ""));
		assertTrue(menu.isFinishing());
		// Both screens are finished, the main screen included.
		assertTrue(main.isFinishing());
		// The session has ended at the server.
		assertEquals(401, portalStatus(new HttpGet("https://portal.example/perso/api/profile")));

		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the empty token, a new MainActivity goes straight to login.
		assertEquals(LoginActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
	}
}
