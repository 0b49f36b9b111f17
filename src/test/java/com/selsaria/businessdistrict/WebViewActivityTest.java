/*
 * Tests WebViewActivity end to end: opening from MainActivity's "UserApp" JavaScript interface,
 * the title bar and full-screen rule, back handling, closing when no url is given, closing every
 * page screen, permission toasts, link routing by TDM_ENV and by scheme, and caching page load
 * times. The helper open builds the activity with a "url" extra. The helper route sends a
 * main-frame GET with a user gesture to the WebViewClient's shouldOverrideUrlLoading and returns
 * whether the client took the link. WebChromeClientTest reuses open.
 */
package com.selsaria.businessdistrict;

import static com.selsaria.businessdistrict.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.selsaria.businessdistrict.webUtils.JSApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    static WebViewActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url);
        // setup() drives the activity through create, start and resume, so its web component and
        // clients exist on return.
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    static boolean route(WebViewActivity activity, String url) {
        WebView webView = webView(activity.bdAgentWeb);
        // By the WebViewClient contract, true means the activity handled the link itself and false
        // lets the WebView load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    @Test
    public void pageOpenedByUserAppShowsTitleAndGoesBackThenCloses() {
        MainActivity main = startMain(true);
        ((JSApi) shadowOf(webView(main.bdAgentWeb)).getJavascriptInterface("UserApp")).openUrl("https://shop.example/a?TDM_ENV=chrome");
        Intent intent = shadowOf(main).getNextStartedActivity();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = webView(activity.bdAgentWeb);
        assertEquals("https://shop.example/a?TDM_ENV=chrome", shadowOf(webView).getLastLoadedUrl());
        // The TDM_ENV query value becomes the environment; without it, as in the full-screen test,
        // the environment is null.
        assertEquals("chrome", activity.bdAgentWeb.getEnvironment());
        // The top bar shows here because the url has no screen=full.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_layout).getVisibility());

        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "店铺");
        assertEquals("店铺", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        shadowOf(webView).setCanGoBack(true);
        // back(null) calls goBack while the history allows it; once setCanGoBack(false) is set,
        // the same call finishes the activity.
        activity.back(null);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.back(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullScreenHidesTheTitleBarAndKeysFollowTheRules() throws Exception {
        WebViewActivity activity = open("https://shop.example/a?screen=full");
        assertEquals(View.GONE, activity.findViewById(R.id.top_layout).getVisibility());
        assertNull(activity.bdAgentWeb.getEnvironment());
        // Reuses MainActivityTest's back-key checks on this activity's web component.
        MainActivityTest.assertBackKeyHandling(activity, activity.bdAgentWeb);
    }

    @Test
    public void noUrlToastsAndCloses() {
        // With no intent and only create(), the missing url must already cause the toast and
        // finish inside onCreate.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).create().get();
        assertEquals("打开页面不存在~", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void allViewFinishClosesEveryPageScreen() {
        WebViewActivity first = open("https://shop.example/1");
        WebViewActivity second = open("https://shop.example/2");
        ((JSApi) shadowOf(webView(second.bdAgentWeb)).getJavascriptInterface("UserApp")).allViewFinish();
        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
    }

    @Test
    public void permissionResultToastsGrantedOnlyWhenEveryAnswerIsYes() {
        WebViewActivity activity = open("https://shop.example/a");
        String[] permissions = {android.Manifest.permission.CAMERA};
        // An empty grant array counts as a refusal: the "granted" toast needs a non-empty array
        // with every entry granted.
        activity.onRequestPermissionsResult(5, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("授权完成重新加载", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(5, permissions, new int[0]);
        assertEquals("需要授予权限才能使用摄像头和录音功能", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(5, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("需要授予权限才能使用摄像头和录音功能", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksAreRoutedByEnvironmentAndScheme() {
        WebViewActivity chrome = open("https://shop.example/a?TDM_ENV=chrome");
        // In the "chrome" environment an outside link leaves the app through a started activity
        // that carries the url.
        assertTrue(route(chrome, "https://other.example/b"));
        assertEquals("https://other.example/b", shadowOf(chrome).getNextStartedActivity().getDataString());

        WebViewActivity inApp = open("https://shop.example/a");
        // In-app pages keep http links inside the WebView (false), while tel: is handed to another
        // activity.
        assertFalse(route(inApp, "https://other.example/b"));
        assertTrue(route(inApp, "tel:10086"));
        assertEquals("tel:10086", shadowOf(inApp).getNextStartedActivity().getDataString());

        // With checkActivities(true), Robolectric resolves intents only against installed apps. So
        // market: gives the generic toast and weixin: asks to install WeChat, and the page stays
        // open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(route(inApp, "market://details?id=x"));
        assertEquals("无法打开链接", ShadowToast.getTextOfLatestToast());
        assertTrue(route(inApp, "weixin://dl/business/?t=x"));
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        assertFalse(inApp.isFinishing());
        // Once handlers are no longer checked, weixin: goes to package com.tencent.mm and the page
        // closes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        assertTrue(route(inApp, "weixin://dl/business/?t=x"));
        assertEquals("com.tencent.mm", shadowOf(inApp).getNextStartedActivity().getPackage());
        assertTrue(inApp.isFinishing());

        WebViewActivity redirect = open("https://shop.example/a");
        // This url is taken from the WebView and closes the activity.
        assertTrue(route(redirect, "https://ai.baidu.com/mingjing"));
        assertTrue(redirect.isFinishing());
    }

    @Test
    public void pageLoadTimesAreCached() {
        WebViewActivity activity = open("https://shop.example/a");
        WebView webView = webView(activity.bdAgentWeb);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The url carries a query, but the key checked below has none, so the query is cut before
        // caching; only the key's presence is checked, not the stored time.
        client.onPageStarted(webView, "https://shop.example/p?x=1", null);
        client.onPageFinished(webView, "https://shop.example/p?x=1");
        assertTrue(activity.getSharedPreferences("TDM_FIRST_DOMAIN_URL", 0).contains("https://shop.example/p"));
    }
}
