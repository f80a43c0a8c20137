package com.tordabex;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.util.SettingsHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.tordabex.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class PrintDialogActivity extends AppCompatActivity {

	private WebView webView;

	/**
	 * The client callbacks write this and the bridge methods read it; WebView calls the bridge
	 * methods on a different thread, hence volatile.
	 */
	private volatile String currentPageUrl;

	Intent printIntent;

	private boolean isPrintDialogPage() {
		return "https://www.google.com/cloudprint/dialog.html".equals(currentPageUrl);
	}

	final class PrintBridge {
		@JavascriptInterface
		public String getType() {
			if (!isPrintDialogPage()) {
				return "";
			}
			return printIntent.getType();
		}

		@JavascriptInterface
		public String getTitle() {
			if (!isPrintDialogPage()) {
				return "";
			}
			// The title extra is URL-decoded as UTF-8; if decoding throws, the undecoded title is
			// returned.
			String title = printIntent.getExtras().getString("title");
			try {
				title = URLDecoder.decode(title, "UTF-8");
			} catch (UnsupportedEncodingException ue) {
				Logger.logError(ue);
			}
			return title;
		}

		@JavascriptInterface
		public String getContent() {
			if (!isPrintDialogPage()) {
				return "";
			}
			// Copies the stream at the intent's data URI into memory in 4096-byte chunks and
			// returns it Base64-encoded; if a read fails, the error is logged and an empty string
			// is returned, and the finally block still closes the stream.
			InputStream is = null;
			try {
				is = getContentResolver().openInputStream(printIntent.getData());
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int b = is.read(buffer); b >= 0; b = is.read(buffer)) {
					os.write(buffer, 0, b);
				}
				is.close();
				os.flush();
				return Base64.encodeToString(os.toByteArray(), Base64.DEFAULT);
			} catch (IOException ie) {
				Logger.logError(ie);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException ce) {
						Logger.logError(ce);
					}
				}
			}
			return "";
		}

		@JavascriptInterface
		public void onPostMessage(String message) {
			// Only messages beginning with cp-dialog-on-close end the activity; all others are
			// ignored.
			if (message.startsWith("cp-dialog-on-close")) {
				PrintDialogActivity.this.finish();
			}
		}

		@JavascriptInterface
		public String getEncoding() {
			return "base64";
		}
	}

	private final class PrintWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Request code 65743 links this scan to onActivityResult; if no scanner app can be
			// found, the link is loaded in the WebView instead.
			if (url.startsWith("http://zxing.appspot.com")) {
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				try {
					PrintDialogActivity.this.startActivityForResult(intent, 65743);
				} catch (ActivityNotFoundException anfe) {
					view.loadUrl(url);
				}
			} else {
				view.loadUrl(url);
			}

			// Returning true stops WebView from loading the URL itself, so every navigation goes
			// through the loadUrl calls above.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Updating the URL when a page starts makes the bridge stop answering as soon as
			// navigation leaves the dialog page.
			currentPageUrl = url;
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			currentPageUrl = url;
			if ("https://www.google.com/cloudprint/dialog.html".equals(url)) {
				// The page's printDialog object receives a document built from the four bridge
				// values, and a message listener is then added so the page's posted messages reach
				// onPostMessage.
				view.loadUrl("javascript:printDialog.setPrintDocument(printDialog.createPrintDocument(" +
						"window.AndroidPrintDialog.getType()," +
						"window.AndroidPrintDialog.getTitle()," +
						"window.AndroidPrintDialog.getContent()," +
						"window.AndroidPrintDialog.getEncoding()))");
				view.loadUrl("javascript:window.addEventListener('message',function(evt){window.AndroidPrintDialog.onPostMessage(evt.data)}, false)");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_dialog);

		SettingsHelper.getInstance().applyLanguage();

		// GA
		try {
			MainApp.getInstance().getTracker().setScreenName("Order Details Screen" + " - " + "AndroidPrintDialog");
			MainApp.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
			Logger.logError(e);
		}

		webView = (WebView) findViewById(R.id.webview);
		printIntent = getIntent();
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new PrintWebViewClient());
		// The bridge is registered before the first load, so the name exists when the injected
		// script runs.
		webView.addJavascriptInterface(new PrintBridge(), "AndroidPrintDialog");
		webView.loadUrl("https://www.google.com/cloudprint/dialog.html");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 65743 && resultCode == RESULT_OK) {
			String scanResult = intent.getStringExtra("SCAN_RESULT");
			Uri scanUri = scanResult == null ? null : Uri.parse(scanResult);
			if (scanUri != null && "https".equals(scanUri.getScheme()) && "www.google.com".equals(scanUri.getHost())) {
				webView.loadUrl(scanResult);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// Hierarchical Parent
			case android.R.id.home:
				onBackPressed();
				return true;

		}
		return super.onOptionsItemSelected(item);

	}


}
