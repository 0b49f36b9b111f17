/*
 * Drives MainActivity under Robolectric through start-up and its life cycle: MyApp's launch intent
 * and crash handler, the home page and user agent, the one-time reload, Back handling, the
 * first-launch protocol dialog, the open counter and the update check against a local server. Most
 * tests start the activity through TestSupport.startMain, which can seed the protocol-agreed
 * preference and, unless asked not to, points VersionCheck at a closed port so no update dialog
 * appears. assertBackKeyHandling is static and takes the activity and its BDAgentWeb as arguments,
 * so it can check any screen built on BDAgentWeb.
 */
package com.selsaria.businessdistrict;

import static com.selsaria.businessdistrict.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.selsaria.businessdistrict.updateApp.VersionCheck;
import com.selsaria.businessdistrict.webUtils.BDAgentWeb;
import com.selsaria.businessdistrict.webUtils.BDWebUtils;
import com.selsaria.businessdistrict.webUtils.JSApi;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page MainActivity must load on start.
     */
    static final String HOME = "https://web.mall.example:11040/Web/BusinessDistrict/Main.html";

    @Test
    public void appStartsMainActivityAndKeepsTheDefaultCrashHandler() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApp);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Throwable[] handed = new Throwable[1];
        // MyApp's stored previous handler is replaced with a recorder; the handler MyApp installed
        // must pass the very same crash on to it, as assertSame proves.
        ReflectionHelpers.setField(app, "mDefaultExceptionHandler", (Thread.UncaughtExceptionHandler) (t, e) -> handed[0] = e);
        Throwable crash = new IllegalStateException("crash");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, handed[0]);
    }

    @Test
    public void mainScreenLoadsHomeAsMobileBrowserAndReachesTheWebView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = webView(activity.bdAgentWeb);
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        // The user agent has to contain "Mobile" so the site serves its mobile layout.
        assertTrue(webView.getSettings().getUserAgentString().contains("Mobile"));
        assertTrue(shadowOf(webView).getJavascriptInterface("UserApp") instanceof JSApi);

        // "browser" reloads once after the first page finish, not after later ones
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://shop.example/first");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://shop.example/second");
        assertEquals("https://shop.example/first", shadowOf(webView).getLastLoadedUrl());

        // Back on the main screen moves the task to the background instead of finishing the
        // activity.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // Pause, resume and destroy of the activity must each reach the WebView.
        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void backKeyGoesBackOrCallsThePagesBackFunction() throws Exception {
        MainActivity activity = startMain(true);
        assertBackKeyHandling(activity, activity.bdAgentWeb);
    }

    /** Back goes back in the page history; once the page registers a back function, Back calls it and other keys go on. */
    static void assertBackKeyHandling(Activity activity, BDAgentWeb bdAgentWeb) throws Exception {
        WebView webView = webView(bdAgentWeb);
        // With history to go back to, Back is consumed and calls goBack once.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        JSApi userApp = (JSApi) shadowOf(webView).getJavascriptInterface("UserApp");
        // the page can call only the methods marked @JavascriptInterface
        assertTrue(JSApi.class.getMethod("backListener", String.class).isAnnotationPresent(JavascriptInterface.class));
        // Once "onBack" is registered, Back evaluates onBack() instead of going back, so the
        // goBack count stays 1, while any other key returns false and evaluates nothing.
        userApp.backListener("onBack");
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("onBack()", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void firstLaunchShowsTheProtocolUntilThePageAgrees() {
        // Without agreement the protocol page opens in a dialog that cannot be cancelled, and no
        // open is counted yet.
        MainActivity activity = startMain(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        WebView page = (WebView) ((ViewGroup) dialog.findViewById(R.id.WebView)).getChildAt(0);
        assertEquals("https://web.shop-portal.example:11040/Web/BusinessDistrict/ProtocolShow.html", shadowOf(page).getLastLoadedUrl());
        assertNull(BDWebUtils.getValue(activity, BDWebUtils.OPEN_COUNT));

        ((JSApi) shadowOf(page).getJavascriptInterface("UserApp")).agreeProtocol();
        // Idling the main looper runs the dismissal that agreeProtocol posts; the first open is
        // then counted as "1".
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("1", BDWebUtils.getValue(activity, BDWebUtils.OPEN_COUNT));

        ShadowDialog.reset();
        // The agreement stored by the first launch still holds, so a second launch shows no dialog
        // even with protocolAgreed false.
        startMain(false);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void laterLaunchesCountOpens() {
        // Every launch after agreement adds one, so two launches read "2".
        startMain(true);
        MainActivity activity = startMain(true);
        assertEquals("2", BDWebUtils.getValue(activity, BDWebUtils.OPEN_COUNT));
    }

    @Test
    public void laterLaunchOffersANewerVersion() throws Exception {
        HttpServer server = server(("{\"versionCode\":5,\"versionName\":\"1.1.39\",\"content\":\"新功能\","
                + "\"url\":\"https://web.mall.example/app.apk\"}").getBytes("UTF-8"));
        VersionCheck.VERSION_URL = address(server, "/version");
        // Passing false keeps VERSION_URL on the local server, whose code 5 is higher than the
        // installed one.
        MainActivity activity = startMain(true, false);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        server.stop(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("1.1.39", ((TextView) dialog.findViewById(R.id.upVersion)).getText().toString());
        assertEquals("新功能", ((TextView) dialog.findViewById(R.id.upapp_content)).getText().toString());
        // Download starts a VIEW intent for the package link and closes the dialog.
        dialog.findViewById(R.id.upapp_download).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://web.mall.example/app.apk", view.getDataString());
        assertFalse(dialog.isShowing());
        // getVersion still reports the installed name, not the offered one.
        assertEquals("1.1.38", ((JSApi) shadowOf(webView(activity.bdAgentWeb)).getJavascriptInterface("UserApp")).getVersion());
    }

    @Test
    public void sameVersionOffersNothing() throws Exception {
        HttpServer server = server("{\"versionCode\":4,\"versionName\":\"1.1.38\",\"content\":\"\",\"url\":\"\"}".getBytes("UTF-8"));
        VersionCheck.VERSION_URL = address(server, "/version");
        startMain(true, false);
        // The server counts a request only after answering. The extra sleep and idle give a posted
        // show() the chance to run before asserting that no dialog appeared.
        waitFor(() -> requests.get() == 1);
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        server.stop(0);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
