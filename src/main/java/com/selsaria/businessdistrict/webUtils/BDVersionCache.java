/*
 * Stores a version string per URL in the private preferences file TDMUrlVersionCache, with set,
 * get-with-default, remove and clear operations. init() must run first, because every other method
 * uses the SharedPreferences it opens. Writes go through apply(), which updates the in-memory
 * values at once and writes them to disk asynchronously.
 */
package com.selsaria.businessdistrict.webUtils;

import android.content.Context;
import android.content.SharedPreferences;

public class BDVersionCache {
    private static final String PREFS_NAME = "TDMUrlVersionCache";
    private SharedPreferences sharedPreferences;

    /**
     * Must be called before any other method; until then sharedPreferences is null.
     */
    public void init(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     *
     * 添加Url和版本号到SharedPreferences中。
     *
     * @param url 需要添加的 URL 地址。
     *
     * @param version 对应的版本号。
     *
     */
    public void setUrlVersion(String url, String version) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(url, version);
        editor.apply();
    }

    /**
     *
     * 获取SharedPreferences中url对应的缓存版本号，获取不到返回默认值。
     *
     * @param url 要获取版本号的 URL 地址。
     *
     * @param def 如果找不到对应的版本号则返回使用的默认值
     *
     * @return url对应的缓存版本号，如果找不到则返回 def。
     *
     */
    public String getUrlVersion(String url, String def) {
        return sharedPreferences.getString(url, def);
    }

    /**
     *
     * 删除SharedPreferences中对应url的缓存版本号。
     *
     * @param url 要删除缓存版本号的 URL 地址。
     *
     */
    public void removeUrlVersion(String url) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(url);
        editor.apply();
    }

    /**
     *
     * 清空SharedPreferences中所有的缓存版本号。
     *
     */
    public void clearVersion() {
        // Wipes every entry in TDMUrlVersionCache, not only entries written by this instance.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }
}
