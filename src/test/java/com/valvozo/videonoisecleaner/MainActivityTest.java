package com.valvozo.videonoisecleaner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
