/*
 * Holds the state that push handling reaches through getApplication(): the one live
 * WebViewActivity and the last FCM token. The activity registers itself in onCreate and removes
 * itself in onDestroy. evaluateJavascript, loadPage and showAlert do nothing while no activity is
 * registered, so a push handler can call them without checking first. hasWebViewActivity lets a
 * caller choose another path, such as a notification.
 */
package com.synoza.appdialog;

import android.app.AlertDialog;
import android.app.Application;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.work.Configuration;
import androidx.work.WorkManager;

/**
 * The app's global state: the WebViewActivity while it lives, which push messages act on, and the
 * FCM token.
 */
public class AppdialogApplication extends Application {

    /**
     * Null whenever no screen exists; every method that needs the page or a window checks it
     * first.
     */
    private WebViewActivity webViewActivity;
    private String tokenFCM;

    @Override
    public void onCreate() {
        super.onCreate();
        // NotificationHandler reaches WorkManager through the no-arg getInstance(), which needs it
        // initialized. Where androidx.startup already did that, initializing again would throw.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(this, new Configuration.Builder().build());
        }
    }

    /**
     * A second activity simply replaces the first here, which is why removeWebViewActivity
     * compares identity before clearing.
     */
    void setWebViewActivity(WebViewActivity activity) {
        webViewActivity = activity;
    }

    /**
     * Forgets the activity, unless a newer one has registered since.
     */
    void removeWebViewActivity(WebViewActivity activity) {
        if (webViewActivity == activity) {
            webViewActivity = null;
        }
    }

    public boolean hasWebViewActivity() {
        return webViewActivity != null;
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        if (webViewActivity != null) {
            webViewActivity.getWebView().evaluateJavascript(script, callback);
        }
    }

    public void loadPage(String page) {
        if (webViewActivity != null) {
            webViewActivity.loadPage(page);
        }
    }

    /**
     * Needs only the application context, so it works even while no activity is registered.
     */
    public void showToast(String text, int duration) {
        Toast.makeText(this, text, duration).show();
    }

    /**
     * The builder takes the activity as its context because a dialog needs an activity window;
     * with no activity, nothing is shown.
     */
    public void showAlert(String message, String title) {
        if (webViewActivity != null) {
            new AlertDialog.Builder(webViewActivity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    public void setTokenFCM(String token) {
        tokenFCM = token;
    }

    public String getTokenFCM() {
        return tokenFCM;
    }
}
