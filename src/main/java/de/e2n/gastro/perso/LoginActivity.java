/*
 * Login screen that sends the typed or saved username and password to the portal's access_token
 * endpoint, keeps the returned cookies, then loads the user's profile and opens MainActivity.
 * startLogin checks the input and saves the credentials, and login checks connectivity and starts
 * LoginTask. LoginTask copies the HTTP client's cookies into the WebView CookieManager, records
 * cookieDomain and stores the access_token cookie value. When that value is non-empty,
 * GetProfilData reads the cookies back for cookieDomain, fetches the profile and saves its fields
 * to SharedPreferences. The tasks share the fields prefs, userNameString, passwordString and
 * cookieDomain, so GetProfilData relies on LoginTask having set cookieDomain first.
 */
package de.e2n.gastro.perso;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginActivity extends Activity {

	private ProgressDialog progressDialog;
	private String userNameString, passwordString;
	private Context mContext;
	private SharedPreferences prefs;
	private EditText passwordEdit;
	private EditText benutzernameEdit;
	CookieManager cookieManager;
	/**
	 * Set by LoginTask to the domain of the last cookie in the client's store; GetProfilData reads
	 * cookies for it and saves it as COOKIE_DOMAIN.
	 */
	String cookieDomain;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mContext = this;

		// Registered so that ActivityRegistry.finishAll can close this screen along with the
		// others.
		ActivityRegistry.register(this);

		cookieManager = CookieManager.getInstance();
		// CookieSyncManager.createInstance must run before LoginTask calls
		// CookieSyncManager.getInstance().sync(), which fails without an existing instance.
		CookieSyncManager.createInstance(mContext);
		cookieManager.setAcceptCookie(true);

		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

		// "nr1" is the default when nothing is saved; the fields are only prefilled when a stored
		// value differs from it, so a saved value of exactly "nr1" is not shown.
		String prefName = prefs.getString("prefBenutName", "nr1");
		String prefPass = prefs.getString("prefPassword", "nr1");

		benutzernameEdit = (EditText) findViewById(R.id.nenutzername);
		if (!prefName.equals("nr1")) {
			benutzernameEdit.setText(prefName);
		}

		passwordEdit = (EditText) findViewById(R.id.password);

		if (!prefPass.equals("nr1")) {
			passwordEdit.setText(prefPass);
		}

	}

	/**
	 * Only one message is shown per attempt: an empty username is reported first, and the password
	 * is checked only when a username exists.
	 */
	@SuppressWarnings("deprecation")
	public void startLogin(View view) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);

		passwordString = passwordEdit.getText().toString();
		userNameString = benutzernameEdit.getText().toString();

		if (userNameString.length() == 0) {
			Toast.makeText(getApplicationContext(),
					"Bitte trag Dein Benutzernamen ein!", Toast.LENGTH_LONG)
					.show();

		} else if (passwordString.length() == 0) {
			Toast.makeText(getApplicationContext(),
					"Bitte trag Dein Passwort ein!", Toast.LENGTH_LONG).show();
		} else {

			// The credentials are saved before the request is made, so they are kept and prefilled
			// next time even if the login then fails.
			SharedPreferences.Editor mEditor = prefs.edit();

			mEditor.putString("prefBenutName",
					benutzernameEdit.getText().toString());
			mEditor.putString("prefPassword", passwordEdit.getText().toString());
			// commit writes synchronously, so the values are stored before login starts the
			// background task.
			mEditor.commit();

			login();
		}

	}

	public void login() {
		// With no active network, no request is made and the same connection message as a failed
		// login is shown.
		if (isOnline()) {

			LoginTask task = new LoginTask();
			task.execute();
		} else {
			Toast.makeText(getApplicationContext(),
					"Verbindung fehlgeschalgen, bitte überprüfe Deine Internetverbindung!", Toast.LENGTH_LONG).show();

		}

	}

	/**
	 * Ignores its params and returns the access token taken from the Set-Cookie headers, or ""
	 * when no token was found or the request failed.
	 */
	private class LoginTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			// Starts as "" so that every failure path returns a value that onPostExecute treats as
			// a failed login.
			String stringResponse = "";

			HttpPost httppost = new HttpPost(
					"https://portal.example/perso/api/access_token");
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			// Both the connect timeout and the read timeout are 5000 ms; when either runs out,
			// execute throws IOException and the task returns "".
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
			nameValuePair.add(new BasicNameValuePair("username", userNameString));
			nameValuePair.add(new BasicNameValuePair("password", passwordString));
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePair,
						"UTF-8"));
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}
			try {
				HttpResponse response = httpClient.execute(httppost);
				// Each cookie is copied into the WebView cookie store under its own domain; with
				// several cookies, cookieDomain ends up as the domain of the last one in the list.
				List<Cookie> cookies = httpClient.getCookieStore().getCookies();
				if (cookies != null) {
					for (Cookie cookie : cookies) {

						String cookieString = cookie.getName() + "="
								+ cookie.getValue() + "; domain="
								+ cookie.getDomain();
						CookieManager.getInstance().setCookie(
								cookie.getDomain(), cookieString);

						cookieDomain = cookie.getDomain();

					}

				}

				// sync flushes the copied cookies so that GetProfilData's later getCookie call
				// sees them.
				CookieSyncManager.getInstance().sync();

				Header[] cookieHeader = response.getHeaders("Set-Cookie");
				if (cookieHeader.length > 0) {
					for (int i = 0; i < cookieHeader.length; i++) {

						// Example: a header value "access_token=abc; Path=/" is split at ";" into
						// "access_token=abc", and removing the prefix leaves "abc". If several
						// headers contain access_token, the last one wins.
						if (cookieHeader[i].getValue().contains("access_token")) {

							String bufstringResponse = cookieHeader[i]
									.getValue();
							String[] ar = bufstringResponse.split(";");
							stringResponse = ar[0].replace("access_token=", "");

							// Uses the activity's prefs field from onCreate, not the local
							// variable in startLogin; the token is stored as ACCESSTOKEN.
							SharedPreferences.Editor mEditor = prefs.edit();
							mEditor.putString("ACCESSTOKEN", stringResponse);
							mEditor.commit();
						}

					}
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return stringResponse;
		}

		protected void onPostExecute(String data) {

			// Empty data means no access_token was found or the request failed; both cases show
			// the connection message and do not continue.
			if (!data.isEmpty()) {
				GetProfilData getprofildata = new GetProfilData();
				getprofildata.execute();
			} else {
				Toast.makeText(getApplicationContext(),
						"Verbindung fehlgeschalgen, bitte überprüfe Deine Internetverbindung!", Toast.LENGTH_LONG).show();
			}

		}

	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which is treated as
		// offline; a connecting network already counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * ergebnis starts as true and is set to false by any exception, so the result is false only
	 * when a step below throws.
	 */
	public class GetProfilData extends AsyncTask<Void, Void, Boolean> {

		boolean ergebnis = true;

		protected Boolean doInBackground(Void... urls) {

			String url = "https://portal.example/perso/api/profile";

			CookieManager cookieManager = CookieManager.getInstance();
			// getCookie returns the cookie header string stored for cookieDomain, which then goes
			// to MenuActivity.getCookieStore together with the domain.
			String cookies = cookieManager.getCookie(cookieDomain);

			BasicCookieStore lCS = MenuActivity.getCookieStore(cookies, cookieDomain);

			// Und hier der Code, mit dem die Cookies für weitere Requests
			// nutzbar sind
			HttpContext localContext = new BasicHttpContext();
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// Setting the rebuilt store on the client makes the profile request carry the session
			// cookies from the login.
			httpClient.setCookieStore(lCS);
			localContext.setAttribute(ClientContext.COOKIE_STORE, lCS);

			HttpGet httpGet = new HttpGet(url);
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity != null) {
					InputStream instream = httpEntity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(instream));
					StringBuilder sb = new StringBuilder();
					String line = null;
					// readLine drops the line breaks, so result is the body with all its lines
					// joined.
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					String result = sb.toString();
					
					
					instream.close();
					
					
					try {
						SharedPreferences.Editor mEditor = prefs.edit();

						// The cast assumes the top-level JSON value is an object; any other value
						// throws ClassCastException, which the general Exception catch turns into
						// false.
						JSONObject json_data = (JSONObject) new JSONTokener(
								result).nextValue();
						
						// A missing field is stored as "", so a value left over from an earlier
						// login is overwritten rather than kept.
						if (json_data.has("full_name")){
							
							mEditor.putString("USER_NAME", 	json_data.get("full_name").toString());
						}	else{
							mEditor.putString("USER_NAME", 	"");
						}
							
						if (json_data.has("picture")){
							mEditor.putString("USER_PICTURE", json_data.get("picture").toString());
						}	else{
							mEditor.putString("USER_PICTURE", "");
						}						
						
						if (json_data.has("mandant")){
							mEditor.putString("MANDANT", json_data.get("mandant").toString());
						}	else{
							mEditor.putString("MANDANT", "");
						}
						
						if (json_data.has("key")){
							mEditor.putString("MANDANT_KEY", json_data.get("key").toString());
						}	else{
							mEditor.putString("MANDANT_KEY", "");
						}
							

						
						mEditor.putString("COOKIE_DOMAIN", cookieDomain);
						

						// apply writes in the background; the later edit in onPostExecute also
						// goes through the same SharedPreferences instance.
						mEditor.apply();

					} catch (JSONException e) {
						ergebnis = false;
					}

				}
			} catch (ClientProtocolException e) {
				ergebnis = false;
			} catch (IOException e) {
				ergebnis = false;
			} catch (Exception e) {
				ergebnis = false;
			} finally {
				// abort runs in finally, so the connection is released whether the request
				// succeeded or threw.
				httpGet.abort();
			}

			return ergebnis;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// On success the summary page is stored as URLINFO, MainActivity is started, and
			// finish removes this screen from the back stack.
			if (result) {

				SharedPreferences.Editor mEditor = prefs.edit();
				mEditor.putString("URLINFO", "https://portal.example/perso/#summary");
				mEditor.apply();
				
				Intent intent = new Intent(mContext, MainActivity.class);
				startActivity(intent);
				finish();

			} else {
				// The dialog cannot be cancelled by touching outside it; its button only closes
				// it, so the user stays on this screen and can try again.
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(
						"Es gab Probleme beim laden. Bitte prüfe Deine Internetverbindung!")
						.setCancelable(false)
						.setPositiveButton("okay",
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}

		}

	}

	/**
	 * Hilfsmethode um die Cookies aus dem String zu bekommen
	 * 
	 * @param spCookieString
	 *            String mit den Cookies
	 * @param spCookieDomain
	 *            Domain für die Cookies
	 * @return CookieStore mit den cookies
	 */
	public static BasicCookieStore getCookieStore(String spCookieString,
			String spCookieDomain) {

		// Cookies werden mittels Semikolon getrennt
		String[] lCookieValues = spCookieString.split(";");
		// Example: "a=1; b=x=y" gives the cookies "a"="1" and " b"="x=y". The leading space stays
		// because nothing is trimmed, and the limit of 2 keeps the later "=" in the value.
		BasicCookieStore lCookieStore = new BasicCookieStore();

		BasicClientCookie lClientCookie;

		for (int i = 0; i < lCookieValues.length; i++) {
			// Name und Value sind mittels Gleichzeichen getrennt
			final String[] split = lCookieValues[i].split("=", 2);
			// A null spCookieString makes the split above throw NullPointerException, so callers
			// must pass a string.
			if (split.length == 2) {
				// Eigentliche Cookie erzeugen
				lClientCookie = new BasicClientCookie(split[0],
						split[1]);
			} else {
				// An entry without "=" becomes a cookie named after the whole entry with a null
				// value.
				lClientCookie = new BasicClientCookie(split[0], null);
			}
			// Domain setzen
			lClientCookie.setDomain(spCookieDomain);

			// Cookie dem CookieStore hinzufuegen
			lCookieStore.addCookie(lClientCookie);
		}

		// Every cookie gets the same spCookieDomain, whatever domain it came from.
		return lCookieStore;
	}

}
