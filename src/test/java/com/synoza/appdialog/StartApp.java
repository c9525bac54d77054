/*
 * Asserts nothing, so a run fails only when startup throws. It shows what the app loads when
 * started through its real manifest entry.
 */
package com.synoza.appdialog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.synoza.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host here, Robolectric: the Application named by the manifest, then the
 * launcher activity as Android launches it, and prints the page it shows. -DlandingPage=PAGE hands
 * it a landing page as a tapped notification does. Not a test: Surefire runs it only when named
 * (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when no activity is declared as launcher, and then
        // the calls below fail.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (System.getProperty("landingPage") != null) {
            launch.putExtra(Config.BUNDLE_LANDINGPAGE, System.getProperty("landingPage"));
        }
        // The class is loaded by the name the manifest gives. asSubclass throws ClassCastException
        // if it is not a WebViewActivity, so the run stops there.
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        WebViewActivity activity = (WebViewActivity) Robolectric.buildActivity(launcher.asSubclass(WebViewActivity.class), launch).setup().get();
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Activity: " + activity.getClass().getName());
        System.out.println("Page: " + shadowOf(activity.getWebView()).getLastLoadedUrl());
    }
}
