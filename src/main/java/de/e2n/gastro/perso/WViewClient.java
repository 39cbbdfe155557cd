package de.e2n.gastro.perso;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps every link inside the same WebView.
 */
public class WViewClient extends WebViewClient {
	
	  @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {	  
                 // Returning true marks the navigation as handled here.
                 view.loadUrl(url);
            // Returns true if this application should handle the URL (or this client knows how to handle it)
            return true;
	}

}
