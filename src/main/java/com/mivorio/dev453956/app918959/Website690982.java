/*
 * A full-screen WebView screen whose first page is chosen once in onCreate: a bundled asset page
 * named by an intent extra, else a saved WebView state, else a start address from resources.
 * AppWebViewClient decides for each navigation whether the WebView loads it or an intent hands it
 * to another app (app links, dial, SMS, mail, map, store and video schemes), and it records
 * currentUrl and lastUrl for refresh, retry and replay. A failed load of the current page blanks
 * the view and, while the activity is resumed, offers a retry dialog. Lifecycle callbacks forward
 * pause and resume to the WebView and start or stop cookie sync. Geolocation prompts go through a
 * runtime permission request with code 1; the prompt callback waits in fields until
 * onRequestPermissionsResult answers it.
 */
package com.mivorio.dev453956.app918959;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Activity holding one WebView; the inner client classes read and write its fields (webView,
 * currentUrl, pageLoading, refreshItem, resumed) directly.
 */
public class Website690982 extends MivorioActivity
{	
	/**
	 * -1 means the theme is not resolved yet; onCreate fills it from ThemeUtils only while it is
	 * still -1.
	 */
	int themeId = -1;
	WebView webView;
	MenuItem refreshItem;

	/**
	 * Both location permissions are requested together with request code 1, and
	 * onRequestPermissionsResult grants the page access only if every entry comes back granted.
	 */
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static MivorioActivity.NavigationHelper parentHelper = new MivorioActivity.NavigationHelper();
	
