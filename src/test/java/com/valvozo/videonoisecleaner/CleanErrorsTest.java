/*
 * Robolectric tests of Clean's failure paths. With nothing picked, Clean only shows a toast. A
 * file of non-media bytes ends in one of two error alerts, depending on its name.
 * cleanAndWaitForAlert writes the file, picks it through CleanTest.pick, clicks Clean and waits up
 * to 60 s for an alert. It then checks that Select and Clean are both enabled again.
 */
package com.valvozo.videonoisecleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Clean's error paths end in the app's alerts, and the screen is usable again. */
@RunWith(RobolectricTestRunner.class)
public class CleanErrorsTest {

    @Test
    public void cleanWithNothingPickedAsksForAFile() throws Exception {
        MainActivity activity = TestSupport.startMainActivity();

        activity.findViewById(R.id.btn_clean).performClick();
        // Lets any work posted to the main looper run before the toast is checked.
        TestSupport.idleMainLooper();

        assertEquals("Please select a video or audio file first", ShadowToast.getTextOfLatestToast());
        // No alert appears, because clean returns before the thread and the progress dialog are
        // created.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aFileOfAnUnsupportedTypeEndsInTheErrorAlert() throws Exception {
        AlertDialog alert = cleanAndWaitForAlert("notes.txt");

        assertEquals("Error", shadowOf(alert).getTitle().toString());
        assertEquals("Cannot process video, please try again or use another video", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void aFileThatFFmpegCannotReadEndsInTheProcessingAlert() throws Exception {
        AlertDialog alert = cleanAndWaitForAlert("broken.mp4");

        assertEquals("Error", shadowOf(alert).getTitle().toString());
        assertEquals("Error processing video, please try with another video file", shadowOf(alert).getMessage().toString());
    }

    private static AlertDialog cleanAndWaitForAlert(String fileName) throws Exception {
        MainActivity activity = TestSupport.startMainActivity();
        File file = new File(activity.getFilesDir(), fileName);
        // Both tests write the same bytes. Per the assertions, ".txt" ends in "Cannot process
        // video..." and ".mp4" ends in "Error processing video...".
        Files.write(file.toPath(), "this is no media".getBytes(StandardCharsets.UTF_8));
        CleanTest.pick(activity, MainActivity.getExposedUriForFile(file, activity));

        activity.findViewById(R.id.btn_clean).performClick();
        AlertDialog alert = TestSupport.waitForAlert("an alert", 60_000);

        // The alert path ran methodsToDoAfterFfmpegFinished, which enables both buttons again.
        assertTrue(activity.findViewById(R.id.btn_clean).isEnabled());
        assertTrue(activity.findViewById(R.id.btn_select).isEnabled());
        return alert;
    }
}
