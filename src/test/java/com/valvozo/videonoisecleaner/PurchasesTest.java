/*
 * Opens MainActivity's purchases dialog under Robolectric and checks the answer each of its
 * controls gives when billing has nothing to offer, then checks that the 30-second limit message
 * leads to the same dialog. Each test starts through TestSupport.startMainActivity, which clears
 * the IapManager singleton first, so billing state from one test never carries into the other.
 * Toasts, dialogs and started intents are all read back from Robolectric's shadows, and the main
 * looper is idled after each action so that work the action posted there has run before anything
 * is checked.
 */
package com.valvozo.videonoisecleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The purchases dialog with billing unavailable, as it is with no Play Store. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    @Test
    public void everyControlOfThePurchasesDialogAnswersWithBillingUnavailable() throws Exception {
        MainActivity activity = TestSupport.startMainActivity();

        activity.findViewById(R.id.btn_go_pro).performClick();
        // The latest dialog is taken straight after the click and cast to IapDialog; the looper is
        // idled only afterwards, so what the dialog posted while opening has run before the first
        // checks.
        IapDialog dialog = (IapDialog) ShadowDialog.getLatestDialog();
        TestSupport.idleMainLooper();
        assertTrue(dialog.isShowing());
        assertTrue(ShadowToast.showedToast("Error showing purchases, please connect to internet and open purchases screen again"));
        // All four price subtitles, three subscriptions and the lifetime item, must show the same
        // placeholder when no product details arrived.
        for (int price : new int[]{R.id.buy_weekly_subtitle, R.id.buy_monthly_subtitle, R.id.buy_yearly_subtitle, R.id.buy_lifetime_subtitle}) {
            assertEquals("UNAVAILABLE PRICE", ((TextView) dialog.findViewById(price)).getText().toString());
        }

        for (int subscription : new int[]{R.id.buy_weekly_button, R.id.buy_monthly_button, R.id.buy_yearly_button}) {
            // Reset before each click, so the check sees only the toast of this button and not one
            // left over from the previous button.
            ShadowToast.reset();
            dialog.findViewById(subscription).performClick();
            assertEquals("Error fetching subscription info, please restart the app or try again later.", ShadowToast.getTextOfLatestToast());
        }
        // The lifetime button fails with a different message from the three subscription buttons.
        assertToast("Billing is not ready yet. Please try again in a few seconds.", () -> dialog.findViewById(R.id.buy_lifetime_button).performClick());
        assertToast("You have no purchases to restore.", () -> dialog.findViewById(R.id.restore_purchases_button).performClick());
        // No control in the dialog reaches this debug consume, so it is called directly on the
        // singleton.
        assertToast("Could not query purchases to consume.", () -> IapManager.getInstance().consumeLifetimePurchaseForDebug());
        // With no purchases fetched, the network check must not grant PRO.
        assertFalse(IapManager.getInstance().isProWithNetwork());

        dialog.findViewById(R.id.buy_cancel_subscription_btn).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so later checks of
        // started activities do not see this one again.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?sku=videonoisecleaner_subscription_pro&package=com.valvozo.videonoisecleaner",
                store.getDataString());

        dialog.findViewById(R.id.buy_privacy_policy_btn).performClick();
        // The privacy policy opens as a separate AlertDialog, so the latest alert, not the
        // purchases dialog, is the one read.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Privacy Policy"));

        // Granting the lifetime feature directly gives the thank-you toast, and the dialog title
        // afterwards reads as checked on the next line.
        assertToast("Thank you for going PRO!", () -> activity.startPurchasedItem(IapManager.PRO_LIFETIME_FEATURE_NAME));
        assertEquals("Go PRO: clean whole files", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());

        dialog.findViewById(R.id.btn_close_iap_dialog).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theFreeVersionsMessageOffersThePurchasesDialog() throws Exception {
        MainActivity activity = TestSupport.startMainActivity();

        // The free version's limit message is an AlertDialog whose positive button opens the
        // purchases dialog.
        activity.show30secsLimitMessage();
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(message).getMessage().toString().contains("first 30 seconds"));
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so the dialog opened by the button is shown before it is taken as the latest.
        TestSupport.idleMainLooper();

        Dialog purchases = ShadowDialog.getLatestDialog();
        // The instanceof check fails the test if some other dialog, such as the message itself, is
        // still the latest.
        assertTrue(purchases instanceof IapDialog && purchases.isShowing());
    }

    /**
     * Clears earlier toasts, runs the action, then idles the main looper, so a toast the action
     * posts there is the latest one before it is compared.
     */
    private static void assertToast(String text, Runnable action) {
        ShadowToast.reset();
        action.run();
        TestSupport.idleMainLooper();
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
