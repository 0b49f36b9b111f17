/*
 * Shows the agreement dialog only on a first launch, tracked by one string in a private
 * SharedPreferences file. init reads that string, treating a missing value as first install, then
 * shows a non-cancellable ProtocolDialog and keeps it in a static field. agreeProtocol later
 * counts an open, stores the installed value and cancels that same dialog.
 */
package com.selsaria.businessdistrict.Tools;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.selsaria.businessdistrict.webUtils.BDWebUtils;

public class ProtocolShow {

    static final String SP_NAME = "first_install";
    static final String SP_NAME_KEY = "install_status";
    static final String FIRST_INSTALL_NAME = "首次安装";
    static final String INSTALLED_NAME = "已安装";

    static final String PRIVACY_URL = "https://web.shop-portal.example:11040/Web/BusinessDistrict/PrivacyProtocol.html";

    /**
     * Shared by init and agreeProtocol; holds the most recently shown dialog, which is the one
     * agreeProtocol cancels.
     */
    static ProtocolDialog dialog;

    // 第一次进入监听
    public static boolean init(AppCompatActivity activity) {
        // 参数判空
        if (activity == null) {
            return false;
        }

        // 是否为首次安装
        SharedPreferences firstInstallSP = getSharedPreferences(activity);
        String status = firstInstallSP.getString(SP_NAME_KEY, FIRST_INSTALL_NAME);
        // Any stored value other than the first-install marker counts as installed, so the dialog
        // is skipped and false is returned.
        if (!status.equals(FIRST_INSTALL_NAME)) {
            return false;
        }

        // 显示协议
        dialog = new ProtocolDialog(activity);
        dialog.setActivity(activity);
        // Back presses and outside taps do not close it; the cancel in agreeProtocol does.
        dialog.setCancelable(false);
        dialog.show();

        return true;
    }

    // 获取SP
    private static SharedPreferences getSharedPreferences(AppCompatActivity activity) {
        return activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    // 同意后重置状态
    public static void agreeProtocol(AppCompatActivity activity) {
        // 打开计数
        BDWebUtils.openCount(activity);

        // 标记已安装
        SharedPreferences.Editor editor = getSharedPreferences(activity).edit();
        editor.putString(SP_NAME_KEY, INSTALLED_NAME);
        // apply writes to disk in the background, but the in-memory value changes at once, so a
        // later init already sees the installed value.
        editor.apply();

        // 关闭弹框
        if (dialog != null) dialog.cancel();
    }

}
