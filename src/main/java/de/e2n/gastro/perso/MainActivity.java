/*
 * Shows the portal's web app in a WebView once an access token is stored; without one it sends the
 * user to LoginActivity and finishes. The start page comes from URLINFO, which other screens may
 * set before starting this activity. A local "message_received" broadcast makes the page reload.
 * While push is on, each start registers the device in the background with RegisterPush, which
 * stores the id under REGID_PREF when it is done.
 */
package de.e2n.gastro.perso;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends Activity {

	// placeholder: the Google project number of the push sender is not known here
	static final String SENDER_ID = "teamplanner";
	private SharedPreferences prefs;
	private Context mContext = null;
	private WebView webView;

	/**
	 * Registered only after webView has been set in onCreate, so reload never runs on a null view.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			webView.reload();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first because the preferences, the receiver and RegisterPush all use it.
		mContext = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

		// Done before the token check, so an instance that finishes at once for lack of a token is
		// registered too.
		ActivityRegistry.register(this);

		// A missing token and an empty one both count as logged out. Returning here skips the
		// layout, the receiver and the push registration.
		if (prefs.getString("ACCESSTOKEN", "").isEmpty()) {
			startActivity(new Intent(mContext, LoginActivity.class));
			finish();
			return;
		}

		setContentView(R.layout.activity_main);
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new WViewClient());
		// the portal's web app is hash-routed
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(prefs.getString("URLINFO", "https://portal.example/perso/#summary"));

		LocalBroadcastManager.getInstance(mContext).registerReceiver(
				messageReceiver, new IntentFilter("message_received"));

		// Anything other than exactly "NO" counts as push on, including no value at all.
		if (!prefs.getString("PUSH", "YES").equals("NO")) {
			RegisterPush task = new RegisterPush();
			task.execute();
		}
	}

	public void onClickMenu(View view) {
		Intent intent = new Intent(mContext, MenuActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(messageReceiver);
		super.onDestroy();
	}

	public class RegisterPush extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// The domain is stored at login, for example ".example", and its WebView cookies are
			// handed to the HTTP client below.
			String cookieDomain = prefs.getString("COOKIE_DOMAIN", "nr1");
			String cookies = CookieManager.getInstance().getCookie(cookieDomain);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			httpClient.setCookieStore(MenuActivity.getCookieStore(cookies, cookieDomain));

			try {
				String regid = GoogleCloudMessaging.getInstance(mContext).register(SENDER_ID);
				String url = "https://app.example/api/" + prefs.getString("MANDANT_KEY", "nr1") + "/android/registrationId/" + regid;
				httpClient.execute(new HttpPost(url)).getEntity().consumeContent();

				// Saved only once the POST has returned without an IOException. The tests wait for
				// this key to know that registration is done.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("REGID_PREF", regid);
				editor.apply();
			} catch (IOException e) {
				// not registered: tried again on the next start
			}
			return null;
		}
	}

}
