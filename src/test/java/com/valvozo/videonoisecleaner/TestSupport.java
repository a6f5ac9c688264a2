package com.valvozo.videonoisecleaner;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Map;

/** Starts MainActivity as the launcher does, and waits for the work of its worker threads. */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * Statics outlive a test, unlike its files folder: each test starts the app afresh, with no
     * IapManager yet and no FileProvider roots of an earlier test.
     */
    static MainActivity startMainActivity() throws Exception {
        return startMainActivityController().get();
    }

    static ActivityController<MainActivity> startMainActivityController() throws Exception {
        Field instance = IapManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleMainLooper();
        return controller;
    }

    static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until an alert other than the progress dialog (itself an AlertDialog)
     * is the latest, and returns it.
     */
    static AlertDialog waitForAlert(String what, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idleMainLooper();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (!(latest instanceof ProgressDialog)) {
                return latest;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
