/*
 * Shows the purchase screen: each time it is shown it sets its layout, warns and restarts billing
 * setup if the IapManager singleton is not initialized, then wires every button and fills in
 * prices. Purchase buttons first ask IapManager for the current purchase, so a lifetime owner is
 * never sent into a new subscription and a subscriber is kept from the lifetime purchase.
 * Subscriptions are bought by offer index, found by matching a period word against the
 * subscription SKU's offers. All billing state lives in IapManager; the dialog keeps only view
 * references and the owning activity.
 */
package com.valvozo.videonoisecleaner;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/** Dialog offering the pro subscriptions and the lifetime purchase. */
public class IapDialog extends AlertDialog {
    /**
     * View references are assigned in initButtons and stay null until show() has run.
     */
    private View _buyWeeklyButton;
    private View _buyMonthlyButton;
    private View _buyYearlyButton;
    private View _buyLifetimeButton;
    private View _cancelSubscriptionButton;


    private View _restorePurchasesButton;

    private View _closeButton;

    private View _privacyPolicyButton;
    /**
     * Used as the context for toasts and the resource lookup, and passed to IapManager when a
     * purchase flow is started.
     */
    private Activity _activity;

    protected IapDialog(Activity activity, int theme) {
        super(activity, theme);
        _activity = activity;
    }

    /**
     * The layout is set after super.show() so it replaces the alert's own content, and initButtons
     * comes last because every findViewById there needs that layout in place.
     */
    public void show() {

        super.show();

        setContentView(R.layout.iap_dialog);

        // Setup is only restarted, not awaited, so the buttons and prices below are still wired
        // using whatever IapManager can return at this moment.
        if(!IapManager.getInstance().isInitialized()) {
            Toast toast = Toast.makeText(_activity,"Error showing purchases, please connect to internet and open purchases screen again", Toast.LENGTH_LONG);
            toast.show();
            IapManager.getInstance().initBillingManager();
        }

        initButtons();
    }



