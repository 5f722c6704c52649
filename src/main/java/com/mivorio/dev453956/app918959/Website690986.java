/*
 * Shows a WebView screen that loads a bundled asset page named by an intent extra, a saved state,
 * or a URL from string resources, and hands links with other schemes to other apps. onCreate sets
 * up the WebView. The lifecycle methods pause and resume it along with cookie syncing, and the
 * refresh menu item's action view follows page loading. ChromeClient answers geolocation prompts,
 * keeping the callback and origin in fields until a runtime permission result arrives. PageClient
 * chooses, by URL scheme, whether to load in place or start an intent, and keeps the last URL in
 * lastUrl so that an about:blank load can be redirected back to it.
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

public class Website690986 extends MivorioActivity {
    /**
     * Set in onCreateOptionsMenu and null until the menu exists, so every use checks it before
     * expanding or collapsing its action view.
     */
    MenuItem refreshItem;

    /**
     * Last URL other than about:blank reported by onPageStarted; refresh, the error retry button
     * and handleLoadError's filter all read it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is true.
     */
    private boolean resumed;

    int themeId = -1;
    /**
     * Static, so one helper is shared by every instance of this activity; here only
     * isParentReachable uses it.
     */
    private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();

    private int lastRequestCode = -1;

    /**
     * When false, sms and smsto links go through launchIntent and unknown schemes reach the final
     * branch of handleUrlLoading; when true, non-web URIs are converted and opened externally.
     */
    private boolean customSchemeHandling = false;
    /**
     * Set true in onPageStarted and false in onPageFinished, so a menu built in the middle of a
     * load can still start its indicator.
     */
    private boolean pageLoading = false;
    /**
     * When false, geolocation stays off in the settings and every page prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;

    WebView webView;

    /**
     * Held from the permission request until onRequestPermissionsResult answers it and clears both
     * fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Requested with request code 1, the only code onRequestPermissionsResult handles itself.
     */
    private static String LOCATION_PERMISSIONS[] = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    
    /**
     * Calls a public no-argument WebView method by name through reflection, and ignores lookup and
     * invocation failures. Does nothing when the WebView is null, for example after
     * onRenderProcessGone has destroyed it.
     */
    private void invokeWebViewMethod(String methodName) {
    	if (webView == null) {
    		return;
    	}
    	try {
    		WebView.class.getMethod(methodName).invoke(webView);
    	} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
    		// the method is not available on this platform version
    	}
    }

    /**
     * Expanding the action view is what shows the loading indicator; before the menu is created
     * this does nothing.
     */
    protected final void startRefreshIndicator() {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Website690986_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means no theme id yet; an id that is already set is kept.
        if (-1 == themeId) {
            themeId = ThemeUtils.getThemeId(this);
        }

        setToolbarTitle(R.string.Website690986_activity_title);

		// Creates the sync manager that the getInstance calls in onPause, onResume and
		// onPageFinished depend on.
		CookieSyncManager.createInstance(this);

        // Needs the layout set by setContentView() to contain webView1.
        webView = (WebView)findViewById(R.id.webView1);


        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the database path from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // On Lollipop and later, this WebView also gets mixed-content compatibility mode and
        // accepts third-party cookies.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }


        // The on-screen zoom buttons stay hidden, while pinch zoom, overview mode and wide
        // viewport all follow zoomEnabled.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Passes downloads to another app as ACTION_VIEW with the server's MIME type. If no app
        // matches, it falls back to IntentLauncher.openUrl with the URL alone.
        webView.setDownloadListener(new DownloadListener() {
        	@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                	Website690986.this.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                	IntentLauncher.openUrl(Website690986.this.webView.getContext(), url);
                }
			}
		});

        String navigationPage = "";
        Intent webViewIntent = getIntent();
        if (webViewIntent != null) {
            navigationPage = webViewIntent.getStringExtra("com.mivorio.dev453956.app918959.NAVIGATION_PAGE");
        }

        if (navigationPage != null&& !navigationPage.equals(""))
        {
        	String url = "file:///android_asset/Website690986" + navigationPage;
        	webView.loadUrl(url);
        }
        else if (savedInstanceState != null)
        {
            webView.restoreState(savedInstanceState);
        }
        else {
        	webView.loadUrl(this.getString(R.string.Website690986_webview_content));
        }

        // The same ad slot is loaded again in onDelayedAdLoad.
        LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPosition.CONTENT);
    }

    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        // onPageStarted may have fired before the menu existed, so a load already in progress
        // starts the indicator here.
        if (pageLoading) {
            startRefreshIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }
    

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPosition.CONTENT);
	}

	@Override
    public void onDestroy() {
    	// The null check covers a WebView that was already destroyed in onRenderProcessGone.
    	if (webView != null) {
    		webView.destroy();
    	}
    	super.onDestroy();
    }



    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back first steps through the WebView's history; returning true consumes the key so the
	    // activity stays open.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
	    {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == R.id.refresh) {
            if (webView != null)
            {
                // Loads currentUrl instead of calling reload, so after an error has replaced the
                // page with about:blank, refresh tries the failed page again. reload is used only
                // when no page has started yet.
                if (currentUrl != null) {
                	webView.loadUrl(currentUrl);
                }
                else {
                	webView.reload();
                }
            }

            // The refresh item is consumed even when the WebView is null.
            return true;
    	}
    	
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        
    	// Pauses the WebView and cookie syncing; clearing resumed stops error dialogs while the
    	// activity is in the background.
    	invokeWebViewMethod("onPause");
    	CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending geolocation callback and origin is handled here;
        // everything else goes to super.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Counts as granted only when the array is non-empty and every entry is granted; an empty
        // result counts as a denial.
        boolean allGranted = false;
        if (grantResults.length > 0) {
            allGranted = true;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
        }

        // With retain set to false the WebView will ask again on the next prompt. Clearing the
        // fields stops a later result from answering the same callback twice.
        pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();


        // Resumes the WebView and cookie syncing, the reverse of onPause.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();

     
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null)
        {
            // Stores the WebView's history in the bundle; onCreate restores it when no navigation
            // extra is given.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        

    }

    @Override
    public void onStop() {
        super.onStop();

    }
    
    @Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

    /**
     * Handles geolocation prompts and database quota requests from pages.
     */
    final class ChromeClient extends WebChromeClient
    {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Geolocation is off, so the prompt is denied without asking the user.
            if (!geolocationEnabled)
            {
                callback.invoke(origin, false, false);
                return;
            }

            // both fine and coarse location have to be granted
            boolean permissionsGranted = android.support.v4.content.ContextCompat.checkSelfPermission(Website690986.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(Website690986.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if (!permissionsGranted) {
                // Stored before asking, so the permission result can answer the page later. If
                // neither permission needs a rationale, the request is made at once; otherwise a
                // dialog explains it first.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Website690986.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Website690986.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Website690986.this, LOCATION_PERMISSIONS, 1);
                }
                else {
                    String message = Website690986.this.getString(R.string.location_permission_request);

                    // OK goes on to the system permission request; Cancel and dismissing the
                    // dialog deny the page straight away through the stored callback.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website690986.this, LOCATION_PERMISSIONS, 1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website690986.this);
                    builder.setMessage(message)
                            .setPositiveButton(android.R.string.ok, dialogClickListener)
                            .setNegativeButton(android.R.string.cancel, dialogClickListener)
                            .setOnCancelListener(cancelListener);
                    builder.create().show();
                }
            } else {
                callback.invoke(origin, true, false);
            }
        }
        
        @Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
        	// Grants twice the estimated size; an estimate of 5 MB becomes a 10 MB quota.
        	quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }
    }

    /**
     * Decides where each navigation goes, tracks page loading for the refresh indicator, and turns
     * main-page errors into about:blank plus a retry dialog.
     */
    final class PageClient extends WebViewClient
    {
        /**
         * Last URL handled here or passed to another app; an about:blank navigation replays or
         * reloads it. Starts empty.
         */
        String lastUrl = "";

        /**
         * Records the URI before trying. Any exception while building or starting the intent shows
         * a toast and returns false.
         */
        private boolean launchIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {

                Intent intent = IntentLauncher.createIntent(uri, scheme);
                Website690986.this.startActivity(intent);
                return true;
            } catch (Exception e) {

                Toast.makeText(Website690986.this.getApplicationContext(), com.mivorio.dev453956.app918959.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URL was consumed, whether passed to another app or replaced, and
         * false to let the WebView load it. Order matters: app links first, then fixed schemes,
         * then custom handling, then the in-place fallback.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String newUrl = uri.toString();
            String message;

            if (UriUtils.isAppLink(uri)) {

                if (!IntentLauncher.openAppLink(Website690986.this, uri)) {
                    message = Website690986.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri));
                    Toast.makeText(Website690986.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }
            else if("tel".equals(scheme)) {
                // The tel URI is converted to a dial URI and opened with ACTION_DIAL, not called
                // directly.
                startIntentActivity(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if(!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }
            else if("mailto".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if("geo".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if("market".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if("vnd.youtube".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if(customSchemeHandling) {
                Uri externalUri = null;
                String urlString = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = newUrl;
                        return false;
                    }

                    externalUri = IntentFactory.toExternalUri(uri);
                    urlString = externalUri.toString();



                    try {

                        IntentLauncher.openUrl(view.getContext(), urlString);
                    } catch (ActivityNotFoundException ex) {

                        Toast.makeText(Website690986.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = urlString;
                    return true;
                } catch (Exception ex) {


                    // Which message shows depends on how far the attempt got. If externalUri was
                    // already built, its display form is shown and urlString is recorded;
                    // otherwise the original URI is shown and recorded.
                    if (UriUtils.isWebUri(uri)) {
                        message = Website690986.this.getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.getDisplayUrl(uri)));

                    } else {

                        if (externalUri != null) {
                            message = Website690986.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri));
                            Toast.makeText(Website690986.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                            lastUrl = urlString;
                            return true;
                        } else {
                            message = Website690986.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri));
                        }
                    }

                    Toast.makeText(Website690986.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                    lastUrl = newUrl;
                    return true;
                }
            }
            else
            {
                // The WebKit asset URL loads in place and leaves lastUrl unchanged.
                if("file:///android_asset/webkit/".equals(newUrl))
                {
                    return false;
                }
                else if("about:blank".equalsIgnoreCase(newUrl))
                {
                    // If lastUrl used one of the schemes passed to other apps (for example a geo:
                    // URI), it is handled again, which starts the intent again. Otherwise lastUrl
                    // itself is reloaded in the WebView. The blank page itself is never loaded
                    // from here.
                    boolean hasHandledScheme = false;
                    Uri lastUri = Uri.parse(lastUrl);
                    if (lastUri != null)
                    {
                        scheme = lastUri.getScheme();
                        if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme))
                        {
                            hasHandledScheme = true;
                        }
                    }

                    if (hasHandledScheme) {
                        handleUrlLoading(view, lastUri);
                    }
                    else {
                        view.loadUrl(lastUrl);
                    }

                    return true;
                }

                // Any other URL is recorded and loaded by the WebView.
                lastUrl = newUrl;
                return false;
            }
        }

        /**
         * Records lastUrl before trying, so it changes even on failure. A toast appears only when
         * failResourceId is non-zero, and the result tells whether an activity started.
         */
        private boolean startIntentActivity(String action, Uri uri, int failResourceId) {
            lastUrl = uri.toString();

            try {

                Intent intent = new Intent(action, uri);
                Website690986.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (failResourceId != 0) {
                    Toast.makeText(Website690986.this.getApplicationContext(), failResourceId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        @Override
		public void onLoadResource(WebView view, String url)
        {
        	
        }

        
        @Override
		public void onPageFinished(WebView view, String url)
        {
            // Stops the indicator and writes cookies to storage once the page is done.
            pageLoading = false;
            if (refreshItem != null)
            {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();

            // Clearing history once about:blank finishes stops the back key in onKeyDown from
            // stepping into earlier pages behind the error page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is not recorded, so currentUrl keeps the failed page for retry and
            // refresh.
            if (!url.equals("about:blank"))
            {
                currentUrl = url;
            }
            pageLoading = true;

            startRefreshIndicator();
        }
        @Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	handleLoadError(view, failingUrl);
        }

        /**
         * Only errors for currentUrl count, so a failing image or script leaves the page alone.
         * The page is then replaced with about:blank. The dialog is shown only while the activity
         * is resumed and not finishing, and Retry loads currentUrl again.
         */
        private void handleLoadError(final WebView view, final String failingUrl) {
            if (currentUrl == null || !currentUrl.equals(failingUrl)) {
                return;
            }

            view.loadUrl("about:blank");

            if (resumed && !Website690986.this.isFinishing()) {


                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website690986.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (currentUrl != null) {
                                    view.loadUrl(currentUrl);
                                }
                            }
                        });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                builder.create().show();
            }
        }

        /**
         * Request-based overload used from API 24; it hands the URL to the same handler as the
         * string overload.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
		public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request)
        {
            return handleUrlLoading(webView, request.getUrl());
        }

        @Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is recorded as lastUrl and blocked.
            if (url == null || url.equals("")) {
                lastUrl = url;

                return true;
            } else {
                return handleUrlLoading(webView, Uri.parse(url));
            }
		}

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            // Destroys the activity's WebView field, not the view parameter, and nulls it so the
            // null checks elsewhere skip it. Returning true tells the WebView the app has handled
            // the loss.
            if (webView != null)
            {
                webView.destroy();
                webView = null;
            }

            return true;
        }


        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The error code is read, but only the failing URL takes part in the decision.
            int errorCode = error.getErrorCode();
            String failingUrl = request.getUrl().toString();

            handleLoadError(view, failingUrl);
        }
    }

}
