/*
 * Calls the native denoisePcmJNI directly on a file of seeded Gaussian noise in raw 48 kHz mono
 * 16-bit little-endian samples. It runs three amounts and compares the energy of each output after
 * its first second. Amount 0 must return the input byte for byte. Higher amounts must lower the
 * energy by the stated factors, and the output length must match the input's.
 */
package com.valvozo.videonoisecleaner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.valvozo.videonoisecleaner.DenoisePerformer.DenoisePerformer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;

/** denoisePcmJNI: 48 kHz mono s16le in, the same length out, less noise the higher the amount. */
@RunWith(RobolectricTestRunner.class)
public class NativeDenoiseTest {

    private static final int SAMPLE_RATE = 48000;

    @Test
    public void lowersTheNoiseMoreTheHigherTheAmountAndAmountZeroLeavesIt() throws Exception {
        MainActivity activity = TestSupport.startMainActivity();
        File pcm = new File(activity.getFilesDir(), "noisy.pcm");
        // 4 s × 48000 samples × 2 bytes = 384000 bytes, plus 123 more samples (246 bytes), so the
        // length isn't a whole number of seconds.
        ByteBuffer noise = ByteBuffer.allocate(4 * SAMPLE_RATE * 2 + 2 * 123).order(ByteOrder.LITTLE_ENDIAN);
        // The fixed seed 7 gives the same noise on every run.
        Random random = new Random(7);
        while (noise.hasRemaining()) {
            noise.putShort((short) (random.nextGaussian() * 3000));
        }
        Files.write(pcm.toPath(), noise.array());
        DenoisePerformer performer = new DenoisePerformer(activity, Uri.fromFile(pcm), false,
                new AdProgressDialog(activity, activity), 4, 0);

        byte[] unchanged = denoise(performer, pcm, 0);
        byte[] mild = denoise(performer, pcm, 20);
        byte[] strong = denoise(performer, pcm, 80);

        assertArrayEquals(noise.array(), unchanged);
        assertEquals(noise.array().length, strong.length);
        double input = energyAfterFirstSecond(noise.array());
        assertTrue(energyAfterFirstSecond(mild) < input / 2);
        // Amount 20 must at least halve the input's energy, and amount 80 must go below a tenth of
        // amount 20's energy.
        assertTrue(energyAfterFirstSecond(strong) < energyAfterFirstSecond(mild) / 10);
    }

    private static byte[] denoise(DenoisePerformer performer, File pcm, int amount) throws Exception {
        String result = performer.denoisePcmJNI(pcm.getPath(), amount);
        // Each call writes to the same path + "_res.pcm", so each result is read right after its
        // own call, before the next call overwrites it.
        assertEquals(pcm.getPath() + "_res.pcm", result);
        return Files.readAllBytes(new File(result).toPath());
    }

    private static double energyAfterFirstSecond(byte[] pcm) {
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        // Skips 48000 samples, which is 96000 bytes.
        samples.position(SAMPLE_RATE * 2);
        double energy = 0;
        // A trailing odd byte would be left out of the sum.
        while (samples.remaining() >= 2) {
            double sample = samples.getShort();
            energy += sample * sample;
        }
        return energy;
    }
}
