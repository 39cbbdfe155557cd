/*
 * Shows the signed-in user's name, company and round profile picture from default shared
 * preferences, and handles the menu buttons for notifications, push settings, logout and closing.
 * The notifications and push-on buttons only write preferences, and the notifications button then
 * hands off to MainActivity. Push-off and logout run background tasks that send an HTTP DELETE
 * carrying the WebView's cookies, converted by getCookieStore into an Apache cookie store. Each
 * task applies its result on the UI thread in onPostExecute: it updates preferences on success or
 * shows an error dialog on failure. CircleTransform crops the profile picture into a circle for
 * Glide.
 */
package de.e2n.gastro.perso;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class MenuActivity extends Activity {

	/**
	 * Read and written by the click handlers and by both inner tasks; it is assigned in onCreate,
	 * so no handler or task may run before that.
	 */
	private SharedPreferences prefs;
    /**
     * Holds the activity itself so anonymous listeners and the inner tasks can build dialogs and
     * intents.
     */
    private Context mContext = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_menu);
		mContext = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);		
		
		// Registered so that the ActivityRegistry.finishAll call after a successful logout also
		// reaches this screen.
		ActivityRegistry.register(this);
		
		// Every preference read in this class falls back to "nr1" when the key is missing.
		String nameinfo = prefs.getString("USER_NAME", "nr1");		
 		
		TextView name = (TextView) findViewById(R.id.name);
		name.setText(nameinfo);	
		
		TextView mandant = (TextView) findViewById(R.id.company);
		mandant.setText( prefs.getString("MANDANT", "nr1"));
		
		
		  ImageView thumbView = (ImageView) findViewById(R.id.user_face);		 
		  
		  // The stored picture string is loaded by Glide and passed through CircleTransform before
		  // it is shown.
		  Glide.with(this)
				.load(prefs.getString("USER_PICTURE", "nr1"))
                .transform(new CircleTransform(mContext))
                .into(thumbView);
		

	}
	
	
	public void closeActivity(View view) {	    
		finish();
	}	

	public void onClickMitteilungen(View view){
		
		  SharedPreferences.Editor editor = prefs.edit();
          // The target is stored under URLINFO rather than put into the intent, and it is written
          // before MainActivity starts.
          editor.putString("URLINFO", "https://app.example/perso/#notifications");
          editor.apply();
          
          Intent intent = new Intent(mContext, MainActivity.class);
		  startActivity(intent);
		  // Finishing removes the menu, so going back from MainActivity does not return here.
		  finish();

	}

	public void onClickSettings(View view){		

        // The dialog cannot be cancelled, so it closes only through one of its two buttons.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
	 
        // set title
         alertDialogBuilder.setTitle("Push-Benachrichtigung");
	 
        // set dialog message
         alertDialogBuilder
          .setMessage("Bitte wählen")
          .setCancelable(false)
          .setPositiveButton("Ein",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
              // Turning push on only records YES locally; no request is sent.
              SharedPreferences.Editor editor = prefs.edit();
              editor.putString("PUSH", "YES");
              editor.apply();             
            }
          })
            .setNegativeButton("AUS",new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog,int id) {

              // Turning push off first asks the server to remove the registration. PUSH becomes NO
              // only after that succeeds, in RemovePush.onPostExecute.
              RemovePush task = new RemovePush();
              task.execute();
            }
          });
	 
        // create alert dialog
         AlertDialog alertDialog = alertDialogBuilder.create();
	 
        // show it
         alertDialog.show();

	}
	
	public void onClickLogout(View view){		
		// The request runs off the main thread, and local state is cleared only in onPostExecute
		// when it completes.
		LogoutProfilData task = new LogoutProfilData();
		task.execute();  
	}
    
    /**
     * Turns a cookie header string into a cookie store with every cookie bound to cookieDomain.
     * For example, "a=1;b=x=y" gives a="1" and b="x=y", while a part without "=" becomes a cookie
     * with a null value. A null string yields an empty store.
     */
    public static BasicCookieStore getCookieStore(String cookies, String cookieDomain) {
    	BasicCookieStore cs = new BasicCookieStore();
    	// no cookies stored for this domain
    	if (cookies == null) {
    		return cs;
    	}
    	String[] cookieValues = cookies.split(";");
    	for (int i = 0; i < cookieValues.length; i++) {
			// The limit of 2 keeps any further "=" inside the value.
			String[] split = cookieValues[i].split("=", 2);
			BasicClientCookie cookie;
			if (split.length == 2) {
				cookie = new BasicClientCookie(split[0], split[1]);
			} else {
				cookie = new BasicClientCookie(split[0], null);
			}
			cookie.setDomain(cookieDomain);
			cs.addCookie(cookie);
        }
    	return cs;
    }
    
    /**
     * Deletes the access token on the server using the WebView session, then clears the local
     * login state and closes all registered activities.
     */
    public class LogoutProfilData extends AsyncTask<Void, Void, Boolean> {

        /**
         * Starts true and is cleared only by the catch blocks, so the result says whether the
         * request completed without an exception.
         */
        boolean ergebnis = true;

        @Override
        protected Boolean doInBackground(Void... params) {
            String cookieDomain = prefs.getString("COOKIE_DOMAIN", "nr1");
        	String url = "https://app.example/perso/api/access_token";

            // The WebView's cookies for the stored domain are copied so the Apache client sends
            // the same session.
            String cookies = CookieManager.getInstance().getCookie(cookieDomain);
        	BasicCookieStore lCS = getCookieStore(cookies, cookieDomain);
        	HttpContext localContext = new BasicHttpContext();
    		DefaultHttpClient httpClient = new DefaultHttpClient();
			httpClient.setCookieStore(lCS);
			localContext.setAttribute(ClientContext.COOKIE_STORE, lCS);
			
			HttpDelete httpDelete = new HttpDelete(url);

            try {            	
            	HttpResponse httpResponse = httpClient.execute(httpDelete);
            	httpResponse.getEntity();
            } catch (ClientProtocolException e) {            	
            	ergebnis = false;
            } catch (IOException e) {            	
            	ergebnis = false;
            } catch (Exception e) {           	           	
            	ergebnis = false;
            } finally {            
            	// Runs on every path, so the request is aborted and its connection released even
            	// after an exception.
            	httpDelete.abort();
            }       

            return ergebnis;
        }
     
        @Override
        protected void onPostExecute(Boolean result) {
         super.onPostExecute(result);
         // On success, the token is emptied, URLINFO goes back to its default "nr1", and every
         // registered activity is finished.
         if(result == true){
        	  
        	  SharedPreferences.Editor editor = prefs.edit();
              editor.putString("ACCESSTOKEN", "");
              editor.putString("URLINFO", "nr1");
              editor.apply();
              ActivityRegistry.finishAll();
         } else {
        	 
        	 
        	 // build alert dialog
             AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
             // set dialog message
             builder.setMessage("Es gab Probleme beim laden. Bitte prüfe Deine Internetverbindung!")
                    .setCancelable(false)
                    .setPositiveButton("okay",new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog,int id) {
                              // the dialog box just closes, nothing else to do
                         }
                });      
             // create alert dialog
             AlertDialog alert = builder.create();      
             // show alert
             alert.show();
        	 
         }
        }
       }
    

    /**
     * Deletes this device's push registration ID for the stored mandant key, then records push as
     * off locally.
     */
    public class RemovePush extends AsyncTask<Void, Void, Boolean> {
 
        /**
         * Cleared by any exception or by a status of 300 or more, so for example a 404 counts as
         * failure.
         */
        boolean ergebnis = true;
 
        @Override
        protected Boolean doInBackground(Void... params) {
        	// Both path segments come from preferences; a missing key puts "nr1" into the URL.
        	String url = "https://app.example/api/" + prefs.getString("MANDANT_KEY", "nr1") + "/android/registrationId/"+ prefs.getString("REGID_PREF", "nr1") ;
        	String cookieDomain = prefs.getString("COOKIE_DOMAIN", "nr1");
 
        	 String cookies = CookieManager.getInstance().getCookie(cookieDomain);
        	 BasicCookieStore lCS = getCookieStore(cookies, cookieDomain);
        	 HttpContext localContext = new BasicHttpContext();
     		DefaultHttpClient httpClient = new DefaultHttpClient();
 			httpClient.setCookieStore(lCS);
 			localContext.setAttribute(ClientContext.COOKIE_STORE, lCS);
 			
            HttpDelete httpDelete = new HttpDelete(url);

             try {            	
            	HttpResponse httpResponse = httpClient.execute(httpDelete);
            	httpResponse.getEntity();
            	// refused by the portal: the device stays registered
            	if (httpResponse.getStatusLine().getStatusCode() >= 300) {
            		ergebnis = false;
            	}
             } catch (ClientProtocolException e) {            	
            	ergebnis = false;
             } catch (IOException e) {            	
            	ergebnis = false;
             } catch (Exception e) {           	           	
            	ergebnis = false;
             } finally {            
            	httpDelete.abort();
             }
            
            return ergebnis;             
        }
     
        @Override
        protected void onPostExecute(Boolean result) {
         super.onPostExecute(result);
         // PUSH is set to NO only here, after the server accepted the removal.
         if(result == true){
        	  SharedPreferences.Editor editor = prefs.edit();
              editor.putString("PUSH", "NO");
              editor.apply();
         } else {     		
        	// build alert dialog
             AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
             // set dialog message
             builder.setMessage("Es gab Probleme beim senden. Bitte prüfe Deine Internetverbindung!")
                    .setCancelable(false)
                    .setPositiveButton("okay",new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog,int id) {
                              // the dialog box just closes, nothing else to do
                         }
                });      
             // create alert dialog
             AlertDialog alert = builder.create();      
             // show alert
             alert.show();	
         }
        }
       }       
	
	/**
	 * A Glide transformation that crops the centre square of the image and paints it as a filled
	 * circle.
	 */
	public static class CircleTransform extends BitmapTransformation {

	    public CircleTransform(Context context) {
	        super(context);
	    }

	    @Override protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
	        return circleCrop(pool, toTransform);
	    }

	    private static Bitmap circleCrop(BitmapPool pool, Bitmap source) {
	        if (source == null) return null;

	        // For a 200x100 source, size is 100, x is 50 and y is 0, which selects the middle
	        // 100x100 square.
	        int size = Math.min(source.getWidth(), source.getHeight());
	        int x = (source.getWidth() - size) / 2;
	        int y = (source.getHeight() - size) / 2;

	        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);

	        // Reuses a pooled bitmap of the right size when one is available, and allocates a new
	        // one otherwise.
	        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
	        if (result == null) {
	            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
	        }

	        Canvas canvas = new Canvas(result);
	        Paint paint = new Paint();
	        // The shader paints the squared bitmap, and drawing a circle of radius size/2 centred
	        // at (r, r) fills only the inscribed circle.
	        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
	        paint.setAntiAlias(true);
	        float r = size / 2f;
	        canvas.drawCircle(r, r, r, paint);
	        return result;
	    }

	    @Override public String getId() {
	        // Glide uses this ID in its cache key; it is the constant class name, so all instances
	        // share cached results.
	        return getClass().getName();
	    }
	}	
}
