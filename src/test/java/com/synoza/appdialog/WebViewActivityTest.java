package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.synoza.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private final AppdialogApplication app = (AppdialogApplication) RuntimeEnvironment.getApplication();

    /**
     * setup drives the activity through create, start and resume, so the page has been requested
     * before this returns.
     */
    private WebView open(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get().getWebView();
    }

    @Test
    public void launcherShowsShippedStartPageAndRegistersWithApplication() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, launch).setup();

        assertEquals(Config.DEFAULT_HTML, shadowOf(controller.get().getWebView()).getLastLoadedUrl());
        // The start page must ship as an asset. read() returns -1 on an empty file, so a result
        // above 0 shows the file has content.
        try (InputStream page = app.getAssets().open("app/index.html")) {
            assertTrue(page.read() > 0);
        }
        // Registration happens during setup, and destroy must undo it.
        assertTrue(app.hasWebViewActivity());
        controller.destroy();
        assertFalse(app.hasWebViewActivity());
    }

    @Test
    public void notificationTapShowsLandingPageAndRunsScriptOnceLoaded() {
        Intent tap = new Intent(app, WebViewActivity.class)
                .putExtra(Config.BUNDLE_LANDINGPAGE, "news.html?at=10:30")
                .putExtra(Config.BUNDLE_SCRIPT, "showNews()");
        WebView webView = open(tap);
        ShadowWebView shadow = shadowOf(webView);

        // The landing page is appended as it stands, with its query and colon left unencoded.
        assertEquals("file:///android_asset/app/news.html?at=10:30", shadow.getLastLoadedUrl());
        // Calls the client's page-finished callback as the WebView would. The assertion after it
        // shows that the script reached evaluateJavascript.
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        assertEquals("showNews()", shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void landingPageWithSchemeIsKeptAndEmptyOneGivesStartPage() {
        Intent absolute = new Intent(app, WebViewActivity.class).putExtra(Config.BUNDLE_LANDINGPAGE, "https://example.org/a.html");
        assertEquals("https://example.org/a.html", shadowOf(open(absolute)).getLastLoadedUrl());

        // An empty landing page counts as none and falls back to the start page.
        Intent empty = new Intent(app, WebViewActivity.class).putExtra(Config.BUNDLE_LANDINGPAGE, "");
        assertEquals(Config.DEFAULT_HTML, shadowOf(open(empty)).getLastLoadedUrl());
    }
}
