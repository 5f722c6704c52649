/*
 * Shows web content in a WebView, starting from one of three sources: a bundled asset page named
 * by an intent extra, the saved WebView state, or a URL from a string resource. The inner
 * MainWebViewClient decides for each navigation whether the WebView loads it or it goes to another
 * app through an intent. It records the last URL in lastUrl so that a later about:blank navigation
 * can replay it, and it toggles pageLoading and the refresh action view as loads start and finish.
 * MainWebChromeClient answers geolocation prompts, keeping the callback and origin in fields until
 * a dialog or onRequestPermissionsResult completes them. The lifecycle methods pause and resume
 * the WebView by reflection and start or stop cookie syncing.
 */
package com.mivorio.dev453956.app918959;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website690989 extends MivorioActivity
{
	int themeId = -1;
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Holds the last non-blank URL whose load started; refresh, the Retry button and the error
	 * filter in showConnectionError all use it.
	 */
	private String currentUrl;
	/**
	 * True only between onResume and onPause; showConnectionError builds its dialog only while
	 * this is true.
	 */
	private boolean resumed;
	private int lastIndex = -1;
	/**
	 * Set to false here and not changed in this class. When true, handleUrl skips the sms branch
	 * and hands non-web schemes to IntentFactory.toExternalUri.
	 */
	private boolean customSchemeHandling = false;
	/**
	 * Lets onCreateOptionsMenu start the refresh indicator when the menu is built after a load has
	 * already begun.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and every geolocation prompt is refused
	 * at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all five zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION,
	};
	/**
	 * onRequestPermissionsResult matches this code and passes any other code to super.
	 */
	private static final int PERMISSION_LOCATION_CODE = 1;
	/**
	 * geoCallback and geoOrigin carry a pending geolocation prompt across the asynchronous
	 * permission request, and are cleared once it is answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();

	@Override
    protected String getActivityTypeForAnalytics()
    {
    	return "Website";
    }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website690989_activity_title);
	}

	/**
	 * Has no effect before the menu is inflated, which is why onCreateOptionsMenu checks
	 * pageLoading again.
	 */
	final protected void startRefreshing()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it. Lookup, access and
	 * invocation failures are swallowed, so a method that is absent is skipped silently.
	 */
	private void invokeWebViewMethod(String method)
	{
		if(this.webView != null)
		{
			try
			{
				Method methodInstance = WebView.class.getMethod(method);
				methodInstance.invoke(this.webView);
			}
			catch(NoSuchMethodException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
		}
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		// Pauses the WebView, stops cookie syncing and clears resumed, so no error dialog is shown
		// while paused.
		invokeWebViewMethod("onPause");
		
    	CookieSyncManager.getInstance().stopSync();

    	resumed = false;

	}

	@Override
	public void onResume()
	{
		super.onResume();

		invokeWebViewMethod("onResume");
		
    	CookieSyncManager.getInstance().startSync();

    	resumed = true;

    }

	@Override protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// -1 means no theme id was assigned yet, so it is looked up once.
		if (themeId == -1)
			themeId = ThemeUtils.getThemeId(this);

		this.setToolbarTitle(R.string.Website690989_activity_title);

    	// The sync manager instance is created here, before onResume and onPause call getInstance
    	// on it.
    	CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);

		webView.setWebChromeClient(new MainWebChromeClient());
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new MainWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// On Lollipop and later, mixed content runs in compatibility mode and third-party cookies
		// are accepted for this view.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
		   webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		   CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Keeps pinch zoom while hiding the on-screen zoom buttons.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Hands a download to another app as ACTION_VIEW with the URL and mime type. If no app
		// takes that pair, IntentLauncher.openUrl is tried with the URL alone.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch(ActivityNotFoundException ex)
				{
					IntentLauncher.openUrl(webView.getContext(), url);
				}
			}
		});

		// getStringExtra can return null, so the check below tests for both null and empty.
		String page = "";

		Intent intent = getIntent();
		if (intent != null)
		{
			page = intent.getStringExtra("com.mivorio.dev453956.app918959.NAVIGATION_PAGE");
		}

		if (page != null && !page.equals(""))
			{
			page = "file:///android_asset/Website690989" + page;
			webView.loadUrl(page);
			}
		else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(R.string.Website690989_webview_content));

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// webView is null after onRenderProcessGone, hence the guard here and in the other
		// lifecycle methods.
		if(this.webView != null)
		{
			this.webView.saveState(outState);
		}
	}
	
	@Override
	protected boolean isDetailActivity()
	{
	return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Kept so the load callbacks can expand and collapse the refresh action view.
		refreshItem = menu.findItem(R.id.refresh);
		if(this.pageLoading)
		{
			startRefreshing();
		}

        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (this.webView != null)
				{
					// Loads currentUrl rather than calling reload(), because after an error the
					// view shows about:blank and reload would only reload that. reload() is used
					// only when no page has started yet.
					if (this.currentUrl != null)
						this.webView.loadUrl(this.currentUrl);
					else
						this.webView.reload();
				}
				return true;
	    	default:
	    		return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back first walks the WebView history. Only when there is nothing to go back to does the
	    // activity's own handling run.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack())
	    {
	    	this.webView.goBack();
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		if(this.webView != null)
		{
			// Destroys the WebView before super.onDestroy so the view is released while the
			// activity still exists.
			this.webView.destroy();
		}
		super.onDestroy();
	}

	final class MainWebViewClient extends WebViewClient
	{
		/**
		 * The last URL handled, launched or passed to the WebView, replayed when about:blank is
		 * requested. It starts empty.
		 */
		String lastUrl = "";
		
		private void showConnectionError(final WebView view, String urlString)
		{
			// Acts only when the failing URL is the page in currentUrl; errors for other URLs,
			// such as a page's resources, are ignored. The page is replaced by about:blank, and
			// the dialog is shown only when the activity is resumed and not finishing.
			if ((currentUrl != null) && (currentUrl.equals(urlString)))
			{
				view.loadUrl("about:blank");
				if (resumed && !isFinishing())
				{
					android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Website690989.this);
					alert.setTitle("No Internet connection");
					alert.setMessage("Please check your connection and try again.");
					alert.setPositiveButton("Retry",
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// currentUrl still names the failed page, because onPageStarted
								// does not overwrite it with about:blank.
								if (currentUrl != null)
									view.loadUrl(currentUrl);
							}
						}
					);
					alert.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						}
					);
					android.support.v7.app.AlertDialog box = alert.create();
					box.show();
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Skipping about:blank keeps currentUrl on the page that failed, so refresh and Retry
			// request that page again.
			if (!url.equals("about:blank"))
				currentUrl = url;
			pageLoading = true;
            startRefreshing();
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			pageLoading = false;
	        if(refreshItem != null)
	           {
	        	android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
	           }
	        CookieSyncManager.getInstance().sync();
	        
	        // Clears the whole back list once the blank error page has loaded, so Back leaves the
	        // activity instead of stepping into the blank page.
	        if (url.equals("about:blank"))
	    		view.clearHistory();
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		/**
		 * Returns true when the URL is consumed (sent to another app, reported or replayed) and
		 * false when the WebView should load it. Checks run in a fixed order: app links, then
		 * fixed schemes, then custom scheme handling, then the asset path, then about:blank. Most
		 * branches record lastUrl for a later replay.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String schemeString = uri.getScheme();
			String uriString = uri.toString();

			// Special internal URL
			if (UriUtils.isAppLink(uri))
			{
				if (!IntentLauncher.openAppLink(Website690989.this, uri))
				{
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT);
					toast.show();
				}

				lastUrl = uri.toString();
				return true;
			}

			else if ("tel".equals(schemeString))
			{
				// A tel link is converted to a dial URI and opened with ACTION_DIAL, so the dialer
				// opens without placing a call.
				startIntentForUri(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!customSchemeHandling && ("sms".equals(schemeString) || "smsto".equals(schemeString)))
			{
				uri = IntentFactory.buildUri(uri, 5432);

				openExternalIntent(uri, schemeString);
				return true;
			}
			else if ("mailto".equals(schemeString))
			{
				uri = IntentFactory.buildUri(uri, 5418);
				startIntentForUri(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(schemeString))
			{
				uri = IntentFactory.buildUri(uri, 5418);
				startIntentForUri(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(schemeString))
			{
				uri = IntentFactory.buildUri(uri, 5432);
				startIntentForUri(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(schemeString))
			{
				uri = IntentFactory.buildUri(uri, 5383);
				startIntentForUri(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
				return true;
			}
			// Custom scheme handling
			else if (customSchemeHandling)
			{
				Uri wrapped = null;
				String urlToOpen = null;
				try
				{
					// URLs the WebView loads itself are not passed on
					if (UriUtils.isWebUri(uri))
					{
						lastUrl = uriString;
						return false;
					}

					// Any other scheme is rewritten by IntentFactory.toExternalUri and opened
					// outside. A missing handler only shows a toast and still counts as consumed.
					wrapped = IntentFactory.toExternalUri(uri);
					urlToOpen = wrapped.toString();
					try
					{
						IntentLauncher.openUrl(view.getContext(), urlToOpen);
					}
					catch (ActivityNotFoundException e)
					{
						Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
						toast.show();
					}

					lastUrl = urlToOpen;
					return true;
				}
				catch (Exception e)
				{
					// If exception when creating wrapped url intent
					String message;
					if (UriUtils.isWebUri(uri))
					{
						message = getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.getDisplayUrl(uri)));
					}
					else if (wrapped != null)
					{
						Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(wrapped)), Toast.LENGTH_SHORT);
						toast.show();
						lastUrl = urlToOpen;
						return true;
					}
					else
					{
						message = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri));
					}
					Toast toast = Toast.makeText(
							getApplicationContext(),
							message,
							Toast.LENGTH_SHORT);
					toast.show();
					lastUrl = uriString;
					return true;
				}
			}
			else if("file:///android_asset/webkit/".equals(uriString))
			{
			return false;
			}
			else if("about:blank".equalsIgnoreCase(uriString))
			{
				// Replays the previous target. If lastUrl has one of the listed intent schemes,
				// handleUrl runs again so the intent fires again; otherwise the WebView loads
				// lastUrl. Example: with lastUrl "tel:123", the dialer opens again.
				Uri lastUri = Uri.parse(lastUrl);
				boolean hasHandledScheme = false;
				if (lastUri != null)
				{
					String lastSchemeString = lastUri.getScheme();
					hasHandledScheme = "mivorio".equals(lastSchemeString) ||
							"tel".equals(lastSchemeString) ||
							"mailto".equals(lastSchemeString) ||
							"geo".equals(lastSchemeString) ||
							"market".equals(lastSchemeString) ||
							"vnd.youtube".equals(lastSchemeString) ||
							"sms".equals(lastSchemeString) ||
							"smsto".equals(lastSchemeString);
				}
				if (hasHandledScheme)
				{
					// The recursion stops after one step: lastUri has one of the listed schemes,
					// so it cannot reach this about:blank branch again.
					handleUrl(view, lastUri);
				}
				else
					view.loadUrl(lastUrl);
				return true;
			}

			// No match, so let the WebView load the page
			lastUrl = uriString;
			return false;
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{		
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(android.os.Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// Used from Android N on; it passes the request URL to the same handleUrl logic as the
			// string overload.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is consumed without loading anything, and is recorded as
			// lastUrl.
			if (url != null)
			{
				if (url.equals(""))
				{
					lastUrl = url;
					return true;
				}
			}
			else
			{
				lastUrl = url;
				return true;
			}
			
			return handleUrl(view, Uri.parse(url));
		}

	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String urlString)
	    {
			// Older error callback. It reaches the same currentUrl check, so only failures of the
			// page itself show the dialog.
			showConnectionError(view, urlString);
	    }

		private boolean startIntentForUri(String action, Uri data, int errorMessage)
		{
			// lastUrl is set before the launch so that about:blank can replay this URI even when
			// the launch fails. An errorMessage of 0 suppresses the toast.
			lastUrl = data.toString();
			try
			{
				Intent intent = new Intent(action, data);
				startActivity(intent);
				return true;
			}
			catch(Exception e)
			{
				if (errorMessage != 0)
				{
	    			Toast toast = Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT);
	    			toast.show();
				}
				
				return false;
			}
		}

		private boolean openExternalIntent(Uri data, String scheme)
    	{
    		// Like startIntentForUri, but the intent comes from IntentLauncher.createIntent for
    		// the given scheme, and any failure shows the same generic toast.
    		lastUrl = data.toString();
    		try
    		{
    			Intent intent = IntentLauncher.createIntent(data, scheme);
    			startActivity(intent);
    			return true;
    		}
    		catch(Exception e)
    		{
    			Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
    			toast.show();
    			return false;
    		}
    	}
		
		    @Override
		    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
		        // The renderer crashed; clean up the view.
		        if(webView != null) {
		        	   webView.destroy();
		        	   webView = null;
		           }

		        return true; // The app continues executing.
		    }
		
		@TargetApi(android.os.Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();
			// Passes the request URL to showConnectionError, whose currentUrl check filters out
			// resource failures.
			showConnectionError(view, request.getUrl().toString());
		}
	}

	final class MainWebChromeClient extends WebChromeClient
	{
        /**
         * Refuses at once when geolocation is disabled, and allows at once when both location
         * permissions are held. Otherwise it stores the pending prompt and requests the
         * permissions, showing a rationale dialog first when the system asks for one. The final
         * false means the WebView does not remember the answer.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
        	if (!geolocationEnabled)
        	{
        		callback.invoke(origin, false, false);
        		return;
        	}

        	if (ContextCompat.checkSelfPermission(Website690989.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            	ContextCompat.checkSelfPermission(Website690989.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        	{
        		callback.invoke(origin, true, false);
        		return;
        	}

        	// Stored before any request, because the answer arrives later in the dialog listeners
        	// or in onRequestPermissionsResult.
        	geoCallback = callback;
        	geoOrigin = origin;

        	if (ActivityCompat.shouldShowRequestPermissionRationale(Website690989.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
        		ActivityCompat.shouldShowRequestPermissionRationale(Website690989.this, Manifest.permission.ACCESS_COARSE_LOCATION))
        	{
        		final String message = getString(R.string.location_permission_request);

        		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        		{
        			@Override
        			public void onClick(DialogInterface dialog, int which)
        			{
        				// Positive starts the system permission request. Negative refuses the
        				// origin. The cancel listener below also refuses, covering a dialog
        				// dismissed by Back.
        				switch (which)
        				{
        					case DialogInterface.BUTTON_POSITIVE:
        						ActivityCompat.requestPermissions(Website690989.this, locationPermissions, PERMISSION_LOCATION_CODE);
        						break;

        					case DialogInterface.BUTTON_NEGATIVE:
        						geoCallback.invoke(geoOrigin, false, false);
        						break;
        				}
        			}
        		};

        		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        		{
        			@Override
        			public void onCancel(DialogInterface dialog) {
        				geoCallback.invoke(geoOrigin, false, false);
        			}
        		};

        		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website690989.this);
        		dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
        	}
        	else
        	{
        		ActivityCompat.requestPermissions(Website690989.this, locationPermissions, PERMISSION_LOCATION_CODE);
        	}
        }
        
            public void onExceededDatabaseQuota(String origin, String databaseName, long currentQuota, long estimatedSize, long totalUsedQuota,
                    android.webkit.WebStorage.QuotaUpdater callback) {
                // Each overflow grants twice the estimated size, for example 10 MB for an estimate
                // of 5 MB. An estimate of 0 gives 0.
                callback.updateQuota(estimatedSize * 2);
            }
        }

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Handles only its own request code while a prompt is pending; anything else goes to
        // super.
        if (requestCode != PERMISSION_LOCATION_CODE || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Grants only if every result is granted, and an empty result array counts as refused.
        // Example: [GRANTED, DENIED] gives false.
        boolean granted = false;
        if (grantResults.length <= 0)
            granted = false;
        else
        {
            for (int result : grantResults)
            {
                if (result != PackageManager.PERMISSION_GRANTED)
                {
                    granted = false;
                    break;
                }

                granted = true;
            }
        }

        geoCallback.invoke(geoOrigin, granted, false);
        // Cleared after answering, so a later result cannot invoke the same callback twice.
        geoCallback = null;
        geoOrigin = null;
    }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// Loads the content ad again into the same layout that onCreate used.
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);
	}
}
