/*
 * Compresses a video by handing an ffmpeg argument list to the RxFFmpeg singleton and subscribing
 * the given callback, which then receives progress and the outcome.
 */
package com.selsaria.businessdistrict.Tools;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

public class BDVideo {

    /***
     * 压缩视频
     * @param rxFFmpegSubscriber 压缩回调接口
     * @param input              视频输入路径
     * @param output             视频输出路径
     */
    public static void compress(BDRxFFmpegSubscriber rxFFmpegSubscriber, String input, String output) {
        try {
            // -y overwrites an existing output; video is capped at 3M, audio at 128k, with the
            // superfast encoding preset.
            String[] command = {"ffmpeg", "-y", "-i", input, "-b:v", "3M", "-b:a", "128k", "-preset", "superfast", output};
            RxFFmpegInvoke.getInstance()
                    .runCommandRxJava(command)
                    .subscribe(rxFFmpegSubscriber);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
