/*
 * Hosts a web page in the activity through BDAgentWeb and its own view and chrome clients, then
 * forwards key and lifecycle events to it. onCreate builds the two clients and the agent, links
 * them both ways, and loads HOME_URL into the WebViewLayout container. It then runs the version
 * check and BDWebUtils.openCount only when ProtocolShow.init reports that no protocol dialog is
 * shown. A static reference to the newest instance is kept for getInstance, and Back sends the
 * task to the background instead of closing the page.
 */
package com.selsaria.businessdistrict;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.selsaria.businessdistrict.Tools.ProtocolShow;
import com.selsaria.businessdistrict.updateApp.VersionCheck;
import com.selsaria.businessdistrict.webUtils.BDAgentWeb;
import com.selsaria.businessdistrict.webUtils.BDWebChromeClient;
import com.selsaria.businessdistrict.webUtils.BDWebUtils;
import com.selsaria.businessdistrict.webUtils.BDWebViewClient;

public class MainActivity extends AppCompatActivity {
    public BDAgentWeb bdAgentWeb;
    //定义成员变量，做局部变量使用
    final String HOME_URL = "https://web.mall.example:11040/Web/BusinessDistrict/Main.html";

    BDWebViewClient bdWebViewClient;
    BDWebChromeClient bdWebChromeClient;
    private static MainActivity mainActivity = null;
    boolean firstLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the light theme is already the default when the activity
        // is created.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // 设置沉浸式状态栏
        initThemes();
        //创建MainActivity的static引用对象
        mainActivity = this;

        // Each client gets the agent only after the agent holds both clients, so the two sides
        // refer to each other.
        bdWebViewClient = new BDWebViewClient(this);
        bdWebViewClient.createWebViewClient();
        bdWebChromeClient = new BDWebChromeClient(this);
        bdWebChromeClient.createWebChromeClient();
        bdAgentWeb = new BDAgentWeb(this);
        bdAgentWeb.setWebViewClient(bdWebViewClient);
        bdAgentWeb.setWebChromeClient(bdWebChromeClient);
        bdAgentWeb.setEnvironment("browser");
        bdWebViewClient.setBdAgentWeb(bdAgentWeb);
        bdWebChromeClient.setBdAgentWeb(bdAgentWeb);

        //获取 AgentWeb 的载入容器父布局
        LinearLayout container = findViewById(R.id.WebViewLayout);
        // This runs after the clients and environment are set, so they are already in place when
        // the page is created.
        bdAgentWeb.create(HOME_URL, container);


        // True means the protocol dialog is shown, and the update check and open count are then
        // skipped in this call.
        if (!ProtocolShow.init(this)) {// 如果无协议授权弹窗 则进行后续操作
            VersionCheck versionCheck = new VersionCheck(this);
            versionCheck.setAgentWeb(bdAgentWeb.getAgentWeb());
            versionCheck.build();
            BDWebUtils.openCount(this);
        }
    }
    /**
     * 使用Uri打开微信浏览器，失败时改用系统浏览器
     *
     * @param url
     */
    private void openWeChatBrowser(String url) {
        try {
            final String action = "weixin://dl/business/?t=";
            // Uri.encode escapes the whole target URL, so characters such as ? and & stay inside
            // the single value of t.
            Uri uri = Uri.parse(action + Uri.encode(url));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            openSystemBrowser(url);
        }
    }
    /**
     * 打开系统浏览器
     * @param url
     */
    private void openSystemBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void initThemes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 去掉半透蒙层
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.TRANSPARENT);
            // 布局延伸到状态栏下，状态栏使用深色图标
            View decorView = window.getDecorView();
            // LAYOUT_FULLSCREEN with LAYOUT_STABLE lets content draw under the transparent status
            // bar, and LIGHT_STATUS_BAR asks for dark icons, which the platform honours from API
            // 23.
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(option);

        }
    }

    /**
     * Null until the first onCreate, then the most recently created instance; the reference stays
     * set after onDestroy.
     */
    public static MainActivity getInstance() {
        return mainActivity;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A registered back listener takes the Back key; other keys go on as without one.
        if (keyCode == KeyEvent.KEYCODE_BACK && bdAgentWeb.getOnBackListener() != null) {
            this.bdAgentWeb.getOnBackListener().trigger();
            return true;
        }
        // Without a back listener, the key goes to AgentWeb first, and super.onKeyDown runs only
        // when no AgentWeb exists or it returns false.
        return this.bdAgentWeb.getAgentWeb() != null && this.bdAgentWeb.getAgentWeb().handleKeyEvent(keyCode, event)
                || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bdAgentWeb.getAgentWeb() != null)
        {
            this.bdAgentWeb.getAgentWeb().getWebLifeCycle().onResume();

            // firstLoading is still false on the first resume after onCreate, so only later
            // resumes swap the WebView to a software layer and back to hardware 100 ms later.
            if (firstLoading && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                WebView webView = bdAgentWeb.getAgentWeb().getWebCreator().getWebView();
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                webView.postDelayed(() -> webView.setLayerType(View.LAYER_TYPE_HARDWARE, null),100);
            }

            firstLoading = true;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bdAgentWeb.getAgentWeb() != null)
            this.bdAgentWeb.getAgentWeb().getWebLifeCycle().onPause();
    }

    @Override
    protected void onDestroy() {
        // bdAgentWeb.onDestroy runs only when an AgentWeb exists, after its web lifecycle has been
        // told to destroy.
        if (bdAgentWeb.getAgentWeb() != null) {
            this.bdAgentWeb.getAgentWeb().getWebLifeCycle().onDestroy();
            bdAgentWeb.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true); // 将应用任务移到后台，返回桌面
    }

}
