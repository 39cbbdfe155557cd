/*
 * Shows the splash layout for about two seconds, then starts MainActivity and finishes itself. A
 * background thread sleeps in 100 ms steps until at least SPLASH_TIME has passed since it started.
 */
package de.e2n.gastro.perso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Date;

public class SplashScreen extends Activity {
    // Splash screen timer
    private final int SPLASH_TIME = 2000;
    private Context mContext = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
        mContext = this;
        // A separate thread is used so the sleeping does not block the UI thread while the layout
        // is shown.
        Thread splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    Date start_time = new Date();
                    long start_millis = start_time.getTime();
                    Date current_date = new Date();
                    // Because the loop always sleeps at least once, it waits for at least
                    // SPLASH_TIME, ending on the first check at or after 2000 ms.
                    do {
                        sleep(100);
                        current_date = new Date();
                    } while((current_date.getTime() - start_millis) < SPLASH_TIME);
                } catch(InterruptedException e) {
                } finally {
                    // Placed in finally, so MainActivity starts even if the sleep is interrupted.
                    finish();
					Intent i=new Intent(mContext,MainActivity.class);
					startActivity(i);
                }
            }
        };

        splashThread.start();
    }
}
