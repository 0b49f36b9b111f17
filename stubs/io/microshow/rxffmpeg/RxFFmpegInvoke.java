/*
 * Stand-in for RxFFmpeg's RxFFmpegInvoke (io.microshow.rxffmpeg), which no registry serves here:
 * runs the command with the ffmpeg program on the PATH (Debian's ffmpeg) instead of a bundled
 * native library.
 */
package io.microshow.rxffmpeg;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RxFFmpegInvoke {
    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+)\\.(\\d+)");

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    /**
     * Runs command (its first element is "ffmpeg") off the calling thread; progress, the end and
     * errors reach the subscriber on the main thread.
     */
    public Flowable<RxFFmpegProgress> runCommandRxJava(String[] command) {
        return Flowable.<RxFFmpegProgress>create(emitter -> {
            List<String> args = new ArrayList<>(Arrays.asList(command));
            args.addAll(1, Arrays.asList("-nostats", "-progress", "pipe:1"));
            Process process = new ProcessBuilder(args).start();
            emitter.setCancellable(process::destroy);

            long[] durationUs = {0};
            StringBuilder log = new StringBuilder();
            Thread stderr = new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                    for (String line; (line = reader.readLine()) != null; ) {
                        Matcher m = DURATION.matcher(line);
                        if (m.find() && durationUs[0] == 0) {
                            durationUs[0] = ((Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 60
                                    + Long.parseLong(m.group(3))) * 1_000_000L + Long.parseLong(m.group(4)) * 10_000L;
                        }
                        log.setLength(0);
                        log.append(line);
                    }
                } catch (Exception ignored) {
                }
            });
            stderr.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    if (line.startsWith("out_time_us=") && durationUs[0] > 0 && !line.endsWith("N/A")) {
                        long timeUs = Long.parseLong(line.substring("out_time_us=".length()));
                        int percent = (int) Math.max(0, Math.min(100, timeUs * 100 / durationUs[0]));
                        emitter.onNext(new RxFFmpegProgress(percent, timeUs));
                    }
                }
            }
            int exit = process.waitFor();
            stderr.join();
            if (exit == 0) {
                emitter.onComplete();
            } else {
                emitter.tryOnError(new RuntimeException(log.toString()));
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
