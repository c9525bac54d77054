/*
 * Creates a WebView with JavaScript enabled and registers itself with AppdialogApplication so push
 * handling can drive the page. It loads the landing page passed in the intent. A script from the
 * same intent is stored and run by the WebViewClient when the next page load finishes, then
 * cleared so later loads do not run it again.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.synoza.util.Config;

/**
 * The app's screen: a WebView showing the start page, or the landingPage that a tapped
 * notification hands over, and running that notification's script once the page has loaded.
 */
public class WebViewActivity extends Activity {

    private WebView webView;
    /**
     * Pending script for the next onPageFinished; null once it has run or when the intent carried
     * none.
     */
    private String script;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (script != null && !script.isEmpty()) {
                    view.evaluateJavascript(script, null);
                }
                // Cleared even when empty, so only the first finished load after onCreate runs the
                // script and later navigations run nothing.
                script = null;
            }
        });
        setContentView(webView);
        ((AppdialogApplication) getApplication()).setWebViewActivity(this);

        // Stored before loadPage starts the load, so the callback finds the script when that load
        // finishes.
        script = getIntent().getStringExtra(Config.BUNDLE_SCRIPT);
        loadPage(getIntent().getStringExtra(Config.BUNDLE_LANDINGPAGE));
    }

    @Override
    protected void onDestroy() {
        ((AppdialogApplication) getApplication()).removeWebViewActivity(this);
        super.onDestroy();
    }

    WebView getWebView() {
        return webView;
    }

    /**
     * An empty page gives Config.DEFAULT_HTML; a page without a scheme is taken relative to its
     * folder.
     */
    void loadPage(String page) {
        if (page == null || page.isEmpty()) {
            page = Config.DEFAULT_HTML;
        } else if (!page.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            page = Config.DEFAULT_HTML.substring(0, Config.DEFAULT_HTML.lastIndexOf('/') + 1) + page;
        }
        webView.loadUrl(page);
    }
}
