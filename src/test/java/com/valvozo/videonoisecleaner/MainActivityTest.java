/*
 * Robolectric tests of startup. After TestSupport.startMainActivity, IapManager has an instance,
 * Clean is enabled and the user isn't pro, since billing is unavailable under the test runner. The
 * second test turns the screen to landscape and requires the same activity instance to survive
 * with Clean still enabled.
 */
package com.valvozo.videonoisecleaner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: MainActivity opens, billing answers (unavailable here) and Clean is enabled. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndEnablesCleanOnceBillingHasAnswered() throws Exception {
        MainActivity activity = TestSupport.startMainActivity();

        assertTrue(IapManager.isInstanceInitialized());
        assertTrue(activity.findViewById(R.id.btn_clean).isEnabled());
        assertFalse(IapManager.getInstance().isProWithNetwork());
    }

    @Test
    public void keepsTheSameScreenAndCleanEnabledWhenTurnedToLandscape() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.startMainActivityController();
        MainActivity activity = controller.get();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;

        // If the change recreated the activity, controller.get() would return a new instance and
        // assertSame would fail.
        controller.configurationChange(landscape);
        // Lets work posted during the configuration change run before the checks.
        TestSupport.idleMainLooper();

        assertSame(activity, controller.get());
        assertTrue(controller.get().findViewById(R.id.btn_clean).isEnabled());
    }
}
