/*
 * Shows a page bundled in the app's assets, in a WebView with JavaScript on, and keeps every link
 * it follows inside that same view.
 */
package com.teltedex.cestos2.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltedex.cestos2.R;

public class LikeMenu extends CestosBaseActivity {

	private WebView wv;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_like);
		
		wv = (WebView)findViewById(R.id.webview);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new FacebookWebClient());
		wv.loadUrl("file:///android_asset/facebook_friend.html");
	}
	
	// Keeps navigation inside this WebView
	private class FacebookWebClient extends WebViewClient {
	   @Override
	   public boolean shouldOverrideUrlLoading(WebView view, String url) {
	       // Returning true after loading the url here stops the system from handing the link to
	       // another app.
	       view.loadUrl(url);
	       return true;
	   }
	}
}
