/*
 * Stand-in for FFmpegKit's Log: one line that ffmpeg printed.
 */
package com.arthenica.ffmpegkit;

public class Log {

    private final String _message;

    public Log(String message) {
        _message = message;
    }

    public String getMessage() {
        return _message;
    }
}
