package com.valvozo.videonoisecleaner.UiUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.valvozo.videonoisecleaner.R;

/**
 * Draws a waveform of 2dp-wide bars at a 3dp pitch from a packed array of 5-bit amplitudes.
 * Noise-interval bars use the noise colour, and bars before the play position use the play colour.
 */
public class PlayerVisualizerView extends View {
    public static final int VISUALIZER_HEIGHT = 28;
    public static final int VISUALIZER_MARGIN_FROM_PARENT = 20;

    private Paint notPlayedStatePainting = new Paint();
    private Paint playedStatePainting = new Paint();
    private Paint noiseStatePainting = new Paint();
    private float _noiseStartX, _noiseEndX;

    private byte[] bytes;
    private float playedWidth;

    private int width;
    private int height;

    public PlayerVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlayerVisualizerView(Context context) {
        super(context);
        init();
    }

    private void init() {
        bytes = null;
        notPlayedStatePainting.setStrokeWidth(1f);
        notPlayedStatePainting.setAntiAlias(true);
        notPlayedStatePainting.setColor(ContextCompat.getColor(getContext(), R.color.grey));

        playedStatePainting.setStrokeWidth(1f);
        playedStatePainting.setAntiAlias(true);
        playedStatePainting.setColor(ContextCompat.getColor(getContext(), R.color.colorPlay));

        noiseStatePainting.setStrokeWidth(1f);
        noiseStatePainting.setAntiAlias(true);
        noiseStatePainting.setColor(ContextCompat.getColor(getContext(), R.color.colorNoise));
    }

    public void updateVisualizer(byte[] bytes) {
        this.bytes = bytes;
        invalidate();
    }

    public void updatePlayerPercent(float percentRange) {
        // percentRange is a 0..1 fraction of the width from the last layout. For example, width
        // 600 and 0.25 give 150. Before the first layout width is 0, so the result is 0.
        playedWidth = (int) Math.ceil(width * percentRange);
        if (playedWidth < 0) {
            playedWidth = 0;
        } else if (playedWidth > width) {
            playedWidth = width;
        }
        invalidate();
    }

    public void updateVisualizerNoiseInterval(float startRange, float endRange) {
        // Start and end are not ordered. If start exceeds end, no bar gets the noise colour.
        this._noiseStartX = (int) Math.ceil(width * startRange);
        if (_noiseStartX < 0) {
            _noiseStartX = 0;
        } else if (_noiseStartX > width) {
            _noiseStartX = width;
        }
        this._noiseEndX = (int) Math.ceil(width * endRange);
        if (_noiseEndX < 0) {
            _noiseEndX = 0;
        } else if (_noiseEndX > width) {
            _noiseEndX = width;
        }
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.bytes == null) {
            return;
        }
        if (this.width == 0) {
            return;
        }

        // Bar count. For example, 900 px at density 3 gives dp(3)=9 and 100 bars.
        float barCounter = this.width / dp(3);
        if (barCounter <= 0.1f) {
            return;
        }

        // Each byte holds 8/5 samples, so 10 bytes give 16 samples. A trailing partial sample is
        // dropped, so every sample's bits lie inside the array.
        final int samplesCount = this.bytes.length * 8 / 5;
        // Below 1, each sample spans several bars. Above 1, samples between drawn ones are
        // skipped.
        final float samplesPerBar = samplesCount / barCounter;
        final int ybase = (height - dp(VISUALIZER_HEIGHT)) / 2;

        int currentSample = 0;
        int nextSample = 0;
        int barsOfSample = 0;
        int barNum = 0;
        float nextBarProgressLimit = 0.0f;

        // Cuts the track in a line of equally sized zones, based on how many amplitude samples should be drawn
        for (int zoneIndex = 0; zoneIndex < samplesCount; zoneIndex++) {
            // if this selected byte is the current zone to be drawn (to support fraction-based zone index)
            if (zoneIndex == currentSample) {
                // find the next sample index and count how many bars this sample covers
                nextSample = currentSample;
                barsOfSample = 0;

                // advance one bar at a time until the sample index changes
                while (nextSample == currentSample) {
                    // fraction progress to allow a particular byte zone, with rounding errors
                    nextBarProgressLimit += samplesPerBar;

                    // whole progress limit is still ok with respect to current zone?
                    nextSample = (int) nextBarProgressLimit;

                    // one more bar for this sample
                    barsOfSample++;
                }
                int sampleValue;

                // unpack the 5-bit amplitude sample at this index, which may span two bytes
                int bitOffset = zoneIndex * 5;
                int bits = 8;
                int byteIndex = bitOffset / bits;
                int rightPad = bitOffset - byteIndex * bits;

                // (2 << (n-1)) - 1 equals 2^n - 1, which masks off the sign-extended bits of the
                // shifted byte.
                int valueOfCurSelectedByteAtFirst = (this.bytes[byteIndex] >> rightPad) & (2 << (Math.min(5, bits - rightPad) - 1)) - 1;
                int leftPad = 5 - (bits - rightPad);

                sampleValue = valueOfCurSelectedByteAtFirst;

                if (leftPad > 0) {
                    sampleValue = (this.bytes[byteIndex + 1] & ((2 << (leftPad - 1)) - 1)) | (sampleValue << leftPad);
                }

                for (int b = 0; b < barsOfSample; b++) {
                    int x = dp(3) * barNum;
                    float left = x;
                    // Amplitude 31 maps to 28 dp. The minimum of 1 keeps silent samples visible.
                    float barHeight = Math.max(1F, (VISUALIZER_HEIGHT * sampleValue) / (float) ((1 << 5) - 1));
                    float top = dp(VISUALIZER_HEIGHT - barHeight) + ybase;
                    float right = x + dp(2);
                    float bottom = ybase + dp(VISUALIZER_HEIGHT);

                    // The noise check comes first, so the noise colour wins over the play colour.
                    // An empty interval (none set yet, both 0) colours no bar.
                    if (_noiseStartX < _noiseEndX && left >= _noiseStartX && left <= _noiseEndX) {
                        canvas.drawRect(left, top, right, bottom, noiseStatePainting);
                    } else if (left < playedWidth && x + dp(2) < playedWidth) {
                        canvas.drawRect(left, top, right, bottom, playedStatePainting);
                    } else {
                        canvas.drawRect(left, top, right, bottom, notPlayedStatePainting);
                        // A bar straddling the play position is drawn wholly in the play colour
                        // over the grey.
                        if (left < playedWidth) {
                            canvas.drawRect(left, top, right, bottom, playedStatePainting);
                        }
                    }
                    barNum++;
                }
            }
            currentSample = nextSample;
        }
    }

    /**
     * Rounds up, so any positive value gives at least 1 px. At density 2.625, dp(3) is 8.
     */
    public int dp(float value) {
        if (value == 0) {
            return 0;
        }
        return (int) Math.ceil(getContext().getResources().getDisplayMetrics().density * value);
    }
}
