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

public class TwitterLogin extends Activity {
	public static final String TAG = TwitterLogin.class.getSimpleName();
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitter_login_layout);
		
		// webview
		WebView webView = (WebView) findViewById(R.id.webView1);
		WebSettings settings = webView.getSettings();
		// JavaScript is turned on so the page in the WebView can run its scripts.
		settings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;
				// query part is left out, it carries the oauth token and verifier
				Log.d(TAG, "shouldOverrideUrlLoading()-->"+ (url != null ? url.split("\\?")[0] : null));

				// Only this callback prefix is caught; every other URL falls through to the
				// default handling.
				if (url!=null && url.startsWith("smarttravelnotes://oauth")) {
					Uri uri = Uri.parse(url);
					if (uri.getQueryParameter("denied") != null) {
						Log.d(TAG, "shouldOverrideUrlLoading()--> CASO DENIED");
						setResult(RESULT_CANCELED);
						finish();
					} else {
						Log.d(TAG, "shouldOverrideUrlLoading()--> CASO OK!");
						uri.getQueryParameter("oauth_token");
						String oauth_verifier = uri.getQueryParameter("oauth_verifier");
						// The launching intent is returned, so the caller gets its own extras back
						// along with the verifier.
						Intent resultIntent = getIntent();
						resultIntent.putExtra("oauth_verifier", oauth_verifier);
						setResult(RESULT_OK, resultIntent);
						finish();
					}
					handled = true;
				} else {
					handled = super.shouldOverrideUrlLoading(view, url);
				}
				
				return handled;
			}
		});
		
		// The launching intent must carry an "auth_url" extra.
		webView.loadUrl(getIntent().getExtras().getString("auth_url"));
	}
}
