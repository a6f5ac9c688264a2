/*
 * Stand-in for FFmpegKit (retired, not served by any registry here): runs the system's ffmpeg
 * binary (Debian's package) instead of the bundled native FFmpeg.
 */
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FFmpegKit {

    /**
     * Splits the command on spaces, runs "ffmpeg" with it on a new thread, hands each line that
     * ffmpeg prints to logCallback, then calls completeCallback with the finished session.
     * Returns the session at once. statisticsCallback is not called.
     */
    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
                                             LogCallback logCallback, StatisticsCallback statisticsCallback) {
        final FFmpegSession session = new FFmpegSession();
        new Thread(new Runnable() {
            public void run() {
                List<String> arguments = new ArrayList<>();
                arguments.add("ffmpeg");
                for (String argument : command.split(" ")) {
                    if (!argument.isEmpty()) {
                        arguments.add(argument);
                    }
                }
                try {
                    Process process = new ProcessBuilder(arguments).redirectErrorStream(true).start();
                    process.getOutputStream().close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        logCallback.apply(new Log(line));
                    }
                    session.complete(new ReturnCode(process.waitFor()), null);
                } catch (Exception e) {
                    session.complete(null, e.toString());
                }
                completeCallback.apply(session);
            }
        }).start();
        return session;
    }
}
