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

    private Paint playedStatePainting = new Paint();
    private Paint notPlayedStatePainting = new Paint();
    private Paint noiseStatePainting = new Paint();
    /**
     * After an update these hold pixel x positions, not percentages.
     */
    private float _noiseStartPercent, _noiseEndPercent;

    private byte[] bytes;
    private float denseness;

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
        playedStatePainting.setStrokeWidth(1f);
        playedStatePainting.setAntiAlias(true);
        playedStatePainting.setColor(ContextCompat.getColor(getContext(), R.color.grey));

        notPlayedStatePainting.setStrokeWidth(1f);
        notPlayedStatePainting.setAntiAlias(true);
        notPlayedStatePainting.setColor(ContextCompat.getColor(getContext(), R.color.colorPlay));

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
        denseness = (int) Math.ceil(width * percentRange);
        if (denseness < 0) {
            denseness = 0;
        } else if (denseness > width) {
            denseness = width;
        }
        invalidate();
    }

    public void updateVisualizerNoiseInterval(float startRange, float endRange) {
        // Start and end are not ordered. If start exceeds end, no bar gets the noise colour.
        this._noiseStartPercent = (int) Math.ceil(width * startRange);
        if (_noiseStartPercent < 0) {
            _noiseStartPercent = 0;
        } else if (_noiseStartPercent > width) {
            _noiseStartPercent = width;
        }
        this._noiseEndPercent = (int) Math.ceil(width * endRange);
        if (_noiseEndPercent < 0) {
            _noiseEndPercent = 0;
        } else if (_noiseEndPercent > width) {
            _noiseEndPercent = width;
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
        int w = this.width / dp(3);

        float barCounter = w;
        if (barCounter <= 0.1f) {
            return;
        }

        // Each byte holds 8/5 samples, so 10 bytes give 16 samples. A trailing partial sample is
        // dropped, so every sample's bits lie inside the array.
        final int bytesCount = this.bytes.length * 8 / 5;
        // Below 1, each sample spans several bars. Above 1, samples between drawn ones are
        // skipped.
        final float bytesPerBar = bytesCount / barCounter;
        final int ybase = (height - dp(VISUALIZER_HEIGHT)) / 2;

        int currentByte = 0;
        int nextByte = 0;
        int byteCount = 0;
        int barNum = 0;
        float nextBarProgressLimit = 0.0f;

        // Cuts the track in a line of equally sized zones, based on how many amplitude samples should be drawn
        for (int zoneIndex = 0; zoneIndex < bytesCount; zoneIndex++) {
            // if this selected byte is the current zone to be drawn (to support fraction-based zone index)
            if (zoneIndex == currentByte) {
                // find the next sample index and count how many bars this sample covers
                nextByte = currentByte;
                byteCount = 0;

                // advance one bar at a time until the sample index changes
                while (nextByte == currentByte) {
                    // fraction progress to allow a particular byte zone, with rounding errors
                    nextBarProgressLimit += bytesPerBar;

                    // whole progress limit is still ok with respect to current zone?
                    nextByte = (int) nextBarProgressLimit;

                    // one more bar for this sample
                    byteCount++;
                }
                int currentByteValue;

                // unpack the 5-bit amplitude sample at this index, which may span two bytes
                int totalBitsPerByte = zoneIndex * 5;
                int bits = 8;
                int correct = totalBitsPerByte / bits;
                int rightPad = totalBitsPerByte - correct * bits;

                // (2 << (n-1)) - 1 equals 2^n - 1, which masks off the sign-extended bits of the
                // shifted byte.
                int valueOfCurSelectedByteAtFirst = (this.bytes[correct] >> rightPad) & (2 << (Math.min(5, bits - rightPad) - 1)) - 1;
                int leftPad = 5 - (bits - rightPad);

                currentByteValue = (byte) valueOfCurSelectedByteAtFirst;

                if (leftPad > 0) {
                    currentByteValue = (byte) ((this.bytes[correct + 1] & ((2 << (leftPad - 1)) - 1)) | (byte) (currentByteValue << leftPad));
                }

                for (int b = 0; b < byteCount; b++) {
                    int x = dp(3) * barNum;
                    float left = x;
                    // Amplitude 31 maps to 28 dp. The minimum of 1 keeps silent samples visible.
                    float barHeight1 = Math.max(1F, (VISUALIZER_HEIGHT * currentByteValue) / (float) ((1 << 5) - 1));
                    float top = dp(VISUALIZER_HEIGHT - barHeight1) + ybase;
                    float right = x + dp(2);
                    float bottom = ybase + dp(VISUALIZER_HEIGHT);

                    // The noise check comes first, so the noise colour wins over the play colour.
                    // An empty interval (none set yet, both 0) colours no bar.
                    if (_noiseStartPercent < _noiseEndPercent && left >= _noiseStartPercent && left <= _noiseEndPercent) {
                        canvas.drawRect(left, top, right, bottom, noiseStatePainting);
                    } else if (left < denseness && x + dp(2) < denseness) {
                        canvas.drawRect(left, top, right, bottom, notPlayedStatePainting);
                    } else {
                        canvas.drawRect(left, top, right, bottom, playedStatePainting);
                        // A bar straddling the play position is drawn wholly in the play colour
                        // over the grey.
                        if (left < denseness) {
                            canvas.drawRect(left, top, right, bottom, notPlayedStatePainting);
                        }
                    }
                    barNum++;
                }
            }
            currentByte = nextByte;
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
