/*
 * Looks up the newest published version and, when its versionCode beats the installed
 * BuildConfig.VERSION_CODE, offers it in a dialog whose download button opens the given link in
 * the browser. build() does the network read and JSON parsing on a new thread and posts show()
 * back to the UI thread through the activity; every failure there is only logged. VERSION_URL is a
 * mutable static, so callers can change the source before build() runs.
 */
package com.selsaria.businessdistrict.updateApp;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.just.agentweb.core.AgentWeb;
import com.selsaria.businessdistrict.BuildConfig;
import com.selsaria.businessdistrict.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 检查服务器上的最新版本，有新版本时弹出更新框
 */
public class VersionCheck {
    final String TAG = "VersionCheck";

    // 最新版本信息 {"versionCode":5,"versionName":"1.1.39","content":"...","url":"https://.../app.apk"}
    public static String VERSION_URL = "https://web.mall.example:11040/Web/BusinessDistrict/Version.json";

    AppCompatActivity activity;
    AgentWeb agentWeb;

    public VersionCheck(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void setAgentWeb(AgentWeb agentWeb) {
        this.agentWeb = agentWeb;
    }

    // 已安装的版本号
    public String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    // 后台读取最新版本
    public void build() {
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(VERSION_URL).openConnection();
                // Ten-second limits on connecting and reading make a silent server end the thread
                // with a logged exception instead of blocking it forever.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream is = conn.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    for (int length; (length = is.read(buffer)) != -1; ) {
                        body.write(buffer, 0, length);
                    }
                } finally {
                    // Disconnecting in finally releases the connection even when reading throws.
                    conn.disconnect();
                }
                JSONObject version = new JSONObject(body.toString("UTF-8"));
                // Only a strictly higher code counts: with an installed code of 4, a server code
                // of 5 shows the dialog and 4 only logs. A missing or non-numeric versionCode
                // throws into the catch below.
                if (version.getInt("versionCode") > BuildConfig.VERSION_CODE) {
                    // optString yields an empty string for any absent key, so the dialog still
                    // opens with blank fields.
                    activity.runOnUiThread(() -> show(version.optString("versionName"),
                            version.optString("content"), version.optString("url")));
                } else {
                    Log.i(TAG, "已是最新版本");
                }
            } catch (Exception e) {
                Log.e(TAG, "版本检查失败", e);
            }
        }).start();
    }

    // 更新弹框
    private void show(String versionName, String content, String url) {
        // The check can finish after the activity has begun finishing, and then no dialog is
        // shown.
        if (activity.isFinishing()) return;
        Dialog dialog = new Dialog(activity, R.style.DialogTheme);
        dialog.setContentView(R.layout.dialog_upapp);
        ((TextView) dialog.findViewById(R.id.upVersion)).setText(versionName);
        ((TextView) dialog.findViewById(R.id.upapp_content)).setText(content);
        dialog.findViewById(R.id.upapp_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.upapp_download).setOnClickListener(v -> {
            // 打开系统浏览器下载
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            dialog.dismiss();
        });
        dialog.show();
    }
}
