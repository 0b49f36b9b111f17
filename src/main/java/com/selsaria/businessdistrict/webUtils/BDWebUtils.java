/*
 * Static helpers for web pages. They provide a string store for page values in the private
 * preferences file TDM_HTML_VALUE, an app-open counter kept in that store, QR scanning whose
 * result goes to a named JavaScript function, opening a URL in WebViewActivity, and URL parsing.
 * setValue() is the page-facing writer and refuses to overwrite the open count once it exists.
 * setSystemValue() writes without that check and is what openCount() uses to increment the count.
 */
package com.selsaria.businessdistrict.webUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.client.android.MNScanManager;
import com.google.zxing.client.android.other.MNScanCallback;
import com.just.agentweb.core.AgentWeb;
import com.selsaria.businessdistrict.WebViewActivity;
import com.selsaria.businessdistrict.permission.Permission;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * 为web页面提供的一些常用功能
 */
public class BDWebUtils {
    /**
     * Reserved key for the open counter; setValue() lets it be written only while it is absent.
     */
    public static final String OPEN_COUNT = "SYSTEM_OPEN_COUNT";

    static final String TAG = "BDWebUtils";

    /**
     * 设置storage的value
     */
    public static boolean setValue(AppCompatActivity activity, String key, String value) {
        try {
            // A null key throws here, and setValue() returns false through the catch; OPEN_COUNT
            // is refused only when it already has a value, so its first write passes.
            if (key.equals(OPEN_COUNT) && getValue(activity, key) != null) {
                Log.e(TAG, "setValue key(" + key + ")为系统值，修改失败");
                return false;
            }

            setSystemValue(activity, key, value);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 设置系统值
     */
    public static void setSystemValue(AppCompatActivity activity, String key, String value) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("TDM_HTML_VALUE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit() writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * 获取storage的value
     */
    public static String getValue(AppCompatActivity activity, String key) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("TDM_HTML_VALUE", Context.MODE_PRIVATE);

        // Absent keys return null, which callers treat as not set.
        return sharedPreferences.getString(key, null);
    }

    /**
     * 统计APP打开次数
     */
    public static void openCount(AppCompatActivity activity) {

        try {
            String str = getValue(activity, OPEN_COUNT);

            // The first run stores "1" through setValue(), which accepts it because the key is
            // still absent.
            if (str == null) {
                setValue(activity, OPEN_COUNT, "1");
                return;
            }

            // A stored "4" becomes "5"; a non-numeric value throws NumberFormatException, which is
            // caught and leaves the count unchanged.
            int openCount = Integer.parseInt(str);
            openCount++;
            System.out.println("an打开次数:" + openCount);

            setSystemValue(activity, OPEN_COUNT, openCount + "");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 扫码功能
     *
     * @param activity
     * @param agentWeb
     * @param function
     */
    public static void scanCode(AppCompatActivity activity, AgentWeb agentWeb, String function) {
        if (activity == null || agentWeb == null || function == null) {
            Log.e(TAG, "ScanCode的参数为null");
            Toast.makeText(activity, "扫码启动失败", Toast.LENGTH_SHORT).show();
            return;
        }

        try {

            // Posted to the UI thread, so this method returns before the permission request or the
            // scan starts.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Permission.toPermission(activity, new Observer<Boolean>() {

                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        // 请求权限完成
                        @Override
                        public void onNext(Boolean aBoolean) {
                            // A refused permission ends quietly, with no scan and no call to the
                            // page.
                            if (aBoolean) {

                                MNScanManager.startScan(activity, new MNScanCallback() {
                                    @Override
                                    public void onActivityResult(int resultCode, Intent resultData) {
                                        // Code 0 passes the scanned text as the only argument to
                                        // the page function, so function "onScan" runs as
                                        // onScan(text); code 1 shows the error text in a toast,
                                        // and other codes do nothing.
                                        if (resultCode == 0) {
                                            String resultSuccess = resultData.getStringExtra("INTENT_KEY_RESULT_SUCCESS");
                                            agentWeb.getJsAccessEntrace().quickCallJs(function, resultSuccess);
                                        } else if (resultCode == 1) {
                                            String resultError = resultData.getStringExtra("INTENT_KEY_RESULT_ERROR");
                                            Toast.makeText(activity, "扫码失败" + "(" + resultError + ")", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }

                        // 请求权限失败
                        @Override
                        public void onError(Throwable throwable) {
                        }

                        // 请求权限完成
                        @Override
                        public void onComplete() {
                        }
                    });

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "扫码启动错误", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * 打开WebView页面
     */
    public static void openUrlView(String url, Activity activity) {
        if (activity == null)
            return;

        if (url == null) {
            Toast.makeText(activity, "页面链接不存在", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(activity, WebViewActivity.class);
        // The address travels in the "url" extra.
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    /**
     * 获取url参数值
     *
     * @param url 地址
     * @param key 参数名
     * @return 参数值
     */
    public static String getParameterValue(String url, String key) {

        try {
            // A null url is only logged; new URI(null) then throws, and the catch returns null.
            if (url == null)
                Log.e(TAG, "getParameterValue的参数为null");

            URI uri = new URI(url);
            // 先按未解码的 & 和 = 拆分，再解码各个值
            String query = uri.getRawQuery();

            // No query, or an empty one after '?', returns null.
            if (query == null || query.isEmpty())
                return null;

            Map<String, String> params = splitQuery(query);

            // Missing keys return null, as do keys present without a value.
            return params.get(key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Splits on raw '&' and on the first '=' of each pair, then decodes both sides.
     * "name=a%26b&x=&flag&=v" gives {name=a&b}: "x=" and "flag" have no value, and "=v" has
     * nothing before '=' so it has no value either and is skipped. "a=b=c" gives a -> "b=c", and a
     * repeated key keeps its last value.
     */
    private static Map<String, String> splitQuery(String query) {
        Map<String, String> params = new HashMap<>();
        String[] keyValues = query.split("&");

        for (String keyValue : keyValues) {
            int index = keyValue.indexOf("=");
            String key = index > 0 ? keyValue.substring(0, index) : keyValue;
            String value = (index > 0 && keyValue.length() > index + 1) ? keyValue.substring(index + 1) : null;

            if (value != null) {
                params.put(Uri.decode(key), Uri.decode(value));
            }
        }

        return params;
    }

    /**
     * 获取纯净url
     *
     * @param urlStr url字符串
     * @return 纯净url地址
     */
    public static String getPurityUrl(String urlStr) {
        try {
            URI uri = new URI(urlStr);
            // Rebuilds the URI from scheme, authority, path and fragment with the query set to
            // null, so "/p?a=1#top" becomes "/p#top".
            URI newUri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, uri.getFragment());
            return newUri.toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // A string that fails to parse is returned unchanged.
        return urlStr;
    }


}
