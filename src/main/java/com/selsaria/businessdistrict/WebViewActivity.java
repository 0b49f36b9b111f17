/*
 * Hosts one web page whose address arrives in the launching intent's "url" extra, and finishes
 * with a toast when that extra is missing or empty. onCreate records the activity in
 * BDWebViewHistory, builds and cross-links a BDWebViewClient, a BDWebChromeClient and a
 * BDAgentWeb, and picks a full-screen or default status bar from the url's screen parameter before
 * loading the page. Back goes first to a registered page back-listener, then to the web view's
 * history, and closes the activity only after that. The lifecycle callbacks forward resume, pause
 * and destroy to the AgentWeb instance.
 */
package com.selsaria.businessdistrict;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selsaria.businessdistrict.webUtils.BDAgentWeb;
import com.selsaria.businessdistrict.webUtils.BDWebChromeClient;
import com.selsaria.businessdistrict.webUtils.BDWebUtils;
import com.selsaria.businessdistrict.webUtils.BDWebViewClient;
import com.selsaria.businessdistrict.webUtils.BDWebViewHistory;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Built in onCreate only when a url is present.
     */
    BDAgentWeb bdAgentWeb;
    BDWebViewClient bdWebViewClient;
    BDWebChromeClient bdWebChromeClient;

    LinearLayout linearLayout;
    TextView titleView;

    /**
     * Stays false until the first onResume that finds a web view, so that resume skips the
     * render-layer swap.
     */
    boolean firstLoading = false;   // 第一次加载标志位

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An exception during setup is only printed, leaving the activity open with whatever was
        // built so far.
        try {

            /**
             * 初始化
             * */
            setContentView(R.layout.activity_web_view);

            // 隐藏默认标题栏
            if (getSupportActionBar() != null) getSupportActionBar().hide();

            // 获取标题栏
            titleView = findViewById(R.id.title);

            // 获取标题栏的布局
            linearLayout = findViewById(R.id.top_layout);

            String url = getIntent().getStringExtra("url");


            /**
             * 调用web工具
             * */
            if (url != null && url.length() > 0) {

                // 将当前页面放入任务栈中
                BDWebViewHistory.push(this);

                // 设置Client
                bdWebViewClient = new BDWebViewClient(this);

                bdWebViewClient.createWebViewClient();

                // 设置控件
                bdWebChromeClient = new BDWebChromeClient(this);
                bdWebChromeClient.setTitleView(titleView);

                // Chrome回调
                bdWebChromeClient.createWebChromeClient();

                /**
                 * 布局
                 * */
                // 控制首部标题栏
                String screen = BDWebUtils.getParameterValue(url, "screen");
                // Only the exact value "full" hides the top bar and lays content under a
                // transparent status bar; "FULL", any other value or no value keeps the white bar.
                if (screen != null && screen.equals("full")) {
                    fullThemes();
                    linearLayout.setVisibility(View.GONE);
                } else {
                    defaultThemes();
                }

                /**
                 * 创建View树
                 * */
                // 设置js交互
                bdAgentWeb =  new BDAgentWeb(this);
                bdAgentWeb.setWebViewClient(bdWebViewClient);                     // 设置Client
                bdAgentWeb.setWebChromeClient(bdWebChromeClient);

                // 设置环境
                String env = BDWebUtils.getParameterValue(url, "TDM_ENV");
                // The environment parameter may be null when the url does not carry it.
                bdAgentWeb.setEnvironment(env);

                // Only the view client also receives this activity.
                bdWebViewClient.setBdAgentWeb(bdAgentWeb);
                bdWebViewClient.setWebViewActivity(this);
                bdWebChromeClient.setBdAgentWeb(bdAgentWeb);

                // 加载到主页面
                LinearLayout container = findViewById(R.id.WebViewLayout);
                // Loading runs last, once the clients, the environment and the back links are set.
                bdAgentWeb.create(url, container);

            }
            // 如果不存在的话就回退
            else {
                Toast.makeText(WebViewActivity.this, "打开页面不存在~", Toast.LENGTH_SHORT).show();
                // Ends the activity before any page machinery is built.
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 权限申请结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code go only to the superclass.
        if (requestCode == 5) {
            // An empty grantResults array (a cancelled request) counts as not granted.
            boolean allPermissionsGranted = grantResults.length > 0;

            // Stops at the first denial; a result array of [GRANTED, DENIED] ends as false.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }

            if (allPermissionsGranted) {
                Toast.makeText(this, "授权完成重新加载", Toast.LENGTH_SHORT).show();
            } else {
                Log.e("WebViewActivity", "Permissions not granted by the user.");
                Toast.makeText(this, "需要授予权限才能使用摄像头和录音功能", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 设置主题风格
     * */
    // 全屏风格
    public void fullThemes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window win = getWindow();
            // setStatusBarColor takes effect only while system bar backgrounds are drawn and
            // translucent status is cleared, hence the two flag calls first.
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            win.setStatusBarColor(Color.TRANSPARENT); // SDK21

            // LAYOUT_FULLSCREEN lets content extend under the status bar, LAYOUT_STABLE keeps the
            // insets fixed, and LIGHT_STATUS_BAR (honoured from API 23) draws dark icons on the
            // clear bar.
            win.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
    // 默认风格
    public void defaultThemes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window win = getWindow();
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            win.setStatusBarColor(Color.WHITE); // SDK21

            // Dark status icons need API 23; below it the white bar keeps its default icons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                win.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }

        }
    }

    // 获得标题栏布局
    public LinearLayout getTitleLayout() {
        return linearLayout;
    }

    // 后退
    public void back(View view) {
        // Steps back through the page history while there is any; on the first page it closes the
        // activity instead.
        if (bdAgentWeb.getAgentWeb() != null && bdAgentWeb.getAgentWeb().getWebCreator().getWebView().canGoBack()) {
            bdAgentWeb.getAgentWeb().getWebCreator().getWebView().goBack();
        } else {
            this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Same history check as back, but at the first page it leaves the system default to handle
        // the press.
        if (bdAgentWeb.getAgentWeb() != null && bdAgentWeb.getAgentWeb().getWebCreator().getWebView().canGoBack()) {
            bdAgentWeb.getAgentWeb().getWebCreator().getWebView().goBack();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A registered page back-listener takes the Back key and stops the AgentWeb key handling
        // below; other keys go on as without one.
        if (keyCode == KeyEvent.KEYCODE_BACK && bdAgentWeb.getOnBackListener() != null) {
            bdAgentWeb.getOnBackListener().trigger();
            return true;
        }

        if (bdAgentWeb.getAgentWeb() != null) {
            // True means AgentWeb consumed the key; otherwise the superclass handles it.
            if (bdAgentWeb.getAgentWeb().handleKeyEvent(keyCode, event)) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // The web view resumes before super.onResume, and the flag is set after the check, so the
        // swap below runs on every resume except the first.
        if (bdAgentWeb.getAgentWeb() != null) {
            bdAgentWeb.getAgentWeb().getWebLifeCycle().onResume();

            // 再次显示时先切换到软件渲染，延时后恢复硬件渲染
            if (firstLoading && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                WebView webView = bdAgentWeb.getAgentWeb().getWebCreator().getWebView();
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                // The lambda captures webView and runs on the UI thread 100 ms later, even if the
                // activity has paused by then.
                webView.postDelayed(() -> webView.setLayerType(View.LAYER_TYPE_HARDWARE, null), 100);
            }

            // 标记已加载过页面
            firstLoading = true;
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Pauses the web view on each onPause, matching the resume forwarding above.
        if (bdAgentWeb.getAgentWeb() != null) {
            bdAgentWeb.getAgentWeb().getWebLifeCycle().onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Skipped when no url was given and bdAgentWeb was never built; the history call and both
        // destroys run only when a page exists.
        if (bdAgentWeb != null && bdAgentWeb.getAgentWeb() != null) {
            BDWebViewHistory.onDestroy(this);
            bdAgentWeb.getAgentWeb().destroy();
            bdAgentWeb.onDestroy();
        }
        super.onDestroy();
    }
}
