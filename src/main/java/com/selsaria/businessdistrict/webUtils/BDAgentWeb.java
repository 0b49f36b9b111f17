/*
 * Wraps AgentWeb so a screen can set up its web view in one call. Callers inject a
 * BDWebChromeClient, a BDWebViewClient and optionally an environment, then call create(). create()
 * builds the AgentWeb inside the given LinearLayout, starts loading the URL, exposes a JSApi
 * bridge to the page and adjusts WebView settings. The built AgentWeb is then shared through
 * getAgentWeb() and through the back-press listener from createOnBackListener(), so both need
 * create() to have run first. onDestroy() drops the activity, both clients, the AgentWeb, the
 * bridge and the listener.
 */
package com.selsaria.businessdistrict.webUtils;

import android.util.Log;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.just.agentweb.action.PermissionInterceptor;
import com.just.agentweb.core.AgentWeb;
import com.selsaria.businessdistrict.Tools.OnBackListener;

/**
 * 对AgentWeb的封装统一使用
 */
public class BDAgentWeb {
    final String TAG = "BDAgentWeb";
    private AgentWeb agentWeb;
    private AppCompatActivity activity;
    private String environment;

    private BDWebChromeClient bdWebChromeClient;
    private BDWebViewClient bdWebViewClient;

    /**
     * Bridge object exposed to page scripts; it is set by create() and is null before that call
     * and after onDestroy().
     */
    public JSApi jsApi;

    /**
     * Back-press handler; it is set only by createOnBackListener().
     */
    OnBackListener onBackListener;

    // 不拦截任何权限请求
    protected PermissionInterceptor mPermissionInterceptor = new PermissionInterceptor() {
        @Override
        public boolean intercept(String url, String[] permissions, String action) {
            return false;
        }
    };

    public BDAgentWeb(AppCompatActivity activity) {
        this.activity = activity;

    }

    public void setWebChromeClient(BDWebChromeClient bdWebChromeClient) {
        this.bdWebChromeClient = bdWebChromeClient;
    }

    public AgentWeb getAgentWeb() {
        return agentWeb;
    }

    public void setWebViewClient(BDWebViewClient bdWebViewClient) {
        this.bdWebViewClient = bdWebViewClient;
    }

    //设置WebView环境
    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    //获取WebView环境
    public String getEnvironment() {
        return environment;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public OnBackListener getOnBackListener() {
        return onBackListener;
    }

    /**
     * Wraps whatever agentWeb holds at call time, so call this after create(); func is handed to
     * the listener unchanged.
     */
    public void createOnBackListener(String func) {
        onBackListener = new OnBackListener(agentWeb);
        onBackListener.setFunc(func);
    }

    public void onDestroy() {
        bdWebChromeClient = null;
        bdWebViewClient = null;
        activity = null;

        if (agentWeb != null) {
            agentWeb = null;
        }

        jsApi = null;
        onBackListener = null;
    }

    //创建AgentWeb
    public void create(String url, LinearLayout linearLayout) {
        // A null URL stops creation with a toast and leaves agentWeb null.
        if (url == null) {
            Toast.makeText(activity, "打开页面不存在", Toast.LENGTH_SHORT).show();
            return;
        }

        if (linearLayout == null || activity == null) {
            Log.e(TAG, "Activity或LinearLayout为null");
        }

        // Both clients must be injected beforehand because the builder reads their inner client
        // fields; for BDWebChromeClient that field is filled by createWebChromeClient(), not by
        // the setter here.
        if (bdWebViewClient == null || bdWebChromeClient == null) {
            Toast.makeText(activity, "Chrome或View初始化失败", Toast.LENGTH_SHORT).show();
            return;
        }

        // go(url) starts loading at once, so the bridge and settings below are applied after the
        // first load has already begun.
        agentWeb = AgentWeb.with(activity)
                .setAgentWebParent(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .closeIndicator()
                .setWebChromeClient(bdWebChromeClient.webChromeClient)
                .setWebViewClient(bdWebViewClient.webViewClient)
                .createAgentWeb()
                .ready()
                .go(url);

        jsApi = new JSApi(this);
        // Page scripts reach jsApi under the name UserApp.
        agentWeb.getJsInterfaceHolder().addJavaObject("UserApp", jsApi);

        WebSettings webSettings = agentWeb.getWebCreator().getWebView().getSettings();
        webSettings.setGeolocationEnabled(true);

        // Lets audio and video start without a tap from the user.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Only the exact environment value "browser" swaps in a fixed mobile-browser user-agent;
        // any other value, or null, keeps the WebView default.
        if (environment != null && environment.equals("browser"))
            webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 10; SM-G960F Build/QP1A.190711.020) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.127 Mobile Safari/537.36");

    }
}
