/*
 * Stand-in for FFmpegKit's Statistics; the stand-in FFmpegKit reports progress through log lines
 * only, so it makes none.
 */
package com.arthenica.ffmpegkit;

public class Statistics {
}
