/*
 * Shows the centre's web portal in a WebView and logs in through query parameters that onCreate
 * builds from AppSettings. Each load, link and back step first passes through permitirPuente. That
 * method attaches the "Android" JsInterface only when the target is an https page on the url_base
 * host, and removes it otherwise. PageWebViewClient loads links itself, closes the screen on a
 * Login.aspx link or a load error, and toggles the progress bar. Downloads are handed to another
 * app through ACTION_VIEW.
 */
package com.alralia.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.psapp_bodyfactory.R;
import com.alralia.base.BaseActivity;
import com.alralia.util.AppSettings;

public class WebViewActivity extends BaseActivity {

	public ProgressBar progressBar;
	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		setupToolbar();
		webView = (WebView) findViewById(R.id.webkit);
		progressBar = (ProgressBar) findViewById(R.id.pb1);
		// "tipoRedireccion" 1 appends the "ir" extra as notificacion, and 2 loads "ir" unchanged.
		// -1 (absent) and any other value open the portal root with the stored credentials.
		int tipoRedirect = getIntent().getIntExtra("tipoRedireccion", -1);
		String pageUrl = getIntent().getStringExtra("ir");
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSaveFormData(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setWebViewClient(new PageWebViewClient());
		webView.setBackgroundColor(Color.parseColor("#FFFFFF"));
		switch (tipoRedirect) {
		case 1:
			pageUrl = "https://" + getString(R.string.url_base)
					+ "?idInstalacion="
					+ AppSettings.installationId + "&email="
					+ Uri.encode(AppSettings.userProfile.getEmail()) + "&contrasenia="
					+ Uri.encode(AppSettings.userPassword) + "&notificacion=" + pageUrl;
			break;
		case 2:
			break;
		case -1:
			pageUrl = "https://" + getString(R.string.url_base)
					+ "?idInstalacion="
					+ AppSettings.installationId + "&email="
					+ Uri.encode(AppSettings.userProfile.getEmail()) + "&contrasenia="
					+ Uri.encode(AppSettings.userPassword);
			break;
		default:
			pageUrl = "https://" + getString(R.string.url_base)
					+ "?idInstalacion="
					+ AppSettings.installationId + "&email="
					+ Uri.encode(AppSettings.userProfile.getEmail()) + "&contrasenia="
					+ Uri.encode(AppSettings.userPassword);

		}
		// Load url
		permitirPuente(pageUrl);
		// permitirPuente runs before loadUrl so the first page already has the right bridge state.
		webView.loadUrl(pageUrl);
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Downloads are not handled by the WebView; the URL is passed to whichever app
				// handles ACTION_VIEW for it.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed on key-down and routed to goBack, so it walks the page history
		// before closing the screen.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				goBack();
				return true;
			}

		}

		return super.onKeyDown(keyCode, event);
	}

	public void goBack() {

		if (webView != null) {
			if (webView.canGoBack()) {
				// The page gone back to gets the bridge only if it is one of the portal's own.
				WebBackForwardList historial = webView.copyBackForwardList();
				// The previous history entry is at the current index minus one; canGoBack ensures
				// that entry exists.
				permitirPuente(historial.getItemAtIndex(historial.getCurrentIndex() - 1).getUrl());
				webView.goBack();
			} else {
				finish();
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Respond to the action bar's Up/Home button
			finish();
			return true;
		case R.id.desconectar:
			Intent intent = new Intent(this, MenuActivity.class);
			startActivity(intent);
			finish();
			return true;

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The page's bridge ("Android") is offered only to pages of the centre's own portal host; an
	 * outside page loads without it.
	 */
	private void permitirPuente(String url) {
		// String.valueOf turns a null URL into "null", which has no scheme, so the bridge is
		// removed.
		Uri pagina = Uri.parse(String.valueOf(url));
		// Compares the authority (host and port) with the one parsed from url_base; an http URL or
		// another host fails the check.
		if ("https".equals(pagina.getScheme())
				&& Uri.parse("https://" + getString(R.string.url_base)).getAuthority().equals(pagina.getAuthority())) {
			webView.addJavascriptInterface(new JsInterface(WebViewActivity.this), "Android");
		} else {
			webView.removeJavascriptInterface("Android");
		}
	}

	public class JsInterface {
		Context context;

		JsInterface(Context c) {
			context = c;
		}

		@JavascriptInterface
		public void recuperaLogo(String headerInfo) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(WebViewActivity.this);
			// Stores the string the page sends under "LOGO64" in the default SharedPreferences;
			// commit() writes it synchronously.
			if (pref.getString("LOGO64", "") != headerInfo) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("LOGO64", headerInfo);
				editor.commit();
			}
		}

		@JavascriptInterface
		public void showToast(String toast) {

			// Uses the activity context given when the interface was created in permitirPuente.
			Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads AppSettings on every resume, so values read later in this screen are current.
		AppSettings.init(this);

	}

	private class PageWebViewClient extends WebViewClient {

		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A link to Login.aspx closes this screen instead of showing the login page. Returning
			// true means every navigation is handled here, after permitirPuente.
			if (url.indexOf("Login.aspx") != -1) {
				finish();

			} else {
				permitirPuente(url);
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(ProgressBar.INVISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(ProgressBar.VISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			Toast.makeText(
					WebViewActivity.this.getApplicationContext(),
					R.string.ErrorAlCargarPagina,
					Toast.LENGTH_LONG).show();
			finish();
		}

	}

}
