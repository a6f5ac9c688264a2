/*
 * Stand-in for FFmpegKit's ReturnCode: the exit code of an ffmpeg run.
 */
package com.arthenica.ffmpegkit;

public class ReturnCode {

    public static final int SUCCESS = 0;
    /** The code of a run that was stopped. */
    public static final int CANCEL = 255;

    private final int _value;

    public ReturnCode(int value) {
        _value = value;
    }

    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode._value == SUCCESS;
    }

    public static boolean isCancel(ReturnCode returnCode) {
        return returnCode != null && returnCode._value == CANCEL;
    }

    public int getValue() {
        return _value;
    }

    @Override
    public String toString() {
        return String.valueOf(_value);
    }
}
