package smart.travel.notes.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import smart.trial.activities.R;

/**
 * Shows the Flickr OAuth authorization page in a WebView and returns the token and verifier to the
 * calling activity.
 */
public class FlickrLogin extends Activity {
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitter_login_layout);
		
		// create a web client to authenticate with flickr
		WebView webView = (WebView) findViewById(R.id.webView1);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
        
        webView.setWebViewClient(new WebViewClient() {
        	
        	/**
		     * Give the host application a chance to take over
		     * the control when a new url is about to be loaded in the current WebView.
		     * If WebViewClient is not provided, by default WebView will ask Activity
		     * Manager to choose the proper handler for the url. If WebViewClient
		     * is provided, return true means the host application handles the url,
		     * while return false means the current WebView handles the url.
		     * This method is not called for requests using the POST "method".
		     */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	Log.d("FlickrLogin", "shouldOverrideUrlLoading()-->" + url);
            	
                // A URL with this prefix is the OAuth callback redirect. It is handled here and
                // never loaded. Any other URL follows the default handling.
                if (url != null && url.startsWith("smart-travel-notes-oauth")) {
                	Uri uri = Uri.parse(url);
                	// se l'utente rifiuta l'autenticazione
                    if (uri.getQueryParameter("denied") != null) {
                    	Log.d("FlickrLogin", "shouldOverrideUrlLoading()--> CASO DENIED");
                    	setResult(Activity.RESULT_CANCELED);
                    	FlickrLogin.this.finish();
                    } else {
                    	// OK
                    	Log.d("FlickrLogin", "shouldOverrideUrlLoading()--> CASO OK!");
                    	String oauthToken = uri.getQueryParameter("oauth_token");
                    	String oauthVerifier = uri.getQueryParameter("oauth_verifier");
                    	Log.d("FlickrLogin", "shouldOverrideUrlLoading()--> oauth token and oauth verifier received");
                    	
                    	// The launching intent is reused as the result, so its original extras,
                    	// auth_url included, come back alongside the token and verifier. Either of
                    	// those may be null if the parameter is absent.
                    	Intent i = getIntent();
                    	i.putExtra("oauth_token", oauthToken);
                    	i.putExtra("oauth_verifier", oauthVerifier);
                    	setResult(Activity.RESULT_OK, i);
                    	FlickrLogin.this.finish();
                    }
                    
                    // Returning true keeps the WebView from trying to load the callback URL.
                    return true;
                } else {
                	return super.shouldOverrideUrlLoading(view, url);
                }
                
            }
            
        });
        
        // load the oauth url into the web view
        Bundle b = getIntent().getExtras();
        // The caller must supply "auth_url" in the intent extras. Without any extras bundle, this
        // line throws.
        webView.loadUrl(b.getString("auth_url"));
		
	}

}
