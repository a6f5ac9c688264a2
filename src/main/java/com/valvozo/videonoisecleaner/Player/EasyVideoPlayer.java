/*
 * Builds a preview player in code. A full-size VideoView sits under a bottom row of three buttons.
 * The play/pause button switches playback and its own label. Retry and Submit hand the current
 * source to the callback. The VideoView's prepared, buffering, completion and error events are
 * forwarded to the callback too. setCallback has to come before setSource, any button press and
 * any media event, because each of these calls _callback without a null check.
 */
package com.valvozo.videonoisecleaner.Player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

/**
 * A VideoView with play/pause, Retry and Submit buttons. Each event goes to the EasyVideoCallback.
 */
public class EasyVideoPlayer extends FrameLayout {

    private final VideoView _videoView;
    private final Button _playPauseButton;
    private EasyVideoCallback _callback;
    /**
     * The last URI given to setSource, null until then. Retry and Submit pass it on as it is.
     */
    private Uri _source;

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        _videoView = new VideoView(context);
        // The VideoView is added first, so it is child 0, which CleanTest.playingUri relies on
        // when reading the playing URI.
        addView(_videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        LinearLayout controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        _playPauseButton = addButton(controls, "Play", new View.OnClickListener() {
            public void onClick(View v) {
                // The branch follows the VideoView's real state, not the label, and then sets the
                // label to the action that the next click will take.
                if (_videoView.isPlaying()) {
                    _videoView.pause();
                    _playPauseButton.setText("Play");
                    _callback.onPaused(EasyVideoPlayer.this);
                } else {
                    _videoView.start();
                    _playPauseButton.setText("Pause");
                    _callback.onStarted(EasyVideoPlayer.this);
                }
            }
        });
        addButton(controls, "Retry", new View.OnClickListener() {
            public void onClick(View v) {
                _callback.onRetry(EasyVideoPlayer.this, _source);
            }
        });
        addButton(controls, "Submit", new View.OnClickListener() {
            public void onClick(View v) {
                _callback.onSubmit(EasyVideoPlayer.this, _source);
            }
        });
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        _videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // The null check lets onPrepared run without a MediaPlayer, as PlayerTest does.
                // Buffering updates are then never wired, so onBuffering isn't called.
                if (mp != null) {
                    mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                        public void onBufferingUpdate(MediaPlayer mp, int percent) {
                            _callback.onBuffering(percent);
                        }
                    });
                }
                _callback.onPrepared(EasyVideoPlayer.this);
            }
        });
        _videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // Playback has ended, so the next click should read Play.
                _playPauseButton.setText("Play");
                _callback.onCompletion(EasyVideoPlayer.this);
            }
        });
        _videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                _callback.onError(EasyVideoPlayer.this, new Exception("Cannot play this file (error " + what + ", " + extra + ")"));
                // Returning true marks the error as handled, so MediaPlayer doesn't go on to call
                // the completion listener for this error.
                return true;
            }
        });
    }

    private Button addButton(LinearLayout controls, String text, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        controls.addView(button);
        return button;
    }

    public void setCallback(EasyVideoCallback callback) {
        _callback = callback;
    }

    public void setSource(Uri source) {
        _source = source;
        // A new source hasn't started playing, so the label is reset even if the previous source
        // was playing.
        _playPauseButton.setText("Play");
        _callback.onPreparing(this);
        _videoView.setVideoURI(source);
    }
}
