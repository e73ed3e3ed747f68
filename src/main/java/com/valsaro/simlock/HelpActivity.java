package com.valsaro.simlock;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

public class HelpActivity extends MenuActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		// Get the help file name from resources.
		String helpFile = getResources().getString(R.string.help_file_asset);

		// Get the web view from the layout and load the help file.
		WebView webView = findViewById(R.id.webViewHelp);
		// The file name comes from resources, so a different file can be shown for each locale.
		webView.loadUrl("file:///android_asset/" + helpFile);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		WebView webView = findViewById(R.id.webViewHelp);
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, use the default behavior
		return super.onKeyDown(keyCode, event);
	}
}
