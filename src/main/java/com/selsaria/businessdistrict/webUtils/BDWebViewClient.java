/*
 * Decides where each WebView navigation goes: based on the URL scheme and the environment string
 * from BDAgentWeb, a link is opened in another app through an ACTION_VIEW intent, handed to
 * WeChat, or loaded in place. A short list of exact URLs acts as return points, which step back in
 * WebView history or finish the host activity instead of loading. Page start and finish events go
 * to the BDPageLoading built with this client, and in the "browser" environment the first finished
 * page is loaded once more. setBdAgentWeb must be called before any navigation, because both
 * callbacks read bdAgentWeb.
 */
package com.selsaria.businessdistrict.webUtils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.just.agentweb.core.AgentWeb;
import com.selsaria.businessdistrict.WebViewActivity;

public class BDWebViewClient {

    public BDAgentWeb bdAgentWeb;
    public WebViewActivity webViewActivity;

    /**
     * Set by the first finished page in the "browser" environment and never cleared, so the extra
     * load happens only once per client.
     */
    private boolean browserFinish = false; // 设置一个变量，记录是否已经往返了一次了

    public AppCompatActivity activity;
    private BDPageLoading bdPageLoading ;    //页面加载方法

    //监听器构造方法
    public BDWebViewClient(AppCompatActivity activity){
        this.activity = activity;
        this.bdPageLoading = new BDPageLoading(this);
    }

    // 自定义拦截事件的返回页方法，该页面，将被忽略，不做跳转
    String[] redirectFinishUrls = null;

    public void setBdAgentWeb(BDAgentWeb bdAgentWeb){
        this.bdAgentWeb = bdAgentWeb;
    }

    public void setWebViewActivity(WebViewActivity webViewActivity){
        this.webViewActivity = webViewActivity;
    }

    public WebViewClient webViewClient;

    /**
     * 创建 WebViewClient 对象
     */
    public WebViewClient createWebViewClient() {
        webViewClient = new WebViewClient() {

            /**
             * 拦截跳转的Url方法
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                // 获取加载的Url
                String requestUrl = webResourceRequest.getUrl().toString();
                Log.i("跳转页面",requestUrl);

                // http and https links load in the WebView unless the environment is "chrome".
                // They are the only requests that reach the return-point check below, so in
                // "chrome" the return points never apply.
                if (requestUrl.startsWith("http://") || requestUrl.startsWith("https://")) {

                    // 判断环境
                     if(bdAgentWeb.getEnvironment() != null && bdAgentWeb.getEnvironment().equals("chrome")){
                         // 执行跳转到浏览器动作
                        openIntent(requestUrl);
                        return true;
                     }
                } else if (requestUrl.startsWith("weixin://")) {
                    handleWeChatMiniProgram(requestUrl);
                    return true;
                } else {
                    // Any other scheme, for example tel:, is offered to the system. Returning true
                    // keeps the WebView on the current page even when no app can handle the link.
                    openIntent(requestUrl);
                    return true;
                }

                // 判断是否符合手动返回的标准
                String[] redirectBackUrls = getRedirectBackUrls();
                // Matching is exact string equality, so a trailing slash or an added query string
                // makes a URL miss the list and load normally.
                for (int i = 0; i < redirectBackUrls.length; i++) {
                    if (redirectBackUrls[i].equals(requestUrl)) {
                        AgentWeb agentWeb = bdAgentWeb.getAgentWeb();
                        if(agentWeb != null && agentWeb.getWebCreator().getWebView().canGoBack()){
                            agentWeb.getWebCreator().getWebView().goBack();
                        }else {
                            activity.finish();
                        }
                        return true;
                    }
                }
                // 允许继续跳转
                return false;
            }


            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                bdPageLoading.onPageStarted(url);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                //页面加载完成，关闭窗口
                bdPageLoading.onPageFinished(url);

                // 判断环境，往返一次
                if(bdAgentWeb.getEnvironment() != null && bdAgentWeb.getEnvironment().equals("browser") && !browserFinish){
                    browserFinish = true; // 说明已经往返了一次
                    // The flag is set before loadUrl, so the finish of this second load does not
                    // start a third one.
                    webView.loadUrl(url); // 加载默认url链接
                }
            }
        };

        return webViewClient;
    }

    /**
     * 处理微信小程序
     */
    private void handleWeChatMiniProgram(String requestUrl) {
        // Catching Exception also covers the ActivityNotFoundException thrown when nothing in the
        // WeChat package accepts the URL; the toast reports that case as WeChat not being
        // installed.
        try {
            // 打开微信页面，获取跳转权限
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
            intent.setPackage("com.tencent.mm");
            activity.startActivity(intent);
            // 关闭所有页面
            if (bdAgentWeb != null)
                bdAgentWeb.jsApi.allViewFinish();
        } catch (Exception e) {
            // 如果微信未安装，跳转异常
            Toast.makeText(activity, "请先安装微信", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 调用 intent 隐式意图
     */
    private void openIntent(String requestUrl) {
        // 隐式意图，拦截跳转提示，可以自定义跳转指定页面
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // 没有能打开该链接的应用
            Toast.makeText(activity, "无法打开链接", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 设置需要跳转返回的链接
     */
    private String[] getRedirectBackUrls() {
        // The list is built lazily on first use. A non-null array assigned to redirectFinishUrls
        // from within the package before that replaces the two default entries.
        if (redirectFinishUrls == null) {
            redirectFinishUrls = new String[]{
                    "https://ai.baidu.com/solution/faceprint",
                    "https://ai.baidu.com/mingjing"
            };
        }
        return redirectFinishUrls;
    }

}
