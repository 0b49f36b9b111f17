/*
 * Stand-in for RxFFmpeg's progress type (io.microshow.rxffmpeg), which no registry serves here.
 */
package io.microshow.rxffmpeg;

public class RxFFmpegProgress {
    /** Percent of the input's duration written so far. */
    public final int progress;
    /** Microseconds of output written so far. */
    public final long progressTime;

    public RxFFmpegProgress(int progress, long progressTime) {
        this.progress = progress;
        this.progressTime = progressTime;
    }
}
