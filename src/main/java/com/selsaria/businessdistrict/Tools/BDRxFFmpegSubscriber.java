/*
 * Receives the callbacks of one RxFFmpeg command run. Progress only goes to the log, cancel and
 * error each show a short toast on the activity passed in, and finishing does nothing.
 */
package com.selsaria.businessdistrict.Tools;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import io.microshow.rxffmpeg.RxFFmpegSubscriber;

public class BDRxFFmpegSubscriber extends RxFFmpegSubscriber {

    Activity activity;

    public BDRxFFmpegSubscriber(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onProgress(int progress, long progressTime) {
        // Logs both values joined by a slash, for example "42/1500".
        Log.i("视频压缩进度", progress + "/" + progressTime);
    }

    @Override
    public void onCancel() {
        Toast.makeText(activity, "取消视频压缩", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(String message) {
        Toast.makeText(activity, "视频压缩失败" + message, Toast.LENGTH_SHORT).show();
        Log.e("视频压缩", "出错了 onError：" + message);
    }

}
