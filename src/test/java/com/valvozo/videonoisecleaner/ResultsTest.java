/*
 * Checks that the Results screen lists cleaned media files and hands them to other apps. The test
 * writes a one-second MP4 and a one-second WAV into the results folder by calling ffmpeg through
 * CleanTest.run, adds an empty hidden .pcm file, presses Results and waits for the listing alert.
 * It then expects one Show and one Share button per media file, that Show starts ACTION_VIEW on
 * the file's content URI with read permission, and that Share starts a chooser around an
 * ACTION_SEND of the file.
 */
package com.valvozo.videonoisecleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.valvozo.videonoisecleaner.DenoisePerformer.FFmpegManipulatorPerformer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** Results lists the cleaned files, not the hidden .pcm ones; Show and Share hand them on. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

    @Test
    public void listsTheResultsAndShowsAndSharesThem() throws Exception {
        MainActivity activity = TestSupport.startMainActivity();
        File folder = FFmpegManipulatorPerformer.getResultsFolder(activity);
        // The folder may not exist yet in the fresh app files of a new test, and ffmpeg cannot
        // write into a missing folder.
        folder.mkdirs();
        File video = new File(folder, "VideoNoiseCleaner_1.mp4");
        File audio = new File(folder, "VideoNoiseCleaner_2.wav");
        // The lavfi test pattern is one second of 64x48 video at 5 frames a second, a real MP4
        // that stays small and quick to make.
        CleanTest.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=d=1:s=64x48:r=5", video.getPath());
        CleanTest.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=d=1", audio.getPath());
        // An empty hidden .pcm file must get no buttons: two media files give two Show and two
        // Share buttons, where listing it too would give three.
        new File(folder, ".VideoNoiseCleaner_3.pcm").createNewFile();

        activity.findViewById(R.id.btn_results).performClick();
        // Right after the click the latest dialog is the progress dialog; it is kept so the test
        // can check that it was dismissed once the results appeared.
        Dialog progress = ShadowDialog.getLatestDialog();
        // waitForAlert idles the looper until the latest alert is no longer a ProgressDialog,
        // failing after 20 seconds.
        AlertDialog results = TestSupport.waitForAlert("the results", 20_000);
        assertFalse(progress.isShowing());
        ArrayList<View> showButtons = new ArrayList<>();
        ArrayList<View> shareButtons = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the search text, ignoring case,
        // so the counts below also catch extra views that contain these words.
        shadowOf(results).getView().findViewsWithText(showButtons, "▶ Show", View.FIND_VIEWS_WITH_TEXT);
        shadowOf(results).getView().findViewsWithText(shareButtons, "Share", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(2, showButtons.size());
        assertEquals(2, shareButtons.size());

        ShadowActivity shadowActivity = shadowOf(activity);
        // Kept in a set because the order in which the two files are listed is not assumed.
        Set<Uri> shown = new HashSet<>();
        for (View show : showButtons) {
            show.performClick();
            Intent view = shadowActivity.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // The read grant is needed for the viewing app to open a content URI it does not own.
            assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            shown.add(view.getData());
        }
        Set<Uri> expected = new HashSet<>();
        expected.add(MainActivity.getExposedUriForFile(video, activity));
        expected.add(MainActivity.getExposedUriForFile(audio, activity));
        assertEquals(expected, shown);
        // The URIs come from the app's FileProvider authority rather than file paths.
        assertTrue(expected.iterator().next().toString().startsWith("content://com.valvozo.videonoisecleaner.provider/"));

        shareButtons.get(0).performClick();
        ShadowActivity.IntentForResult chooser = shadowActivity.getNextStartedActivityForResult();
        // The chooser is started for a result with request code 555.
        assertEquals(555, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        // Only membership is checked for the stream, while the type checked above is video/mp4.
        assertTrue(expected.contains(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }
}
