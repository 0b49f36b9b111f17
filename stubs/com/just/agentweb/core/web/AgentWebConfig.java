/*
 * Stand-in for AgentWeb's AgentWebConfig (com.just.agentweb), which no registry serves here:
 * only the member this app calls.
 */
package com.just.agentweb.core.web;

import android.content.Context;

import java.io.File;

public class AgentWebConfig {

    /** Deletes the files of the WebView's disk cache. */
    public static void clearDiskCache(Context context) {
        delete(new File(context.getCacheDir(), "WebView"));
        delete(new File(context.getCacheDir(), "org.chromium.android_webview"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