	/**
	 * URL of the last page whose load started, ignoring about:blank; refresh and the error retry
	 * reload this instead of whatever the WebView currently shows.
	 */
	private String currentUrl;
	/**
	 * True only between onResume and onPause; the load-error dialog is shown only while this is
	 * true.
	 */
	private boolean resumed;
	private int pendingMenuFlag = -1;
	/**
	 * While false, sms and smsto links go through launchUriIntent; while true they skip that
	 * branch, and any URI that is not a web URI is converted and opened outside the app.
	 */
	private boolean externalSchemesHandled = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
	 * can still start the refresh animation.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting and the prompt handler; while false, every page
	 * request for location is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch drives all four zoom and viewport settings below.
	 */
	private boolean zoomEnabled = true;

	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website690982_activity_title);
	}

	protected boolean isDetailActivity()
	{
		return false;
	}
	
	protected boolean isToolbarEnabled() {
		return true;
	}

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (themeId == -1) {
			themeId = ThemeUtils.getThemeId(this);
		}
        setToolbarTitle(R.string.Website690982_activity_title);
		// The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
		// call getInstance on it.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
	    webView.setWebChromeClient(new AppWebChromeClient());
	    if (geolocationEnabled) {
	    	webView.getSettings().setGeolocationEnabled(true);
	    }
	    webView.setWebViewClient(new AppWebViewClient());
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    webView.getSettings().setLightTouchEnabled(true);
  	    webView.getSettings().setDatabaseEnabled(true);
  	    // Web database files are kept in the databases folder of the app's private data directory,
  	    // built from the package name.
  	    String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
  	    webView.getSettings().setDatabasePath(databasePath);
  	    webView.getSettings().setDomStorageEnabled(true);
  	    // Mixed-content mode and third-party cookie acceptance are only set on Lollipop and later.
  	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
  	        CookieManager cookieManager = CookieManager.getInstance();
  	        cookieManager.setAcceptThirdPartyCookies(webView, true);
  	    }
	    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
	        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	    }
	    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
	    // Zoom works by pinch only: the built-in zoom stays on, but the on-screen zoom buttons are
	    // hidden.
	    webView.getSettings().setDisplayZoomControls(false);
	    webView.getSettings().setSupportZoom(zoomEnabled);
	    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
	    webView.getSettings().setUseWideViewPort(zoomEnabled);

	    // Downloads are not saved by the WebView; the URL and server MIME type go to an
	    // ACTION_VIEW intent, and if no app accepts that type the URL is opened through
	    // IntentLauncher instead.
	    webView.setDownloadListener(new DownloadListener() {
		    @Override
		    public void onDownloadStart(final String url, final String userAgent,
		    final String contentDisposition, final String mimeType,
		    final long contentLength) {
		        final Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setDataAndType(Uri.parse(url), mimeType);
		        try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentLauncher.openUrl(webView.getContext(), url);
				}
		    }
		});

		String webviewPage = "";
        Intent intent = getIntent();
        if (intent != null) {
        	webviewPage = intent.getStringExtra("com.mivorio.dev453956.app918959" + ".NAVIGATION_PAGE");
        }
        // A null or empty extra falls through to saved state or the start address.
        if (webviewPage != null && !webviewPage.equals("")) {
        	String fullpath = "file:///android_asset/" + "Website690982" + webviewPage;
        	webView.loadUrl(fullpath);
        } else {
        	if (savedInstanceState != null) {
        		webView.restoreState(savedInstanceState);
        	} else {
	        	String startAddress = getString(R.string.Website690982_webview_content);
		    	webView.loadUrl(startAddress);
        	}
        }

        // The same ad load runs again in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}
	
	/**
	 * Calls a public no-argument WebView method by name through reflection. Any failure to find or
	 * call it is ignored, and nothing happens once webView is null, for example after the render
	 * process is gone.
	 */
	private void invokeWebViewMethod(String method) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(method);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		// Cookie syncing runs only while the activity is in the foreground and is stopped again in
		// onPause.
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saved state lets onCreate restore the page and its back history when no navigation
			// extra is present.
			webView.saveState(outState);
		}
	}
	
	@Override
	public void onDestroy(){
		if (webView != null) {
			// The WebView is destroyed before the superclass finishes tearing down the activity.
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so the page callbacks can expand or collapse the refresh item later.
		refreshItem = menu.findItem(R.id.refresh);
		// A load that began before the menu existed still gets its animation.
		if (pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				if (currentUrl != null) {
					// Reloading currentUrl instead of calling reload() brings back the real page
					// after handleLoadError has replaced it with about:blank, because currentUrl
					// never records about:blank.
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
    @Override protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

	/**
	 * lastUrl holds the last URL this client acted on; when the WebView asks to open about:blank,
	 * that URL is handled again or loaded again.
	 */
	final class AppWebViewClient extends WebViewClient {
		String lastUrl = "";

		/**
		 * Older callback: a non-empty URL is parsed and routed through handleUrl; a null or empty
		 * URL cancels the load.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			}
			lastUrl = url;
			return true;
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

	    @Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	    	return super.shouldInterceptRequest(view, url);
	    }

	    /**
	     * Returns true when the URL is consumed here and the WebView must not load it, and false
	     * to let the WebView load it. Checks run in order: app link, tel, sms/smsto, mailto, geo,
	     * market, vnd.youtube, the external-scheme mode, then the asset root and about:blank.
	     */
	    private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UriUtils.isAppLink(uri)) {
				// A failed app link only shows a toast; the URL still counts as consumed.
				if (!IntentLauncher.openAppLink(Website690982.this, uri)) {
					String displayUrl = UriUtils.getDisplayUrl(uri);
					Context context = getApplicationContext();
					String text = getString(R.string.failed_to_open_url, displayUrl);
					Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
					toast.show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// The tel URI is turned into a dial URI and then passed to IntentFactory.buildUri
				// with a numeric code. ACTION_DIAL opens the dialer without placing the call.
				Uri dialUri = UriUtils.toDialUri(uri);
				Uri dialIntentUri = IntentFactory.buildUri(dialUri, 5432);
				launchIntent(Intent.ACTION_DIAL, dialIntentUri, R.string.dialer_not_available);
				return true;
			}

			if (!externalSchemesHandled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsIntentUri = IntentFactory.buildUri(uri, 5432);
				launchUriIntent(smsIntentUri, scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				Uri mailIntentUri = IntentFactory.buildUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, mailIntentUri, R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				Uri geoIntentUri = IntentFactory.buildUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, geoIntentUri, R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				Uri marketIntentUri = IntentFactory.buildUri(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, marketIntentUri, R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				Uri youtubeIntentUri = IntentFactory.buildUri(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, youtubeIntentUri, R.string.no_app_found_to_open_url);
				return true;
			}

			// All remaining links are opened outside the app.
			if (externalSchemesHandled) {
				// Web URIs still load in the WebView; any other URI is converted by
				// IntentFactory.toExternalUri and opened outside, and a toast appears when no app
				// can open it.
				String fallbackUrl = null;
				Uri fallbackUri = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}
					fallbackUri = IntentFactory.toExternalUri(uri);
					fallbackUrl = fallbackUri.toString();
					try {
						IntentLauncher.openUrl(view.getContext(), fallbackUrl);
					} catch (ActivityNotFoundException e) {
						Context context = getApplicationContext();
						Toast toast = Toast.makeText(context, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
						toast.show();
					}
					lastUrl = fallbackUrl;
					return true;
				} catch (Exception e) {
					if (UriUtils.isWebUri(uri)) {
						String extUrl = UriUtils.shortenForDisplay(UriUtils.getDisplayUrl(uri));
						Context context = getApplicationContext();
						String text = getString(R.string.failed_to_open_url, extUrl);
						Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
						toast.show();
						lastUrl = url;
						return true;
					}
					if (fallbackUri != null) {
						String displayUrl = UriUtils.getDisplayUrl(fallbackUri);
						Context context = getApplicationContext();
						String text = getString(R.string.failed_to_open_url, displayUrl);
						Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
						toast.show();
						lastUrl = fallbackUrl;
						return true;
					}
					String displayUrl = UriUtils.getDisplayUrl(uri);
					Context context = getApplicationContext();
					String text = getString(R.string.failed_to_open_url, displayUrl);
					Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
					toast.show();
					lastUrl = url;
					return true;
				}
			}

			// The asset webkit root URL is always left for the WebView to load.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

			// A request for about:blank is never loaded; instead, if the scheme of lastUrl is one
			// of the listed schemes, that URI goes through handleUrl again, and otherwise lastUrl
			// is loaded in the WebView.
			if ("about:blank".equalsIgnoreCase(url)) {
				boolean hasHandledScheme = false;
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					hasHandledScheme = "mivorio".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if (hasHandledScheme) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Ordinary links load in the WebView and become the new lastUrl.
			lastUrl = url;
			return false;
		}

		/**
		 * lastUrl is recorded before the attempt, so it is set even when no app opens the link.
		 * handleUrl ignores the result and returns true.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentLauncher.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Context context = getApplicationContext();
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(context, R.string.no_app_found_to_open_url, duration);
				toast.show();
				return false;
			}
		}

		/**
		 * toastResId 0 means a failed launch shows no toast; like launchUriIntent, lastUrl is
		 * recorded first.
		 */
		private boolean launchIntent(String action, Uri uri, int toastResId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				Website690982.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				if (toastResId != 0) {
					Context context = getApplicationContext();
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(context, toastResId, duration);
					toast.show();
				}
				return false;
			}
		}

		@Override public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			// Both error callbacks go through handleLoadError, which only acts when the failing
			// URL equals currentUrl.
			handleLoadError(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			// On N and later, errors are also reported for subresources. The currentUrl check in
			// handleLoadError ignores a failed image or script and reacts only when the page
			// itself fails.
			handleLoadError(view, request.getUrl()
					.toString());
		}

		private void handleLoadError(final WebView view, String failingUrl) {
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				// The failed page is replaced with a blank page, and onPageFinished then clears
				// the history for it.
				view.loadUrl("about:blank");
				// The dialog is skipped while the activity is paused or finishing, so a failure in
				// the background leaves just the blank page.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder d = new android.support.v7.app.AlertDialog.Builder(Website690982.this);
					d.setTitle("No Internet connection");
					d.setMessage("Please check your connection and try again.");
					d.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface d, int id) {
							if (currentUrl != null) {
								// Reads currentUrl when the button is pressed, so it reloads the
								// latest started page, not necessarily the one that failed.
								view.loadUrl(currentUrl);
							}
						}
					});
					d.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface d, int id) {
							d.dismiss();
						}
					});
					d.create().show();
				}
			}
		}

		@Override public void onPageFinished(WebView view, String url) {
			// Clears the loading flag, stops the refresh animation and flushes cookies to storage
			// after each page.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
	        CookieSyncManager.getInstance().sync();
	        if (url.equals("about:blank")) {
	        	// Once the blank placeholder has loaded, the back history is dropped, so the Back
	        	// key leaves the activity instead of returning to the failed page.
	        	view.clearHistory();
	        }
		}

		@Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so refresh and retry still point at the real page.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The dead WebView is destroyed and set to null, and the null checks elsewhere then
			// skip it. Returning true tells the system the app has handled the crash, so the app
			// process keeps running.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
	}

	final class AppWebChromeClient extends WebChromeClient {
		@Override public void onExceededDatabaseQuota(
				String url, String databaseIdentifier, long quota,
				long estimatedDatabaseSize,
				long totalQuotaUsed, WebStorage.QuotaUpdater quotaUpdater) {
			// The quota becomes twice the estimated database size; for example, an estimate of 5
			// MB gives a 10 MB quota.
			long newQuota = estimatedDatabaseSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}
		@Override public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Website690982.this, Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Website690982.this, Manifest.permission.ACCESS_COARSE_LOCATION)
								== PackageManager.PERMISSION_GRANTED) {
					// Both permissions are already held, so access is granted at once without
					// asking the WebView to remember the choice.
					callback.invoke(origin, true, false);
					return;
				}
				// The callback and origin are stored because the answer arrives later, from the
				// dialog or from onRequestPermissionsResult. A second prompt before that answer
				// overwrites the first.
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;
				// If Android advises a rationale for either permission, an OK/Cancel dialog comes
				// first; OK starts the request, and Cancel or dismissing the dialog denies the
				// page.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Website690982.this,
						Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Website690982.this,
								Manifest.permission.ACCESS_COARSE_LOCATION)) {
					String message = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Website690982.this, locationPermissions, 1);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
							}
						}
					};
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override public void onCancel(DialogInterface dialog) {
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website690982.this);
					builder.setMessage(message);
					builder.setPositiveButton(android.R.string.ok, listener);
					builder.setNegativeButton(android.R.string.cancel, listener);
					builder.setOnCancelListener(cancelListener);
					android.support.v7.app.AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					ActivityCompat.requestPermissions(Website690982.this, locationPermissions, 1);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Only answers request code 1 when a prompt is waiting. Access is granted only if the results
	 * are non-empty and every entry is granted, so an empty result counts as a denial. The pending
	 * fields are cleared afterwards.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode == 1 &&
				pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean granted = false;
			if (grantResults.length >0) {
				granted = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			// Expanding the action view shows the refresh item's loading animation; this does
			// nothing before the menu exists.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
    
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back first steps through the WebView's own history and leaves the activity only when
	    // there is no earlier page.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
