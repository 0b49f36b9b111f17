/*
 * Shows a dialog whose body is a web page loaded from a fixed address through the BDAgentWeb
 * wrapper. onCreate builds a BDWebViewClient and a BDWebChromeClient, attaches both to a
 * BDAgentWeb, links each client back to it, then creates the web view inside the layout's
 * container. setActivity must be called before the dialog is shown, because onCreate passes that
 * activity to every helper.
 */
package com.selsaria.businessdistrict.Tools;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.selsaria.businessdistrict.R;
import com.selsaria.businessdistrict.webUtils.BDAgentWeb;
import com.selsaria.businessdistrict.webUtils.BDWebChromeClient;
import com.selsaria.businessdistrict.webUtils.BDWebViewClient;

public class ProtocolDialog extends Dialog {

    final String PROTOCOL_URL = "https://web.shop-portal.example:11040/Web/BusinessDistrict/ProtocolShow.html";
    
    BDAgentWeb bdAgentWeb;
    BDWebViewClient bdWebViewClient;
    BDWebChromeClient bdWebChromeClient;
    
    AppCompatActivity activity;

    public ProtocolDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * 设置activity
     * @param activity 当前活动
     */
    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * 创建弹框
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.protocol_dialog);

        // 设置Client
        bdWebViewClient = new BDWebViewClient(activity);

        bdWebViewClient.createWebViewClient();

        // 设置控件
        bdWebChromeClient = new BDWebChromeClient(activity);

        // Chrome回调
        bdWebChromeClient.createWebChromeClient();



        /**
         * 创建View树
         * */
        // 设置js交互
        bdAgentWeb =  new BDAgentWeb(activity);
        bdAgentWeb.setWebViewClient(bdWebViewClient);                     // 设置Client
        bdAgentWeb.setWebChromeClient(bdWebChromeClient);

        // Each client gets its BDAgentWeb only after the wrapper holds it, so both directions of
        // reference exist before create loads the page.
        bdWebViewClient.setBdAgentWeb(bdAgentWeb);
        bdWebChromeClient.setBdAgentWeb(bdAgentWeb);

        // 加载到主页面
        LinearLayout container = findViewById(R.id.WebView);
        // Runs last, once the clients and their back references are in place.
        bdAgentWeb.create(PROTOCOL_URL, container);
    }
}
