package com.valvozo.videonoisecleaner.Player;

import android.net.Uri;

/**
 * Every method except onBuffering receives the EasyVideoPlayer that raised the event, so one
 * listener can tell several players apart.
 */
public interface EasyVideoCallback {

    /**
     * Invoked when the user submits the video.
     */
    void onSubmit(EasyVideoPlayer player, Uri source);

    /**
     * Invoked when the user asks to retry.
     */
    void onRetry(EasyVideoPlayer player, Uri source);

    /**
     * Invoked with the buffering progress of the video in percent.
     */
    void onBuffering(int percent);

    /**
     * Invoked when an error occurs during preparation or playback.
     */
    void onError(EasyVideoPlayer player, Exception e);

    /**
     * Invoked when preparation of the media source begins.
     */
    void onPreparing(EasyVideoPlayer player);

    /**
     * Invoked when the media source has been prepared and playback can begin.
     */
    void onPrepared(EasyVideoPlayer player);

    /**
     * Invoked when playback starts.
     */
    void onStarted(EasyVideoPlayer player);

    /**
     * Invoked when playback is paused.
     */
    void onPaused(EasyVideoPlayer player);

    /**
     * Invoked when playback has completed; the media source is done playing.
     */
    void onCompletion(EasyVideoPlayer player);
}
