/*
 * Remembers how long each page last took to load, keyed by its URL with the query removed, in the
 * private preferences file TDM_FIRST_DOMAIN_URL. onPageStarted() stamps the start time in memory
 * and reports whether the stored duration is at least one second. onPageFinished() turns that
 * stamp into an elapsed time, saves it and clears the stamp. The two calls pair up by the stripped
 * URL, so a finish without a matching start saves nothing.
 */
package com.selsaria.businessdistrict.webUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class BDPageLoading {
    SharedPreferences sharedPreferences;

    private BDWebViewClient bdWebViewClient;

    /**
     * In-memory start times per stripped URL; an entry lives from onPageStarted() until the
     * matching onPageFinished().
     */
    private Map<String, Long> startExecuteTime = new HashMap<>();

    public BDPageLoading(BDWebViewClient bdWebViewClient) {
        this.bdWebViewClient = bdWebViewClient;

        if (this.bdWebViewClient != null)
            sharedPreferences = this.bdWebViewClient.activity.getSharedPreferences("TDM_FIRST_DOMAIN_URL", Context.MODE_PRIVATE);
    }

    public boolean onPageStarted(String url) {

        if (url == null || bdWebViewClient == null || sharedPreferences == null)
            return false;

        // Removes everything from the first '?' onward, so "/p?a=1#f" and "/p?b=2" share the key
        // "/p".
        url = url.replaceAll("\\?.*", "");

        long time = System.currentTimeMillis();
        if (startExecuteTime != null)
            startExecuteTime.put(url, time);

        // An unseen URL defaults to 1000 ms and so returns true; a stored 850 ms returns false.
        long executeTime = sharedPreferences.getLong(url, 1000L);

        Log.i("BDPageLoading", "onPageStarted ExecuteTime(" + executeTime + ")->" + url);

        if (executeTime < 1000L)
            return false;

        return true;
    }

    /**
     * 页面加载完成时缓存加载时间
     * @param url
     */
    public boolean onPageFinished(String url) {
        if (url == null || bdWebViewClient == null || sharedPreferences == null)
            return false;

        url = url.replaceAll("\\?.*", "");

        if (startExecuteTime == null || startExecuteTime.get(url) == null)
            return false;

        Long startTime = startExecuteTime.get(url);
        long endTime = System.currentTimeMillis();

        // For example, a start stamp of 2000 and an end of 3250 store 1250 ms, which makes the
        // next onPageStarted() for that URL return true.
        long executeTime = endTime - startTime;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        Log.i("BDPageLoading", "onPageFinished ExecuteTime(" + executeTime + ")->" + url);
        editor.putLong(url, executeTime);
        editor.apply();

        startExecuteTime.remove(url);

        return true;
    }
}
