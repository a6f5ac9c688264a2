package com.valvozo.videonoisecleaner.Player;

/**
 * Position and total arrive together, so a listener can compute the fraction played.
 */
public interface EasyVideoProgressCallback {

    /**
     * Invoked when the video has progressed; a good place to update your custom progress bar.
     */
    void onVideoProgressUpdate(int position, int total);
}
