/*
 * Shows the page named by the "shareurl" extra in a WebView with JavaScript on and a custom user
 * agent, using the "title" extra as the bar title when given. The loading layout shows until a
 * page finishes; with no title, the page's own title is used. When the starting URL contains
 * financeCalculatorApp.php or insuranceApp.php, navigations away from it are handed to an outside
 * browser through ACTION_VIEW. When Url.production is false, an Authorization header is added to
 * the first load. Back walks the web history before closing.
 */
package com.galmetra.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.Url;
import com.garvolix.galmetra.R;

import java.util.HashMap;

public class InAppWeb extends BaseFragmentActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.MyActivityTheme);
		setContentView(R.layout.webview);
		findViewById(R.id.panelTop).setVisibility(View.GONE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (getIntent().getStringExtra("title") != null) {
			title = getIntent().getStringExtra("title");
			getSupportActionBar().setTitle(title);
		}
		loadingLayout = (RelativeLayout) findViewById(R.id.myrelative_layout);
		loadingLayout.setVisibility(View.VISIBLE);
		// ""+ turns a missing extra into the text "null" rather than a null url.
		url = ""+(String)getIntent().getExtras().get("shareurl");

		webView = (WebView)findViewById(R.id.web_viewer);
		WebSettings webSettings = webView.getSettings();
	    webSettings.setJavaScriptEnabled(true);
		// The user agent carries the Android release and MyApplication.deviceName.
		webSettings.setUserAgentString("Galmetra/4.2.7 Android/" + Build.VERSION.RELEASE + " Device:" + MyApplication.deviceName);

		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				loadingLayout.setVisibility(View.GONE);
				// title stays "" without the extra, so the page's own title is shown.
				if (title.trim().length() == 0) {
					getSupportActionBar().setTitle(view.getTitle());
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(getApplicationContext(), ""+description, Toast.LENGTH_SHORT).show();
			}

		    @Override
		    public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {
		    	try {

					// url here is the activity field, the starting page, since this method has no
					// url parameter.
					if (url.contains("financeCalculatorApp.php") || url.contains("insuranceApp.php")){

						// Only main-frame requests for a different URL are handed off; the
						// starting page and its subresources load as usual.
						if (!url.equalsIgnoreCase(""+request.getUrl())&& request.isForMainFrame() == true) {

							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setData(Uri.parse(""+request.getUrl()));

							startActivity(intent);

							// Returning null still lets the WebView load the request itself; the
							// outside browser is opened in addition.
							return null;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return super.shouldInterceptRequest(view, request);

		    }

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// the check is on the page this activity was opened with, not on the new url
				if (InAppWeb.this.url.contains("financeCalculatorApp.php") || InAppWeb.this.url.contains("insuranceApp.php")){
					final Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setData(Uri.parse(url));

					startActivity(intent);
					// Returning true stops the WebView from loading the new url itself.
					return true;
				}

				return super.shouldOverrideUrlLoading(view, url);
			}
		});


		HashMap<String, String> extraHeaders = new HashMap<>();

		// The header goes only with this first loadUrl; later navigations don't carry it.
		if (!Url.production) {
			String token = "Basic " + Base64.encodeToString("guest:password".getBytes(), Base64.NO_WRAP);
			extraHeaders.put("Authorization", token);
		}

		webView.loadUrl(url.trim(), extraHeaders);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:

			finish();

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}

	}

	private RelativeLayout loadingLayout;
	private WebView webView;
	/**
	 * Starts as "", so the trim() in onPageFinished never sees null.
	 */
	String title = "";
	String url;

	@Override
	public void onBackPressed() {
		// Back goes to the previous web page first and closes the activity only when there is no
		// history.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

}
