/*
 * Shows a web page for buying coins in a WebView, with a Please Wait dialog up until the page
 * reports that it has loaded. The page calls back through a JavaScript object named c2party:
 * doneLoading closes the dialog, processSuccess stops Back from walking the page history, and
 * leave closes the screen.
 */
package com.teltedex.cestos2.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltedex.cestos2.Conf;
import com.teltedex.cestos2.R;

public class PaypalMenu extends CestosBaseActivity {
	private WebView wv;
	private AlertDialog dialog;
	private boolean leaveMenu = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paypal);

		wv = (WebView) findViewById(R.id.webview);
		dialog = new AlertDialog.Builder(this).setTitle("Please Wait...").setMessage("Loading Options...").setCancelable(true).create();
		dialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Set up in onResume, so each resume reloads the page with the current user's swarm_id.
		wv.setWebViewClient(new PaypalWV());
		wv.getSettings().setJavaScriptEnabled(true);
		wv.addJavascriptInterface(new JavascriptInterface(), "c2party");

		wv.loadUrl(Conf.webUrl("http://games.example/c2/paypal/getcoins.php?userId=" + cm.user.swarm_id));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back steps through the web history until processSuccess sets leaveMenu; after that, or
		// when there is no history, Back goes to the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack() && !leaveMenu) {
			wv.goBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	private class PaypalWV extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link loads inside this WebView rather than being handed to another app.
			view.loadUrl(url);
			return true;
		}
	}

	private class JavascriptInterface {
		JavascriptInterface() {
		}

		@android.webkit.JavascriptInterface
		public void doneLoading() {
			runOnUiThread(new Runnable() {
				public void run() {
					// Dismissal is posted to the UI thread because bridge calls arrive on another
					// thread.
					dialog.dismiss();
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void processSuccess() {
			// Set from the JavaScript bridge and read by onKeyDown.
			leaveMenu = true;
		}

		@android.webkit.JavascriptInterface
		public void leave() {
			runOnUiThread(new Runnable() {
				public void run() {
					finish();
				}
			});
		}
	}
}
