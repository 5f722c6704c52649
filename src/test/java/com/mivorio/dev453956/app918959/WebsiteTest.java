/*
 * Starts each Website screen through AndroidHost and then calls the screen's own WebViewClient
 * directly, as the WebView would when a page starts, finishes or fails, or when a link is
 * followed. start() replaces the activity and web fields, so every helper must run after it. Link
 * handling is judged by the next activity intent Robolectric recorded, or by the latest toast when
 * none was started. Page loading is judged by the last URL the shadow WebView recorded.
 */
package com.mivorio.dev453956.app918959;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each Website screen started as Android starts it; its start page and one handled link each. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    private Activity activity;
    /**
     * Found by the id webView1, which each Website layout must use; if the id is missing this is
     * null and every shadow call on it throws.
     */
    private WebView web;

    private void start(Class<? extends Activity> screen) {
        activity = AndroidHost.start(screen).get();
        web = (WebView) activity.findViewById(R.id.webView1);
    }

    /** Asserts that the start page is the screen's bundled page, shown under its title, and holds link. */
    private void assertStartPage(String name, String link) throws Exception {
        // The asset folder is named after the screen class, so renaming a screen means renaming
        // its folder too.
        String url = "file:///android_asset/" + name + "/index.html";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The title resource is found by name, <name>_activity_title, at run time; a missing one
        // yields id 0, and getString then throws.
        assertTrue(AndroidHost.visibleTexts(activity).contains(activity.getString(
                activity.getResources().getIdentifier(name + "_activity_title", "string", activity.getPackageName()))));
        InputStream in = activity.getAssets().open(name + "/index.html");
        // The \A delimiter makes Scanner return the whole file as one token; the link must appear
        // in a double-quoted href exactly as given.
        assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("href=\"" + link + "\""));
    }

    /** Follows a link as the WebView does; true when the screen consumed it. */
    private boolean click(String url) {
        // Robolectric loads no pages, so calling the installed client is the only way a link
        // reaches the screen's handling; false would mean the WebView loads the link itself.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private Intent started() {
        // Takes the next recorded startActivity intent and removes it, so each call returns a
        // different intent, or null once the screen has started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void website690982DialsTelLink() throws Exception {
        start(Website690982.class);
        assertStartPage("Website690982", "tel:+15550100");
        assertTrue(click("tel:+15550100"));
        Intent intent = started();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel", intent.getScheme());
        assertEquals("+15550100", intent.getData().getSchemeSpecificPart());
    }

    @Test
    public void website690986WritesSmsto() throws Exception {
        start(Website690986.class);
        assertStartPage("Website690986", "smsto:+15550101");
        assertTrue(click("smsto:+15550101"));
        Intent intent = started();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("smsto:+15550101", intent.getDataString());
    }

    @Test
    public void website690987ToastsWhenNoMailApp() throws Exception {
        start(Website690987.class);
        assertStartPage("Website690987", "mailto:info@example.com");
        // With activity checking on, startActivity throws ActivityNotFoundException for an intent
        // that nothing resolves; the screen must catch it, show the toast and start nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(click("mailto:info@example.com"));
        assertNull(started());
        assertEquals("No email app is configured", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void website690989ShowsGeoLink() throws Exception {
        start(Website690989.class);
        assertStartPage("Website690989", "geo:52.37,4.89");
        assertTrue(click("geo:52.37,4.89"));
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("geo:52.37,4.89", intent.getDataString());
    }

    @Test
    public void website690990OpensMarketLink() throws Exception {
        start(Website690990.class);
        assertStartPage("Website690990", "market://details?id=com.example.app");
        assertTrue(click("market://details?id=com.example.app"));
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.app", intent.getDataString());
    }

    /** Spinner while loading; a failed page gives about:blank and the dialog; Retry, Cancel and Refresh. */
    @Test
    public void failedPageOffersRetry() {
        start(Website690986.class);
        WebViewClient client = shadowOf(web).getWebViewClient();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        String page = "https://www.example.com/news";
        // The refresh item's action view is the loading spinner: it is expanded from onPageStarted
        // until onPageFinished.
        client.onPageStarted(web, page, null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(web, page);
        assertFalse(refresh.isActionViewExpanded());

        // A load error swaps in about:blank and opens the dialog; its positive button reloads the
        // failed address, so the screen must keep that address.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's reload and the dialog dismissal are posted to the main looper, so the looper
        // is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
        Dialog second = ShadowDialog.getLatestDialog();
        ((AlertDialog) second).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        // Cancel leaves about:blank showing, yet Refresh still loads the failed address, not the
        // URL the WebView now holds.
        activity.onOptionsItemSelected(refresh);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
    }

    /** mivorio://<Class>/<page> opens a listed screen on that page; an unknown class gives the toast. */
    @Test
    public void appLinkOpensListedScreenOnly() {
        start(Website690989.class);
        assertTrue(click("mivorio://Website690990/index.html"));
        Intent intent = started();
        assertEquals(Website690990.class.getName(), intent.getComponent().getClassName());
        assertEquals("/index.html", intent.getStringExtra(activity.getPackageName() + ".NAVIGATION_PAGE"));
        // Starting the recorded intent checks that the new screen reads that extra and loads the
        // page from its own asset folder.
        Activity next = AndroidHost.start(intent).get();
        assertEquals("file:///android_asset/Website690990/index.html",
                shadowOf((WebView) next.findViewById(R.id.webView1)).getLastLoadedUrl());

        // A class the screen does not list is still consumed, so the WebView never tries to load
        // the custom scheme; the screen only shows a toast.
        assertTrue(click("mivorio://Nowhere"));
        assertNull(started());
        assertEquals("Could not open mivorio://Nowhere", ShadowToast.getTextOfLatestToast());
    }

    /** Back after the renderer died (the screen drops its WebView) leaves each screen instead of crashing. */
    @Test
    public void backAfterTheRendererDiedLeavesTheScreen() {
        for (Class<? extends Activity> screen : java.util.Arrays.asList(Website690982.class, Website690986.class,
                Website690987.class, Website690989.class, Website690990.class)) {
            start(screen);
            // The crash detail is passed as null, so the handler must not read it; returning true
            // tells the WebView that the app handled the crash.
            assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, null));
            // Back is sent as a down/up pair, as a hardware key delivers it; with its WebView
            // dropped, the screen must finish instead of navigating back inside it.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(screen.getSimpleName(), activity.isFinishing());
        }
    }
}
