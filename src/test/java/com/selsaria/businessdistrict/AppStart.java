/*
 * Boots the app in Robolectric the way the launcher does: it resolves the package's launch intent
 * and builds that activity. It then prints the screen's class, the URL its WebView last loaded,
 * whether a dialog is showing and whether the page got the UserApp bridge; it asserts nothing.
 */
package com.selsaria.businessdistrict;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The README's start command: launches the app as its launcher does and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        // The cast assumes the launch activity is MainActivity; any other launcher activity fails
        // here with a ClassCastException.
        WebView webView = ((MainActivity) activity).bdAgentWeb.getAgentWeb().getWebCreator().getWebView();
        System.out.println("screen: " + screen.getSimpleName());
        System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("protocol dialog up: " + (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        System.out.println("page has UserApp: " + (shadowOf(webView).getJavascriptInterface("UserApp") != null));
    }
}
