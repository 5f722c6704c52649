/*
 * Hosts a single WebView screen that shows either an asset page named by an intent extra, a
 * restored WebView state, or a default URL from resources, and routes link clicks to other apps by
 * URI scheme. onCreate configures the WebView, attaches PageWebViewClient and ChromeWebClient,
 * loads the page and then requests a banner ad. PageWebViewClient shares the activity fields
 * currentUrl, loading, resumed and refreshItem with the menu and lifecycle code: a page start
 * records the URL and shows the refresh spinner, a page finish hides it, and a load error blanks
 * the page and offers a retry. ChromeWebClient answers location prompts from pages, parking the
 * callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult resolves it
 * under request code 1. The pause and resume callbacks forward to the WebView and stop or start
 * cookie syncing.
 */
package com.mivorio.dev453956.app918959;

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

public class Website690990 extends MivorioActivity
{
    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult allows location only if every entry in the result was granted.
     */
    private static String[] locationPermissions = { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable passes
     * it this activity and the string "material".
     */
    private static MivorioActivity.NavigationHelper parentHelper = new MivorioActivity.NavigationHelper();

    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so a
     * menu created in the middle of a load still shows the spinner.
     */
    private boolean loading;
    /**
     * True only between onResume and onPause; showOfflineDialog shows its dialog only while this
     * is true, so no dialog is built for an activity that is not in the foreground.
     */
    private boolean resumed;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks it first; its action view is
     * expanded while a page loads and collapsed when the page finishes.
     */
    MenuItem refreshItem;
    /**
     * The last URL that started loading other than about:blank, so refresh and the offline
     * dialog's retry reload the real page instead of the blank page an error leaves behind.
     */
    private String currentUrl;
    /**
     * Assigned in onCreate and set back to null by onRenderProcessGone after it is destroyed,
     * which is why the lifecycle, key, menu and reflection code check it for null.
     */
    WebView webView;
    /**
     * Holds the page's location callback while a runtime permission request or a rationale dialog
     * is outstanding; onRequestPermissionsResult invokes it and clears both pending fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * -1 means the theme has not been resolved yet; onCreate asks ThemeUtils only in that case.
     */
    int themeId = -1;
    private int unusedIndex = -1;
    /**
     * While false, handleUrlLoad sends sms and smsto links to an intent and skips the block that
     * opens every non-web URI outside the app.
     */
    private boolean externalIntentMode = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and whether ChromeWebClient
     * answers location prompts or denies them outright.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four settings in onCreate: built-in zoom, zoom support, overview mode and wide
     * viewport.
     */
    private boolean zoomEnabled = true;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it; a
     * missing method, an access failure or an exception thrown by the method are all ignored, and
     * nothing happens when webView is null.
     */
    private void invokeWebViewMethod(String name)
    {
        if (webView != null)
        {
            try
            {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            }
            catch (NoSuchMethodException e)
            { /* Ignore */ }
            catch (IllegalAccessException e)
            { /* Ignore */ }
            catch (InvocationTargetException e)
            { /* Ignore */ }
        }
    }

    /**
     * If the menu has not been created yet this does nothing; onCreateOptionsMenu calls it again
     * later when loading is still true.
     */
    protected final void showLoadingIndicator()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website690990_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        // Reads the list of class names from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only resolves the theme when no id was set before, so an id already stored in the field
        // is kept.
        if (themeId == -1)
        {
            themeId = ThemeUtils.getThemeId(this);
        }

        setToolbarTitle(R.string.Website690990_activity_title);

        // The sync manager must exist before getInstance is used in onResume, onPause and
        // onPageFinished, so it is created before any page can load.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        // The chrome client must be attached so that location prompts and database quota requests
        // reach ChromeWebClient.
        webView.setWebChromeClient(new ChromeWebClient());

        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // The page client must be set before the first loadUrl below, otherwise link clicks,
        // errors and page start and finish events of the first page would not reach it.
        webView.setWebViewClient(new PageWebViewClient());

        // Enable Javascript
        webView.getSettings().setJavaScriptEnabled(true);

        // Set this value to true if your HTML uses JavaScript's window.open() method. The default is false.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        // Set this value to true to enable the HTML5 database API. The default is false.
        webView.getSettings().setDatabaseEnabled(true);

        // Set this to the path where you want your application's databases to be stored on your device.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

        // Set this value to true to enable the HTML5 DOM Storage API. The default is false
        webView.getSettings().setDomStorageEnabled(true);

        // Allow mixed content and third-party cookies on Android 5.0 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Compatibility mode lets a secure page load some insecure subresources, and
            // third-party cookies are accepted for this WebView only.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Set whether the plugins should be enabled. The default is false.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Set whether the WebView should use its built-in zoom mechanisms. This must be set to true in order for
        // pinch-to-zoom to work.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);

        // Never display the on-screen zoom controls.
        webView.getSettings().setDisplayZoomControls(false);

        // Should the WebView support zoom.
        webView.getSettings().setSupportZoom(zoomEnabled);

        // Don't auto-scale page when zoom disabled, otherwise auto-scale and zoom to fit screen
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        // With zoomEnabled false both overview mode and the wide viewport are off, so the page is
        // laid out at the screen width without being scaled down to fit.
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Download listener to handle downloading files
        webView.setDownloadListener(new DownloadListener()
        {
            // Hands the download to any app that can view the URL with its MIME type; only when no
            // such app exists does it fall back to IntentLauncher.openUrl with the same URL.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e)
                {
                    // There wasn't an app to view the content, so open the URL instead
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        // Calculate which page to display
        String currentPage = "";
        // The page is chosen in this order: a non-empty navigation extra, then the saved WebView
        // state, then the default URL resource.
        Intent callerIntent = getIntent();

        if (callerIntent != null)
        {
            // Load the page data from the intent
            currentPage = callerIntent.getStringExtra("com.mivorio.dev453956.app918959.NAVIGATION_PAGE");
        }

        // getStringExtra returns null when the extra is absent, so a missing extra and an empty
        // one are treated alike.
        if (currentPage == null || currentPage.equals(""))
        {

            // Load the current page from the content field
            if (savedInstanceState != null)
            {
                // Restore the previous state
                webView.restoreState(savedInstanceState);
            }
            else
            {
                // First time load - use the default page
                webView.loadUrl(getString(R.string.Website690990_webview_content));
            }

        }
        else
        {

            // Load a page
            String baseUrl = "file:///android_asset/";
            String basePath = "Website690990";
            String pageUrl = baseUrl + basePath + currentPage;
            webView.loadUrl(pageUrl);

        }

        // Request the banner ad for the content ad layout
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ad is requested after the WebView is set up; onDelayedAdLoad requests it again into
        // the same layout.
        AdLoader.loadAd(this, adLayout, AdConfig.AdPosition.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Kept so the page client can expand and collapse this item's action view as its loading
        // spinner.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
        {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Runs the base class step first, then loads the banner into the same content ad layout
        // used in onCreate.
        super.onDelayedAdLoad();

        // Load the banner ad into the content ad layout
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPosition.CONTENT);
    }

    public void onDestroy()
    {
        if (webView != null)
        {
            // The WebView is destroyed before the base class finishes the activity; it may already
            // be null if the render process crashed.
            webView.destroy();
        }
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first walks the WebView history; only when there is no earlier page, or the WebView
        // is gone, does the activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null)
                {
                    // currentUrl is used instead of reload because after a load error the WebView
                    // shows about:blank, and reloading that would show the blank page again;
                    // reload is used only before any page has started.
                    if (currentUrl != null)
                    {
                        webView.loadUrl(currentUrl);
                    }
                    else
                    {
                        webView.reload();
                    }
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onPause()
    {
        super.onPause();

        // The WebView is paused through reflection and cookie syncing stops while the activity is
        // in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // Cleared so showOfflineDialog will not try to show a dialog while the activity is paused.
        resumed = false;
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Only request code 1 with a parked callback is handled here; any other result goes to the
        // base class.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null)
        {
            // Location is only allowed when every requested permission was granted
            boolean allGranted = false;
            // An empty result array, as the platform reports for an interrupted request, leaves
            // allGranted false, so the page is denied location.
            if (grantResults.length > 0)
            {
                allGranted = true;
                for (int i : grantResults)
                {
                    if (i != PackageManager.PERMISSION_GRANTED)
                    {
                        allGranted = false;
                        break;
                    }
                }
            }

            // The last argument is false, so the WebView does not remember this answer and will
            // prompt again on a later request.
            pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
            // Both pending fields are cleared so a later result for code 1 cannot invoke the same
            // callback twice.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onResume()
    {
        super.onResume();

        // Mirrors onPause: the WebView resumes, cookie syncing restarts and resumed allows dialogs
        // again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (webView != null)
        {
            // The WebView state goes into the same bundle that onCreate passes to restoreState
            // when no page extra is given.
            webView.saveState(outState);
        }
    }

    public void onStart()
    {
        super.onStart();
    }

    public void onStop()
    {
        super.onStop();
    }

    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    /**
     * Routes every navigation through handleUrlLoad and turns page start, finish and error events
     * into spinner, cookie and offline dialog updates on the activity.
     */
    final class PageWebViewClient extends WebViewClient
    {
        /**
         * The last URL this client let load or sent to another app; when the page asks for
         * about:blank it is reloaded or resent instead, and it starts empty.
         */
        String lastUrl = "";

        PageWebViewClient()
        {
            super();
        }

        /**
         * Acts only when the failing URL is currentUrl, so errors from images, scripts or other
         * resources of a page are ignored. The page is replaced with about:blank, which
         * onPageFinished then clears from history, and the dialog is shown only while the activity
         * is resumed and not finishing.
         */
        private void showOfflineDialog(final WebView view, String url)
        {
            if (currentUrl != null && currentUrl.equals(url))
            {
                view.loadUrl("about:blank");

                if (resumed && !isFinishing())
                {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website690990.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (currentUrl != null)
                            {
                                // onPageStarted never stores about:blank, so currentUrl still
                                // names the page that failed.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }

        /**
         * Stores the URI in lastUrl before dispatch, builds the intent through
         * IntentLauncher.createIntent and starts it; any exception shows a toast and returns
         * false, although the sms branch of handleUrlLoad returns true either way.
         */
        private boolean startIntentFromUri(Uri uri, String scheme)
        {
            lastUrl = uri.toString();

            try
            {
                Intent intent = IntentLauncher.createIntent(uri, scheme);
                startActivity(intent);

                return true;
            }
            catch (Exception ex)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URL is consumed here and false when the WebView should load it
         * itself. Checks run in order: app links, then tel, sms and smsto, mailto, geo, market and
         * the video scheme, then the external intent mode block, then the asset and about:blank
         * cases. For example, with external intent mode off a mailto link starts an ACTION_VIEW
         * intent and returns true, while an https link only updates lastUrl and returns false.
         */
        private boolean handleUrlLoad(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String originalUrl = uri.toString();

            // App links are consumed even when they cannot be opened; the failure is only reported
            // with a toast showing the link's display URL.
            if (UriUtils.isAppLink(uri))
            {
                if (!IntentLauncher.openAppLink(Website690990.this, uri))
                {
                    String message =
                        getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme))
            {
                Uri number = UriUtils.toDialUri(uri);
                Uri link = IntentFactory.buildUri(number, 5432);
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                startIntentWithAction(Intent.ACTION_DIAL, link, R.string.dialer_not_available);
                return true;
            }
            else if (!externalIntentMode && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                startIntentFromUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                startIntentWithAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
                    R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                startIntentWithAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
                    R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                startIntentWithAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432),
                    R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                startIntentWithAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383),
                    R.string.no_app_found_to_open_url);
                return true;
            }

            // In this mode web URIs still load in the WebView, but any other URI is converted by
            // IntentFactory.toExternalUri and opened outside the app; a missing handler only shows
            // a toast and the URL is still consumed.
            if (externalIntentMode)
            {
                String newUrl = null;
                Uri externalUri = null;

                try
                {
                    if (UriUtils.isWebUri(uri))
                    {
                        // Allow local URLs to be loaded locally
                        lastUrl = originalUrl;
                        return false;
                    }

                    externalUri = IntentFactory.toExternalUri(uri);
                    newUrl = externalUri.toString();

                    try
                    {
                        IntentLauncher.openUrl(view.getContext(), newUrl);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = newUrl;
                    return true;

                }
                catch (Exception e)
                {
                    String message;
                    if (UriUtils.isWebUri(uri))
                    {
                        message = getString(
                            R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.getDisplayUrl(uri)));
                    }
                    else if (externalUri != null)
                    {
                        message = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri));
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        lastUrl = newUrl;
                        return true;
                    }
                    else
                    {
                        message =
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri));
                    }

                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    lastUrl = originalUrl;
                    return true;
                }
            }

            // This exact asset directory URL is left to the WebView without being stored in
            // lastUrl.
            if ("file:///android_asset/webkit/".equals(originalUrl))
            {
                // Let the WebView load this file itself
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(originalUrl))
            {
                // Don't load "about:blank"; load the last url instead
                Uri lastUri = Uri.parse(lastUrl);
                boolean lastSpecial = false;

                if (lastUri != null)
                {
                    String lastScheme = lastUri.getScheme();
                    lastSpecial =
                        ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) ||
                        "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
                        "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                        "sms".equals(lastScheme) || "smsto".equals(lastScheme));
                }

                if (lastSpecial)
                {
                    // Try resending the last URI as a special link
                    handleUrlLoad(view, lastUri);
                }
                else
                {
                    // Else as normal
                    view.loadUrl(lastUrl);
                }

                return true;
            }
            else
            {
                // Any other URL becomes lastUrl and is left to the WebView by the return false
                // below.
                lastUrl = originalUrl;
            }

            // If the URL isn't one we need to handle, then fall back to automatic handling
            return false;
        }

        /**
         * Stores the link in lastUrl before starting the intent; on any failure a toast appears
         * unless errorMessageId is 0, and false is returned.
         */
        private boolean startIntentWithAction(String action, Uri link, int errorMessageId)
        {
            lastUrl = link.toString();

            try
            {
                Intent intent = new Intent(action, link);
                startActivity(intent);

                return true;
            }
            catch (Exception ex)
            {
                if (errorMessageId != 0)
                {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        public void onLoadResource(WebView view, String url)
        {
            // Don't process
        }

        /**
         * Clears the loading flag, collapses the spinner and flushes cookies to storage for every
         * finished page.
         */
        public void onPageFinished(WebView view, String url)
        {
            loading = false;

            if (refreshItem != null)
            {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();

            // clearHistory drops the whole back history once the blank page from showOfflineDialog
            // finishes, so Back cannot land on that blank page.
            if (url.equals("about:blank"))
            {
                view.clearHistory();
            }
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is not recorded so refresh and retry keep pointing at the last real
            // page.
            if (!url.equals("about:blank"))
            {
               currentUrl = url;
            }

            loading = true;

            showLoadingIndicator();
        }

        /**
         * Older form of the error callback; it and the newer overload below both hand the failing
         * URL to showOfflineDialog, which filters it against currentUrl.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            showOfflineDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            int errorCode = error.getErrorCode();
            // This newer overload also fires for subresources, which is why showOfflineDialog
            // compares the URL with currentUrl before acting.
            showOfflineDialog(view, request.getUrl().toString());
        }

        /**
         * Returning true tells the system the crash was handled so the app process is not killed;
         * with webView set to null the lifecycle, key and menu code skip the WebView afterwards.
         */
        @TargetApi(Build.VERSION_CODES.O)
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            // The WebView rendering process has crashed. Destroy the WebView and clear the reference.
            if (webView != null)
            {
                webView.destroy();
                webView = null;
            }

            // Return true to indicate we handled the error
            return true;
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            // Every request is passed through unchanged.
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            Uri uri = request.getUrl();
            return handleUrlLoad(view, uri);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is consumed without loading and stored as lastUrl.
            if ((url == null) || (url.equals("")))
            {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrlLoad(view, uri);
        }
    }

    /**
     * Grows database quotas on request and answers page location prompts with runtime permission
     * checks.
     */
    final class ChromeWebClient extends WebChromeClient
    {
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater)
        {
            // Override the default quota to allow double the current requested size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * When geolocation is off every prompt is denied at once. When both permissions are
         * already granted the page is allowed at once; otherwise the callback is parked and either
         * a rationale dialog is shown or the permissions are requested directly, with
         * onRequestPermissionsResult giving the final answer.
         */
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
               // Android 6 requires us to request access to location permissions at runtime, but if it is already
               // granted it will return the correct result here + avoid the system popup
                if (android.support.v4.content.ContextCompat.checkSelfPermission(
                    Website690990.this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(
                    Website690990.this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                        Website690990.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(
                        Website690990.this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                       // Give the user a choice whether to allow location access to the web page.
                        String message = getString(R.string.location_permission_request);
                        // OK only starts the permission request and leaves the parked callback for
                        // onRequestPermissionsResult; Cancel denies the page at once.
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website690990.this, locationPermissions, 1);
                                        return;

                                    default:
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog with Back or an outside tap also denies the page,
                        // so the callback is not left waiting.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website690990.this);
                        builder.setMessage(message);
                        builder.setPositiveButton(android.R.string.ok, clickListener);
                        builder.setNegativeButton(android.R.string.cancel, clickListener);
                        builder.setOnCancelListener(cancelListener);
                        builder.create().show();
                    }
                    else
                    {
                        // No rationale is needed, so request the permissions directly.
                        ActivityCompat.requestPermissions(Website690990.this, locationPermissions, 1);
                    }
                }
            }
            else
            {
                callback.invoke(origin, false, false);
            }
        }
    }
}
