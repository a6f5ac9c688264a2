/*
 * Lays out a PlayerVisualizerView at 300 by 100 pixels, gives it 40 full-scale amplitudes, a play
 * position of half and a noise interval from 0.7 to 0.8, then draws it onto a Canvas that records
 * the left edge and paint colour of each drawRect. Every recorded bar is then compared with the
 * colour its position calls for.
 */
package com.valvozo.videonoisecleaner.UiUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.valvozo.videonoisecleaner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.TreeMap;

/** The waveform: noise bars in the noise colour, played bars in the play colour, the rest grey. */
@RunWith(RobolectricTestRunner.class)
public class PlayerVisualizerViewTest {

    @Test
    public void drawsPlayedNoiseAndRemainingBarsInTheirColours() {
        Context context = RuntimeEnvironment.getApplication();
        PlayerVisualizerView view = new PlayerVisualizerView(context);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 100);
        byte[] amplitudes = new byte[40];
        // Every byte is the same full value, so every bar should fill the whole band.
        Arrays.fill(amplitudes, (byte) 0xFF);
        view.updateVisualizer(amplitudes);
        view.updatePlayerPercent(0.5f);
        view.updateVisualizerNoiseInterval(0.7f, 0.8f);

        TreeMap<Float, Integer> barColours = new TreeMap<>();
        // The expected band height in pixels, from the view's own dp conversion.
        int band = view.dp(PlayerVisualizerView.VISUALIZER_HEIGHT);
        view.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                // Keyed by left edge, so a later rect drawn at the same left replaces the colour
                // of an earlier one.
                barColours.put(left, paint.getColor());
                // Full amplitude fills the band in the middle of the view, and no more.
                assertEquals((100 - band) / 2, top, 0);
                assertEquals((100 - band) / 2 + band, bottom, 0);
            }
        });

        // At least one bar for each dp(3) of the 300-pixel width.
        assertTrue(barColours.size() >= 300 / view.dp(3));
        int play = context.getColor(R.color.colorPlay);
        int noise = context.getColor(R.color.colorNoise);
        int grey = context.getColor(R.color.grey);
        for (float left : barColours.keySet()) {
            // Noise spans 0.7 to 0.8 of 300 pixels, that is 210 to 240, and play reaches 0.5 of
            // 300, that is 150: a bar at 225 must be noise, one at 120 play, one at 270 grey.
            int expected = left >= 210 && left <= 240 ? noise : left < 150 ? play : grey;
            assertEquals("bar at " + left, expected, (int) barColours.get(left));
        }
        // Checks that all three colours really occur, so a view drawn in a single colour cannot
        // pass the loop above.
        assertTrue(barColours.containsValue(play) && barColours.containsValue(noise) && barColours.containsValue(grey));
    }
}
