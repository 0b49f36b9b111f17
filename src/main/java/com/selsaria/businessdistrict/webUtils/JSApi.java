/*
 * Exposes methods to page JavaScript through @JavascriptInterface, each acting on the activity and
 * AgentWeb held by the BDAgentWeb given at construction. The WebView calls these methods on a
 * background thread, so the ones that touch WebView objects post their work with runOnUiThread.
 * The others start intents, helper classes or WXAuth directly. Values returned by getVersion,
 * getValue and setValue go back to the calling script synchronously. allViewFinish closes every
 * page tracked in BDWebViewHistory, and BDWebViewClient also calls it after opening WeChat.
 */
package com.selsaria.businessdistrict.webUtils;

import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.just.agentweb.core.AgentWeb;
import com.just.agentweb.core.web.AgentWebConfig;
import com.selsaria.businessdistrict.MainActivity;
import com.selsaria.businessdistrict.Tools.DownloadImg;
import com.selsaria.businessdistrict.Tools.ProtocolShow;
import com.selsaria.businessdistrict.Tools.ShareHtmlFile;
import com.selsaria.businessdistrict.updateApp.VersionCheck;
import com.selsaria.businessdistrict.wxapi.WXAuth;

/**
 *  js和安卓桥接所有功能
 */
public class JSApi {
    final String TAG = "JSApi";

    public BDAgentWeb bdAgentWeb;

    //监听器构造方法
    public JSApi(BDAgentWeb bdAgentWeb){
        this.bdAgentWeb = bdAgentWeb;
    }

    // 自定义
    // 在activity中点击返回按钮时触发事件
    @JavascriptInterface
    public void backListener(String onBackOnclickFunc){
        bdAgentWeb.createOnBackListener(onBackOnclickFunc);
    }

    // 自定义方法
    // 跳转新页面
    @JavascriptInterface
    public void openUrl(String url){
        // When the activity is gone, nothing is opened and the script gets no signal of that.
        if(this.bdAgentWeb.getActivity() != null){
            BDWebUtils.openUrlView(url,bdAgentWeb.getActivity());
            Log.i(TAG,"openUrl打开新页面");
        }
    }

    // 自定义方法
    // 退出当前web链接
    @JavascriptInterface
    public void backUrl(){
        if (this.bdAgentWeb.getActivity() != null){
            // Finishing the activity closes the whole page screen rather than going back in the
            // WebView's own history.
            this.bdAgentWeb.getActivity().finish();
            Log.i(TAG,"backUrl返回上一页");
        }
    }

    // 自定义方法
    // 打开扫码器
    @JavascriptInterface
    public void scanCode(String scanFuncName){
        BDWebUtils.scanCode(bdAgentWeb.getActivity(),bdAgentWeb.getAgentWeb(),scanFuncName);
        Log.i(TAG,"scanCode扫描二维码");
    }

    // 下载图片
    @JavascriptInterface
    public void downloadImg(String imgData,String type){
        Log.i(TAG,"downloadImg");
        new DownloadImg(imgData,bdAgentWeb.getActivity(),type);

    }

    // 分享html页面
    @JavascriptInterface
    public void shareHtmlFile(String fileUrl,String fileName,String fileType){
        Log.i(TAG,"shareHtmlFile");
        new ShareHtmlFile(fileUrl,bdAgentWeb.getActivity(),fileName,fileType);
    }

    // 分享文本
    @JavascriptInterface
    public void shareHtmlText(String strHtml){
        Log.i(TAG,"shareHtmlText");
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT,strHtml);
        // The string is sent as plain text through a system chooser, so the user picks the target
        // app on every share.
        bdAgentWeb.getActivity().startActivity(Intent.createChooser(i,"分享到"));
     }

    // 关闭所有打开页面
    @JavascriptInterface
    public void allViewFinish(){
        Log.i(TAG,"allViewFinish");
        BDWebViewHistory.allFinish();
    }

    @JavascriptInterface
    public String getVersion(){
        Log.i(TAG,"getVersion");
        return new VersionCheck(bdAgentWeb.getActivity()).getVersionName();
    }

    @JavascriptInterface
    public void exitProgram(){
        Log.i(TAG,"exitProgram");
        // Terminates the whole app process at once, rather than finishing the open activities one
        // by one.
        System.exit(0);
    }

    @JavascriptInterface
    public void agreeProtocol(){
        Log.i(TAG,"agreeProtocol");
        ProtocolShow.agreeProtocol(bdAgentWeb.getActivity());
    }

    /**
     * 微信登录，获取授权
     *
     * @param func js回调函数
     */
    @JavascriptInterface
    public void WXLogin(String func){
        Log.i(TAG,"WXLogin");
        // Login is asynchronous. WXAuth stores this object and the callback name, and the result
        // reaches the page later through WXEntryActivity, not as a return value.
        WXAuth.WXLogin(this,func);
    }

    @JavascriptInterface
    public void WXMiniProgram(String path,String version){
        Log.i(TAG,"WXMiniProgram");
        WXAuth.WXMiniProgram(this,path,version);
    }

    @JavascriptInterface
    public String getValue(String key){
        Log.i(TAG,"getValue");
        return BDWebUtils.getValue(bdAgentWeb.getActivity(),key);
    }

    @JavascriptInterface
    public boolean setValue(String key,String value){
        Log.i(TAG,"setValue");
        return BDWebUtils.setValue(bdAgentWeb.getActivity(),key,value);
    }

    // 清理缓存
    @JavascriptInterface
    public void clearCache(){
        // The work is posted to the UI thread because WebView methods must run there, and this
        // bridge method is invoked off it.
        bdAgentWeb.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = bdAgentWeb.getAgentWeb().getWebCreator().getWebView();

                // Passing true clears the WebView's disk files as well as its in-memory cache.
                webView.clearCache(true);
                // 清理历史记录
                webView.clearHistory();
                // 清理表单数据
                webView.clearFormData();
                // 清理磁盘缓存
                AgentWebConfig.clearDiskCache(bdAgentWeb.getActivity());

                Toast.makeText(bdAgentWeb.getActivity(),"已清理缓存",Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 刷新主页
    @JavascriptInterface
    public void refreshMainView(){
        // Reloads the main screen's WebView from any page. Nothing happens when
        // MainActivity.getInstance returns null or its AgentWeb has not been built yet.
        MainActivity mainActivity = MainActivity.getInstance();
        if(mainActivity != null){
            AgentWeb mainAgentWeb = mainActivity.bdAgentWeb.getAgentWeb();
            if(mainAgentWeb != null){
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 刷新首页
                        mainAgentWeb.getWebCreator().getWebView().reload();
                    }
                });
            }
        }

    }
}
