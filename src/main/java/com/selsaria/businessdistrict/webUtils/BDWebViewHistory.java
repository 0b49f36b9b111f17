/*
 * Keeps a process-wide static list of open WebViewActivity instances so they can all be closed
 * together. Activities enter through push and leave through onDestroy; allFinish calls finish on
 * each one without removing it.
 */
package com.selsaria.businessdistrict.webUtils;

import android.util.Log;

import com.selsaria.businessdistrict.WebViewActivity;

import java.util.LinkedList;
import java.util.List;

/**
 *  浏览的web页面的history记录栈
 */
public class BDWebViewHistory {

    private static String TAG = "BDWebViewHistory";

    private static List<WebViewActivity> webViewActivities = new LinkedList<>();

    public static void push(WebViewActivity webViewActivity){
        // Null activities are ignored. Pushing the same activity twice stores it twice, and
        // onDestroy removes only one copy.
        if(webViewActivities != null && webViewActivity != null)
            webViewActivities.add(webViewActivity);
    }

    // 关闭所有页面
    public static void allFinish(){
        if (webViewActivities != null){
            for(WebViewActivity webViewActivity:webViewActivities){
                if(webViewActivity != null)
                    webViewActivity.finish();
            }
        }
        Log.i(TAG,"所有页面都关闭，执行完成");
    }

    // 销毁时，栈也要删除
    public static void onDestroy(WebViewActivity webViewActivity){
        if(webViewActivities != null && webViewActivity != null){
            // 出栈
            webViewActivities.remove(webViewActivity);
        }
    }



}
