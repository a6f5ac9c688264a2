/*
 * Stand-in for FFmpegKit's FFmpegSession: the state and outcome of one ffmpeg run.
 */
package com.arthenica.ffmpegkit;

public class FFmpegSession {

    private volatile SessionState _state = SessionState.RUNNING;
    private volatile ReturnCode _returnCode;
    private volatile String _failStackTrace;

    void complete(ReturnCode returnCode, String failStackTrace) {
        _returnCode = returnCode;
        _failStackTrace = failStackTrace;
        _state = returnCode == null ? SessionState.FAILED : SessionState.COMPLETED;
    }

    public SessionState getState() {
        return _state;
    }

    /** Null while running, and when ffmpeg could not be started. */
    public ReturnCode getReturnCode() {
        return _returnCode;
    }

    public String getFailStackTrace() {
        return _failStackTrace;
    }
}
