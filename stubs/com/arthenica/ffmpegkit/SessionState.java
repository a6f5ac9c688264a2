/*
 * Stand-in for FFmpegKit's SessionState.
 */
package com.arthenica.ffmpegkit;

public enum SessionState {
    RUNNING, FAILED, COMPLETED
}
