/*
 * Shows a web page in a zoomable WebView, with the address passed in through the fragment's
 * arguments so that it survives when the system recreates the fragment.
 */
package smart.travel.notes.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import smart.trial.activities.R;

public class AppGuideFragment extends Fragment {
	
	private WebView mWebView;
	private String mUrl;
	
	/**
	 * Stores the address under the "url" key that onCreateView reads back, so the fragment must be
	 * created through this method.
	 */
	public static AppGuideFragment getInstance(String url) {
		
        Bundle args = new Bundle();
        args.putString("url", url);
        
        AppGuideFragment frag = new AppGuideFragment();
        frag.setArguments(args);
		
		return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.web_view, null);
		
		mUrl = getArguments().getString("url");
		
		mWebView = (WebView) rootView.findViewById(R.id.webview_compontent);
		// Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setDisplayZoomControls(false);
		
		mWebView.loadUrl(mUrl);
		
		return rootView;
	}

}
