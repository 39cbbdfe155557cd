package de.e2n.gastro.perso;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Helpers of the tests: the portal stand-in, the app's background tasks, its buttons, its login. */
class TestSupport {

	/** Starts stubs/PortalServer.java as its own process unless it is running already. */
	static void startPortal() throws Exception {
		// Any listener on port 443 counts as the portal, and one process serves all test classes.
		if (portalRunning()) {
			return;
		}
		Process portal = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"stubs/PortalServer.java").redirectErrorStream(true).redirectOutput(new File("target/portal.log")).start();
		// Stopped when the test JVM exits; a portal that was already running is left alone.
		Runtime.getRuntime().addShutdownHook(new Thread(portal::destroy));
		// Waits up to 300 x 100 ms = 30 s without failing; if the portal never comes up, later
		// requests fail instead.
		for (int i = 0; i < 300 && !portalRunning(); i++) {
			Thread.sleep(100);
		}
	}

	static boolean portalRunning() {
		try (Socket socket = new Socket("127.0.0.1", 443)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Runs the main looper until the app's AsyncTasks have brought about what the test waits for. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 300 x 50 ms = 15 s, then the assert below fails.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			// AsyncTask results land on the main looper, which runs only when idled.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Clicks the button that shows this text, so that its android:onClick handler runs. */
	static void click(Activity activity, String text) {
		ArrayList<View> views = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		// Takes the first view whose text contains this, ignoring case; throws if none does.
		views.get(0).performClick();
	}

	/** Logs in through LoginActivity against the stand-in, as a user does. */
	static void login(String user, String password) throws Exception {
		startPortal();
		prefs().edit().putString("prefBenutName", user).putString("prefPassword", password).commit();
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, "Anmelden");
		// Returns once LoginActivity has started its next screen.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
	}

	/** The status that the stand-in answers to a request with the app's session cookie. */
	static int portalStatus(HttpUriRequest request) throws IOException {
		// The same cookie setup as RegisterPush, so the request carries the app's session.
		String cookieDomain = prefs().getString("COOKIE_DOMAIN", "nr1");
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.setCookieStore(MenuActivity.getCookieStore(CookieManager.getInstance().getCookie(cookieDomain), cookieDomain));
		return httpClient.execute(request).getStatusLine().getStatusCode();
	}
}
