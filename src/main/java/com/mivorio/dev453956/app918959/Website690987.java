/*
 * Hosts a single WebView screen: onCreate configures the view and loads a page from an intent
 * extra, from saved state or from a string resource. PageWebViewClient then decides for each
 * navigation whether the WebView loads it or an outside app handles it. It also tracks loading for
 * the refresh menu item and swaps a failed main page for a blank one with a retry dialog.
 * PageChromeClient answers geolocation prompts through Android runtime permissions, parking the
 * WebView callback in fields until onRequestPermissionsResult replies. Lifecycle methods and both
 * clients share currentUrl, pageLoading, resumed and refreshItem.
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
import java.lang.reflect.Method;

public class Website690987 extends MivorioActivity {
    /**
     * Both entries are checked together in onGeolocationPermissionsShowPrompt and requested
     * together with request code 1, the code onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so one helper serves every instance; isParentReachable passes it the key "material".
     */
    private static NavigationHelper parentChecker = new NavigationHelper();
    /**
     * -1 means no theme id has been resolved yet; onCreate fills it from ThemeUtils only in that
     * case.
     */
    int themeStyle = -1;
    WebView webView;
    MenuItem refreshItem;
    private int pendingIndex = -1;
    /**
     * Starts false; when true, handleUrlOverride skips its own sms/smsto branch and routes every
     * non-web link through IntentFactory.toExternalUri instead.
     */
    private boolean externalIntentMode = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
     * built mid-load still shows the refresh item expanded.
     */
    private boolean pageLoading = false;
    /**
     * Starts false; it gates both the WebView geolocation setting in onCreate and the prompt
     * handling, and while false every origin is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Held together with pendingGeoOrigin between a permission request and its result;
     * onRequestPermissionsResult answers only when both are non-null.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * The last non-blank URL a page load started with; refresh and retry reload it, and
     * showRetryDialog compares failing URLs against it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; showRetryDialog shows its dialog only while this is set.
     */
    private boolean resumed;

    // Calls a no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                // getMethod finds only public no-argument methods; if the name is missing the
                // NoSuchMethodException is swallowed and nothing happens.
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    protected final void refreshMenuItem() {
        if (refreshItem != null) {
            // An expanded action view marks a load in progress; onPageFinished collapses it.
            // Before the menu exists refreshItem is null and this does nothing.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website690987_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
        if (this.themeStyle == -1) {
            // Resolved after super.onCreate, once per instance.
            this.themeStyle = com.mivorio.dev453956.app918959.ThemeUtils.getThemeId(this);
        }
        setToolbarTitle(R.string.Website690987_activity_title);
        // Creates the sync manager that onResume, onPause and onPageFinished later fetch with
        // getInstance().
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new PageChromeClient());
        // Geolocation is switched on in the WebView only when the flag is set.
        if (this.geolocationEnabled) {
           this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Keeps WebSQL databases under the app's own data directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, mixed HTTP content is allowed in compatibility mode and third-party
        // cookies are accepted for this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled true, pinch zoom works with the on-screen buttons hidden, and pages lay
        // out on a wide viewport zoomed out to fit.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads leave the WebView: the URL and MIME type go to an ACTION_VIEW intent, and if
        // no activity takes it, IntentLauncher.openUrl gets the bare URL.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long length) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Website690987.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });
        // Picks the start page: a non-empty NAVIGATION_PAGE extra wins, then saved WebView state,
        // then the configured URL.
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev453956.app918959.NAVIGATION_PAGE");
        }
        if (page == null || page.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Website690987_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Website690987" + page);
        }
        // Banner ad in the content layout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.BANNER);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so refreshMenuItem and onPageFinished can expand and collapse the loading indicator
        // later.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            refreshMenuItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.BANNER);
    }

    @Override
    public void onDestroy() {
        // May already be null after onRenderProcessGone destroyed it.
        if (this.webView != null) {
            this.webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history while there is any and is consumed; other keys, or
        // Back with no history, fall to default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            // Loading currentUrl rather than calling reload matters after an error: the view then
            // shows about:blank, which reload would just reload again.
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused and cookie syncing stops; clearing resumed keeps error dialogs
        // from opening while the screen is not in front.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        boolean hasPermissions = true;
        // Only code 1 with a parked callback and origin is handled here; anything else goes to the
        // superclass.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, results);
            return;
        }
        // An empty results array means the request was interrupted, so it counts as a denial. Any
        // entry other than PackageManager.PERMISSION_GRANTED also denies.
        if (results.length > 0) {
            for (int r : results) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    hasPermissions = false;
                    break;
                }
            }
        } else {
            hasPermissions = false;
        }
        // retain is false, so the answer does not outlive the page. Clearing both fields
        // afterwards means a later result with code 1 is passed to super.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, hasPermissions, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause in reverse order: resume the WebView, restart cookie sync, then mark
        // resumed.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // Saves the back/forward list that onCreate restores when no page extra is given.
            this.webView.saveState(outState);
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
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    final class PageChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimate each time the quota is exceeded; an estimated 5 MB gets a
            // 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (Website690987.this.geolocationEnabled) {
                // Both location permissions must pass the check before the origin is allowed. If
                // either is not granted, the callback and origin are kept until
                // onRequestPermissionsResult answers them.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website690987.this, locationPermissions[0]) != PackageManager.PERMISSION_GRANTED || android.support.v4.content.ContextCompat.checkSelfPermission(Website690987.this, locationPermissions[1]) != PackageManager.PERMISSION_GRANTED) {
                    Website690987.this.pendingGeoCallback = callback;
                    Website690987.this.pendingGeoOrigin = origin;
                    // If the system says a rationale should be shown, a dialog explains first;
                    // otherwise the permissions are requested straight away.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website690987.this, locationPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(Website690987.this, locationPermissions[1])) {
                        String message = Website690987.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener geoPermissionListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the parked origin.
                                        Website690987.this.pendingGeoCallback.invoke(Website690987.this.pendingGeoOrigin, false, false);
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK starts the request; the answer arrives in
                                        // onRequestPermissionsResult with code 1.
                                        ActivityCompat.requestPermissions(Website690987.this, Website690987.locationPermissions, 1);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Website690987.this).setMessage(message).setPositiveButton(android.R.string.ok, geoPermissionListener).setNegativeButton(android.R.string.cancel, geoPermissionListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button also denies.
                                Website690987.this.pendingGeoCallback.invoke(Website690987.this.pendingGeoOrigin, false, false);
                            }
                        }).create().show();
                        return;
                    }
                    ActivityCompat.requestPermissions(Website690987.this, Website690987.locationPermissions, 1);
                    return;
                }
                // Both permissions are already granted, so the origin is allowed at once.
                callback.invoke(origin, true, false);
                return;
            }
            // Geolocation is off for this screen, so every origin is refused.
            callback.invoke(origin, false, false);
        }
    }

    final class PageWebViewClient extends WebViewClient {
        /**
         * The last URL this client routed; an about:blank navigation replays it. Starts empty.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            Website690987.this.pageLoading = false;
            if (Website690987.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Website690987.this.refreshItem);
            }
            // Pushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Once the blank page loaded after an error finishes, history is cleared, so
                // canGoBack is false and Back leaves the activity instead of revisiting the blank
                // page.
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so after an error currentUrl still holds the failed
            // page for retry and refresh.
            if (!url.equals("about:blank")) {
                Website690987.this.currentUrl = url;
            }
            Website690987.this.pageLoading = true;
            Website690987.this.refreshMenuItem();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks route the failing URL to showRetryDialog.
            showRetryDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Uses the request URL, so failed subresources, whose URLs differ from currentUrl,
            // leave the page alone.
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the system the app has handled the lost renderer; the view is
            // destroyed and nulled, which is why other methods check webView for null.
            if (Website690987.this.webView != null) {
                Website690987.this.webView.destroy();
                Website690987.this.webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overrides share handleUrlOverride; this one already has a parsed Uri.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
        }

        // Replaces the failed current page with a blank one and offers a retry.
        private void showRetryDialog(final WebView view, String failingUrl) {
            // Only a failure of the page currently being shown triggers the blank page and dialog.
            if (Website690987.this.currentUrl != null && Website690987.this.currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (Website690987.this.resumed && !Website690987.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website690987.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Retry loads the failed page again, since onPageStarted kept
                            // currentUrl off about:blank.
                            if (Website690987.this.currentUrl != null) {
                                view.loadUrl(Website690987.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Returns true when the app handles the link itself and false when the WebView should load
         * it. Branch order matters: app links first, then fixed schemes, then externalIntentMode,
         * then the about:blank replay.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String type = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                // A failed app link gets a toast but is still consumed.
                if (!IntentLauncher.openAppLink(Website690987.this, uri)) {
                    Toast.makeText(Website690987.this.getApplicationContext(), Website690987.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(type)) {
                // tel links become dial URIs and open the dialer.
                launchIntentWithToast(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Website690987.this.externalIntentMode && ("sms".equals(type) || "smsto".equals(type))) {
                openExternalUri(IntentFactory.buildUri(uri, 5432), type);
                return true;
            } else if ("mailto".equals(type)) {
                launchIntentWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(type)) {
                launchIntentWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(type)) {
                launchIntentWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(type)) {
                launchIntentWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Website690987.this.externalIntentMode) {
                String intentUrl = null;
                Uri intentUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        this.lastUrl = url;
                        return false;
                    }
                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();
                    try {
                        IntentLauncher.openUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(Website690987.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = intentUrl;
                    return true;
                } catch (Exception e) {
                    // falls through to the failure message below
                }
                // intentUri is null when conversion itself threw, and non-null when the failure
                // came later; the toast shows whichever URI is known.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(Website690987.this.getApplicationContext(), Website690987.this.getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                } else if (intentUri != null) {
                    Toast.makeText(Website690987.this.getApplicationContext(), Website690987.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = intentUrl;
                    return true;
                } else {
                    Toast.makeText(Website690987.this.getApplicationContext(), Website690987.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = url;
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else {
                if ("about:blank".equalsIgnoreCase(url)) {
                    Uri lastUri = Uri.parse(this.lastUrl);
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        boolean wasExternalScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                        if (wasExternalScheme) {
                            handleUrlOverride(view, lastUri);
                        } else {
                            view.loadUrl(this.lastUrl);
                        }
                    } else {
                        view.loadUrl(this.lastUrl);
                    }
                    return true;
                }
                // Any other URL is recorded and loaded by the WebView.
                this.lastUrl = url;
                return false;
            }
        }

        private boolean openExternalUri(Uri uri, String type) {
            // lastUrl is recorded before the launch, so a later about:blank replay still sees this
            // link if the launch fails.
            this.lastUrl = uri.toString();
            try {
                Website690987.this.startActivity(IntentLauncher.createIntent(uri, type));
                return true;
            } catch (Exception e) {
                // Any exception, not just a missing activity, becomes a toast and a false result.
                Toast.makeText(Website690987.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private boolean launchIntentWithToast(String action, Uri uri, int errorTextRes) {
            this.lastUrl = uri.toString();
            try {
                Website690987.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                // A resource id of 0 suppresses the toast; the callers here all pass a string id.
                if (errorTextRes != 0) {
                    Toast.makeText(Website690987.this.getApplicationContext(), errorTextRes, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
    }
}
