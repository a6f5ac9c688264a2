/*
 * End-to-end Robolectric tests of Clean. They run real ffmpeg and ffprobe from the host through
 * run, both to make noisy inputs and to inspect the results. The video test checks a 40 s input as
 * a free user. It expects exactly one .mp4 result of about 30 s with no .pcm left over, along with
 * progress logging, the toast, a MediaStore insert, the player switched to the result and the
 * 30-second message. The WAV test checks that audio lands in the Audio collection. PlayerTest and
 * CleanErrorsTest reuse pick and playingUri.
 */
package com.valvozo.videonoisecleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.valvozo.videonoisecleaner.DenoisePerformer.FFmpegManipulatorPerformer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

/** Clean: pick a noisy video, clean it as a free user, get at most 30 s of it back. */
@RunWith(RobolectricTestRunner.class)
public class CleanTest {

    @Test
    public void cleansAPickedVideoAndCutsItTo30SecondsForAFreeUser() throws Exception {
        MainActivity activity = TestSupport.startMainActivity();
        File input = new File(activity.getFilesDir(), "noisy.mp4");
        // Makes a 40 s input from a generated 64x48, 5 fps picture and 40 s of noise, so the free
        // version's 30 s cut has something to cut. -shortest ends at the shorter stream.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=d=40:s=64x48:r=5", "-f", "lavfi",
                "-i", "anoisesrc=d=40:a=0.3:r=48000", "-c:v", "mpeg4", "-c:a", "aac", "-shortest", input.getPath());
        Uri uri = MainActivity.getExposedUriForFile(input, activity);
        // Robolectric's retriever knows only the metadata registered for a source. Registering
        // "40000" makes getLengthSeconds return 40000 / 1000 = 40.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "40000");

        Uri playing = pick(activity, uri);
        // The player was given the same URI that the picker returned.
        assertEquals(uri.toString(), playing.toString());

        activity.findViewById(R.id.btn_clean).performClick();
        // A free user's clean ends in show30secsLimitMessage's alert, and the test waits up to 120
        // s for it.
        AlertDialog message = TestSupport.waitForAlert("the free version's message", 120_000);
        assertTrue(activity.findViewById(R.id.btn_clean).isEnabled());

        File[] results = FFmpegManipulatorPerformer.getResultsFolder(activity).listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, results.length);
        // No intermediate .pcm file may remain in the results folder.
        assertEquals(0, FFmpegManipulatorPerformer.getResultsFolder(activity).listFiles((dir, name) -> name.endsWith(".pcm")).length);
        File result = results[0];
        assertTrue(result.getName().matches("VideoNoiseCleaner_\\d+\\.mp4"));
        String probe = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type:format=duration", "-of", "csv=p=0", result.getPath());
        assertTrue(probe, probe.contains("audio") && probe.contains("video"));
        // With csv=p=0, ffprobe prints one line per stream type and one line for the duration. The
        // first line made only of digits and dots is the duration.
        double seconds = Double.parseDouble(probe.lines().filter(l -> l.matches("[\\d.]+")).findFirst().get());
        // The result must be cut to 30 s: more than 29 s and at most 30.1 s.
        assertTrue("duration " + seconds, seconds > 29 && seconds <= 30.1);

        assertTrue(ShadowLog.getLogsForTag("progress").stream().anyMatch(l -> l.msg.matches("Denoising\\.\\.\\.\\d+%")));
        assertTrue(ShadowToast.showedToast("Cleaned! Result file is located in VideoNoiseCleaner folder in the gallery"));
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        assertEquals(result.getName(), resolver.getInsertStatements().get(0).getContentValues().get(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(Uri.fromFile(new File(result.getPath())).toString(), playingUri(activity));
        assertTrue(shadowOf(message).getMessage().toString().contains("first 30 seconds"));
    }

    @Test
    public void cleansAPickedWavIntoTheMusicCollection() throws Exception {
        MainActivity activity = TestSupport.startMainActivity();
        File input = new File(activity.getFilesDir(), "noisy.wav");
        // No duration is registered for this file, so getLengthSeconds returns 0 whether the
        // retriever gives null or throws.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "anoisesrc=d=3:a=0.3:r=48000", input.getPath());
        pick(activity, MainActivity.getExposedUriForFile(input, activity));

        activity.findViewById(R.id.btn_clean).performClick();
        // The alert only marks the end of the run here, and its text isn't checked.
        TestSupport.waitForAlert("the free version's message", 60_000);

        File[] results = FFmpegManipulatorPerformer.getResultsFolder(activity).listFiles((dir, name) -> name.endsWith(".wav"));
        assertEquals(1, results.length);
        assertTrue(run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", results[0].getPath()).contains("audio"));
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        // An audio result is inserted into the primary external Audio collection, not the video
        // one.
        assertEquals(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), insert.getUri());
        assertTrue(ShadowToast.showedToast("Cleaned! Result file is located in VideoNoiseCleaner folder in the gallery"));
        assertTrue(activity.findViewById(R.id.btn_select).isEnabled() && activity.findViewById(R.id.btn_clean).isEnabled());
    }

    /** Select, then the picker's answer; returns what the player was given. */
    static Uri pick(MainActivity activity, Uri uri) {
        activity.findViewById(R.id.btn_select).performClick();
        // Robolectric records the started intent instead of opening a picker.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals(Arrays.asList("video/*", "audio/*"), Arrays.asList(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        // Feeds RESULT_OK with the URI into onActivityResult, as the picker would.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        return Uri.parse(playingUri(activity));
    }

    static String playingUri(MainActivity activity) {
        ViewGroup player = activity.findViewById(R.id.player);
        // Child 0 of the player is its VideoView.
        return shadowOf((android.widget.VideoView) player.getChildAt(0)).getVideoURIString();
    }

    static String run(String... command) throws Exception {
        // Stderr is merged into the output, so ffmpeg's error text ends up in the assertion
        // message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            // The output is read to the end before waitFor, so the process can't stall on a full
            // pipe.
            reader.lines().forEach(line -> output.append(line).append('\n'));
        }
        // A non-zero exit code fails the test and shows the collected output.
        assertEquals(output.toString(), 0, process.waitFor());
        return output.toString();
    }
}