    /**
     * Called on each show(), so listeners and price texts are set again every time the dialog
     * opens.
     */
    private void initButtons() {
        _closeButton = findViewById(R.id.btn_close_iap_dialog);
        _closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissOnlyIfShowing();
            }
        });

        // The weekly, monthly and yearly handlers differ only in the period word used to pick an
        // offer from the subscription SKU.
        _buyWeeklyButton = findViewById(R.id.buy_weekly_button);
        _buyWeeklyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Purchase a subscription
                String purchaseSubscriptionSku = "videonoisecleaner_subscription_pro" ;
                String currentPurchasedItem = IapManager.getInstance().getCurrentPurchaseWithNetwork();
                String subStringToMatch = "weekly";

                // The current purchase is fetched before the offer lookup, so an owner of
                // "videonoisecleaner_pro" gets only the toast and no billing flow starts.
                if (currentPurchasedItem != null && currentPurchasedItem.equals("videonoisecleaner_pro")) {
                    Toast toast = Toast.makeText(_activity,"You already purchased the lifetime pro version.", Toast.LENGTH_LONG);
                    toast.show();

                } else {

                    // Returns the index of the first offer whose text contains "weekly"; -1 means
                    // no offer matched, for example when offers have not been loaded yet.
                    int offerNum = IapManager.getInstance().getFirstSubscriptionOfferIndexContainingString(purchaseSubscriptionSku, subStringToMatch);

                    if(offerNum == -1) { // Display error, user should restart or try again later
                        Toast toast = Toast.makeText(_activity,"Error fetching subscription info, please restart the app or try again later.", Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    // The index, not an offer id, is what subscribe() receives, so it must come
                    // from the same SKU's offer list.
                    IapManager.getInstance().subscribe(_activity, offerNum );
                }

            }
        });

        _buyMonthlyButton = findViewById(R.id.buy_monthly_button);
        _buyMonthlyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Purchase a subscription
                String purchaseSubscriptionSku = "videonoisecleaner_subscription_pro" ;
                String subStringToMatch = "monthly";
                String currentPurchasedItem = IapManager.getInstance().getCurrentPurchaseWithNetwork();

                if (currentPurchasedItem != null && currentPurchasedItem.equals("videonoisecleaner_pro")) {
                    Toast toast = Toast.makeText(_activity,"You already purchased the lifetime pro version.", Toast.LENGTH_LONG);
                    toast.show();

                } else {


                    // Same lookup as the weekly button with "monthly"; a -1 result shows the error
                    // toast and starts no purchase.
                    int offerNum = IapManager.getInstance().getFirstSubscriptionOfferIndexContainingString(purchaseSubscriptionSku, subStringToMatch);

                    if(offerNum == -1) { // Display error, user should restart or try again later
                        Toast toast = Toast.makeText(_activity,"Error fetching subscription info, please restart the app or try again later.", Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    IapManager.getInstance().subscribe(_activity, offerNum);
                }

            }
        });


        _buyYearlyButton = findViewById(R.id.buy_yearly_button);
        _buyYearlyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Purchase a subscription
                String purchaseSubscriptionSku = "videonoisecleaner_subscription_pro" ;
                String subStringToMatch = "yearly";
                String currentPurchasedItem = IapManager.getInstance().getCurrentPurchaseWithNetwork();

                if (currentPurchasedItem != null && currentPurchasedItem.equals("videonoisecleaner_pro")) {
                    Toast toast = Toast.makeText(_activity,"You already purchased the lifetime pro version.", Toast.LENGTH_LONG);
                    toast.show();

                } else {

                    // Same lookup with "yearly"; on -1 the handler returns before subscribe() is
                    // called.
                    int offerNum = IapManager.getInstance().getFirstSubscriptionOfferIndexContainingString(purchaseSubscriptionSku, subStringToMatch);

                    if(offerNum == -1) { // Display error, user should restart or try again later
                        Toast toast = Toast.makeText(_activity,"Error fetching subscription info, please restart the app or try again later.", Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    IapManager.getInstance().subscribe(_activity, offerNum);
                }

            }
        });



        // The lifetime button has three outcomes: lifetime already owned gives a toast, an active
        // subscription asks the user to cancel it, and anything else, including null, starts the
        // lifetime purchase.
        _buyLifetimeButton = findViewById(R.id.buy_lifetime_button);
        _buyLifetimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Lifetime purchase
                String currentPurchasedItem = IapManager.getInstance().getCurrentPurchaseWithNetwork();

                if (currentPurchasedItem != null && currentPurchasedItem.equals("videonoisecleaner_pro")) {
                    Toast toast = Toast.makeText(_activity,"You already purchased the lifetime pro version.", Toast.LENGTH_LONG);
                    toast.show();
                } else if (currentPurchasedItem != null && currentPurchasedItem.equals("videonoisecleaner_subscription_pro")) {
                    Toast toast = Toast.makeText(_activity,"Please cancel your weekly/monthly/yearly subscription first.", Toast.LENGTH_LONG);
                    toast.show();
                }
                else {
                    IapManager.getInstance().purchaseLifetime(_activity);
                }
            }
        });






        // Restore, cancel and privacy buttons make no ownership checks and just forward the tap.
        _restorePurchasesButton = findViewById(R.id.restore_purchases_button);
        _restorePurchasesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                IapManager.getInstance().restorePurchases();
            }
        });

        _cancelSubscriptionButton = findViewById(R.id.buy_cancel_subscription_btn);
        _cancelSubscriptionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                IapManager.getInstance().cancelSubscriptionInGooglePlayStore();
            }
        });

        _privacyPolicyButton = findViewById(R.id.buy_privacy_policy_btn);
        _privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPrivacyPolicyOrTerms(true);
            }
        });

        // Show purchase prices
        TextView weeklyTv = findViewById(R.id.buy_weekly_subtitle);
        SpannableString weeklySubscriptionPriceStr = IapManager.getInstance().getPrice("videonoisecleaner_subscription_pro", "weekly");
        weeklyTv.setText(weeklySubscriptionPriceStr);

        // A price text containing "Then" marks an introductory offer, so the card title is
        // replaced; monthly has no such check and keeps its layout title.
        if(weeklySubscriptionPriceStr.toString().contains("Then")) {
            TextView weeklyTitleTv = findViewById(R.id.buy_weekly_title);
            weeklyTitleTv.setText("Free 3-Day Trial");
        }

        TextView monthlyTv = findViewById(R.id.buy_monthly_subtitle);
        SpannableString monthlySubscriptionPriceStr =  IapManager.getInstance().getPrice("videonoisecleaner_subscription_pro", "monthly");
        monthlyTv.setText(monthlySubscriptionPriceStr);

        TextView yearlyTv = findViewById(R.id.buy_yearly_subtitle);
        SpannableString yearlySubscriptionPriceStr = IapManager.getInstance().getPrice("videonoisecleaner_subscription_pro", "yearly");
        yearlyTv.setText(yearlySubscriptionPriceStr);

        if(yearlySubscriptionPriceStr.toString().contains("Then")) {
            TextView yearlyTitleTv = findViewById(R.id.buy_yearly_title);
            yearlyTitleTv.setText("Free 3-Day Trial");
        }

        TextView lifetimeTv = findViewById(R.id.buy_lifetime_subtitle);
        // The lifetime price is read from the one-time SKU with "lifetime" as its period key.
        SpannableString lifeTimeProPriceStr = IapManager.getInstance().getPrice("videonoisecleaner_pro", "lifetime");
        lifetimeTv.setText(lifeTimeProPriceStr);

        TextView weeklyBoughtTv = findViewById(R.id.weekly_owned_tick);
        TextView monthlyBoughtTv = findViewById(R.id.monthly_owned_tick);
        TextView yearlyBoughtTv = findViewById(R.id.yearly_owned_tick);
        TextView lifetimeBoughtTv = findViewById(R.id.lifetime_owned_tick);

        // All owned ticks are hidden on every show, and nothing in this class makes them visible
        // again.
        weeklyBoughtTv.setVisibility(View.INVISIBLE);
        monthlyBoughtTv.setVisibility(View.INVISIBLE);
        yearlyBoughtTv.setVisibility(View.INVISIBLE);
        lifetimeBoughtTv.setVisibility(View.INVISIBLE);

        // Runs after the prices so the title reflects the purchase state as it is when the dialog
        // opens.
        updatePurchaseStateView();
    }

    /**
     * Public so it can be called again after a purchase changes the state while the dialog is
     * open.
     */
    public void updatePurchaseStateView() {

        // Show current purchase state
        TextView purchaseStateTextView = findViewById(R.id.tvTitle);
        // The title view may be absent, in which case nothing is changed.
        if(purchaseStateTextView != null) {
            boolean isPro = IapManager.getInstance().isProWithNetwork();
            // Only the pro case changes the text; a non-pro result leaves the title from the
            // layout, or an earlier pro text, untouched.
            if(isPro) {
                purchaseStateTextView.setText("♕ YOU ARE PRO! ♕");
            }
        }
    }

    /**
     * Checking isShowing() first means the close button does nothing on a dialog that is already
     * hidden.
     */
    public void dismissOnlyIfShowing() {
        try {
            if(isShowing()) {
                dismiss();
            }
        } catch(IllegalArgumentException e) {
            Log.d("iap_dialog", e.toString());
        }
    }

    private void showPrivacyPolicyOrTerms(boolean isPrivacy) {
        // The privacy text is a string resource parsed as HTML, so links inside it become spans.
        Spanned privacy_policy = Html.fromHtml(_activity.getResources().getString(R.string.privacy_policy_str));
        AlertDialog d = new AlertDialog.Builder(_activity)
                .setPositiveButton(android.R.string.ok, null)
                .setMessage(privacy_policy)
                .create();
        // The movement method is set after show() because the message TextView exists only then;
        // it makes the HTML links tappable.
        d.show();
        ((TextView)d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }
}
