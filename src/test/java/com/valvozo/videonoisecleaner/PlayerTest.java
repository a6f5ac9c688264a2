/*
 * Replaces the player's callback with a dynamic Proxy that records each method name and forwards
 * the call to MainActivity. The test then drives every event in turn: prepared, Play, Pause,
 * completion, error, Retry and Submit. Along the way it checks the VideoView state, the error
 * alert's text and the picker intent. It also checks that Submit starts a clean with a
 * ProgressDialog that ends in an alert. Finally it checks the exact order of the recorded calls.
 */
package com.valvozo.videonoisecleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import com.valvozo.videonoisecleaner.Player.EasyVideoCallback;
import com.valvozo.videonoisecleaner.Player.EasyVideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The preview player tells MainActivity of each event, and MainActivity acts on them. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Test
    public void thePlayerReportsItsEventsToMainActivity() throws Exception {
        MainActivity activity = TestSupport.startMainActivity();
        EasyVideoPlayer player = activity.findViewById(R.id.player);
        List<String> calls = new ArrayList<>();
        // The Proxy still forwards to the activity, so MainActivity's reactions take place as
        // usual while the calls are recorded.
        player.setCallback((EasyVideoCallback) Proxy.newProxyInstance(EasyVideoCallback.class.getClassLoader(),
                new Class<?>[]{EasyVideoCallback.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.invoke(activity, args);
                }));
        File file = new File(activity.getFilesDir(), "notes.txt");
        // A single non-media byte, so the clean that Submit starts ends in an error alert.
        Files.write(file.toPath(), new byte[]{1});
        // pick leads to setSource, which records onPreparing as the first call.
        CleanTest.pick(activity, MainActivity.getExposedUriForFile(file, activity));
        ShadowVideoView video = shadowOf((VideoView) player.getChildAt(0));

        // With a null MediaPlayer, no buffering listener is installed, so onBuffering is absent
        // from the expected list.
        video.getOnPreparedListener().onPrepared(null);
        // The toggle's label changes after each click, so it is looked up as "Play" first and then
        // as "Pause".
        button(player, "Play").performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        button(player, "Pause").performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        video.getOnCompletionListener().onCompletion(null);
        // what 1 and extra 0 give the message "Cannot play this file (error 1, 0)".
        video.getOnErrorListener().onError(null, 1, 0);
        // Lets work posted to the main looper run before the alert is looked up.
        TestSupport.idleMainLooper();
        assertEquals("Cannot play this file (error 1, 0)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        button(player, "Retry").performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        // Clean is still enabled here, because the error alert's reset found no running clean and
        // returned early. So onSubmit starts a clean.
        button(player, "Submit").performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Waits up to 20 s for the clean's error alert.
        TestSupport.waitForAlert("the clean to end", 20_000);

        assertEquals(Arrays.asList("onPreparing", "onPrepared", "onStarted", "onPaused", "onCompletion", "onError", "onRetry", "onSubmit"), calls);
    }

    private static Button button(EasyVideoPlayer player, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches labels that contain the text, ignoring case, and the first
        // match is taken.
        player.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return (Button) found.get(0);
    }
}
