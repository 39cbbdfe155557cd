/*
 * Opens MainActivity already logged in and checks the loaded start URL, JavaScript, the
 * WebViewClient that keeps links inside the view, the menu button and the reload on a local push
 * broadcast.
 */
package de.e2n.gastro.perso;

import static de.e2n.gastro.perso.TestSupport.click;
import static de.e2n.gastro.perso.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The main screen shows the portal's web app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void showsPortalPageAndMenuAndReloadsOnMessage() {
		// A non-empty token keeps the activity from going to login, and PUSH "NO" keeps it from
		// registering for push over the network.
		prefs().edit().putString("ACCESSTOKEN", "token").putString("PUSH", "NO")
				.putString("URLINFO", "https://portal.example/perso/#summary").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		WebView webView = (WebView) main.findViewById(R.id.webview);
		ShadowWebView shadowWebView = shadowOf(webView);
		assertEquals("https://portal.example/perso/#summary", shadowWebView.getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());

		WebViewClient client = shadowWebView.getWebViewClient();
		assertTrue(client instanceof WViewClient);
		// The client answers true and loads the link itself, so the shadow's last URL follows it.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://portal.example/perso/#shifts"));
		assertEquals("https://portal.example/perso/#shifts", shadowWebView.getLastLoadedUrl());

		click(main, "Menü");
		assertEquals(MenuActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("message_received"));
		// Local broadcasts are delivered through the main looper, so it is idled before the reload
		// is counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowWebView.getReloadInvocations());
	}
}
