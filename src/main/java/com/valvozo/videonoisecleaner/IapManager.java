/*
 * Tracks whether the user owns the lifetime in-app product or the subscription by running two
 * billing connections side by side. A BillingConnector fetches product details and purchase lists
 * into the four cache fields, and a direct BillingClient launches purchase flows, queries owned
 * purchases and acknowledges them. Both paths write into the locked ownedProductIds set, which
 * getCurrentPurchaseWithNetwork checks before falling back to the cached lists and the connector.
 * init must run before getInstance. Several billing events can release MainActivity's loaded
 * callback, and a flag skips every trigger after the first. getPrice formats prices with a
 * struck-through reference price.
 */
package com.valvozo.videonoisecleaner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import games.moisoni.google_iab.BillingConnector;
import games.moisoni.google_iab.listener.BillingEventListener;
import games.moisoni.google_iab.model.BillingResponse;
import games.moisoni.google_iab.model.ProductInfo;
import games.moisoni.google_iab.model.PurchaseInfo;
import games.moisoni.google_iab.model.SubscriptionOfferDetails;
import games.moisoni.google_iab.status.PurchasedResult;
import games.moisoni.google_iab.type.ErrorType;
import games.moisoni.google_iab.type.ProductType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IapManager {
    public static final String PRO_LIFETIME_FEATURE_NAME = "videonoisecleaner_pro";
    public static final String PRO_SUBSCRIPTION_FEATURE_NAME = "videonoisecleaner_subscription_pro";
    public static final String PACKAGE_NAME = "com.valvozo.videonoisecleaner";
    private static IapManager instance;
    /**
     * Only ever holds the two PRO ids. Every reader and writer locks on the set itself. Entries
     * come from both billing paths and are removed only by queryOwnedProductsDirectly and the
     * consume in onPurchasesQueriedForDebugConsume.
     */
    private final Set<String> ownedProductIds = new HashSet<>();
    public BillingConnector billingConnector;
    /**
     * Keyed by product id. Stays null until onProductsFetched receives an inapp batch; getPrice,
     * getCurrentPurchaseWithNetwork and isInitialized treat null as not loaded yet.
     */
    Map<String, ProductInfo> inAppProducts;
    /**
     * Stored as the connector delivers it for INAPP, and null until that delivery. subsPurchases
     * below is filled the same way for SUBS.
     */
    List<PurchaseInfo> inAppPurchases;
    Map<String, ProductInfo> subsProducts;
    List<PurchaseInfo> subsPurchases;
    /**
     * Guard for callMainActivityAfterAdMethodsIfNotCalledYet. Once true, later load events no
     * longer notify MainActivity.
     */
    boolean _calledAfterAdMethodsAlready = false;
    private MainActivity mainActivity;
    /**
     * Created in checkIfUnavailable and assigned before its connection starts, so it can be
     * non-null while not yet ready. That is why every user checks isReady first.
     */
    private BillingClient ownershipBillingClient;

    private IapManager() {

    }

    /**
     * Only the first call creates the instance and starts billing. Later calls are ignored, so the
     * MainActivity passed first stays in use. mainActivity is assigned before initBillingManager
     * because both billing clients are built with it.
     */
    public static synchronized void init(MainActivity mainActivity) {
        if (instance == null) {
            instance = new IapManager();
            instance.mainActivity = mainActivity;
            instance.initBillingManager();
        }
    }

    /**
     * Throws instead of creating, because an instance without a MainActivity could not build its
     * billing clients.
     */
    public static synchronized IapManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("IapManager not initialized. Call init() first.");
        }
        return instance;
    }

    public static synchronized boolean isInstanceInitialized() {
        return instance != null;
    }

    // Returns the real price followed by a struck-through, higher reference price in brackets.
    public SpannableString getPrice(String product, String subscriptionOfferId) {
        if (inAppProducts == null || subsProducts == null) {
            return SpannableString.valueOf("UNAVAILABLE PRICE");
        } else {
            if (inAppProducts.containsKey(product)) {
                ProductInfo productInfo = inAppProducts.get(product);

                String originalString = productInfo.getOneTimePurchaseOfferFormattedPrice();

                // Micros are divided by one million, then multiplied by 1.33 and truncated. For
                // example 4990000 micros gives 4.99, and 4.99 × 1.33 = 6.6367 truncates to 6. With
                // a currency symbol of $ this produces "$6.00".
                double originalPrice = (double) productInfo.getOneTimePurchaseOfferPriceAmountMicros() / 1000000;
                long newPrice = Double.valueOf(originalPrice * 1.33).longValue();
                String discountedString = Currency.getInstance(productInfo.getOneTimePurchaseOfferPriceCurrencyCode()).getSymbol() + newPrice + ".00";

                // Continuing the example, the text is "$4.99 ($6.00)". The span runs from the
                // first "(" up to, but not including, the first ")". The struck part is therefore
                // "($6.00", and the closing bracket is not struck.
                String fullString = originalString + " (" + discountedString + ")";
                SpannableString spannableString = new SpannableString(fullString);
                int openBracketIndex = spannableString.toString().indexOf("(");
                int closeBracketIndex = spannableString.toString().indexOf(")");
                spannableString.setSpan(new StrikethroughSpan(), openBracketIndex, closeBracketIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                return spannableString;
            } else if (subsProducts.containsKey(product)) {
                ProductInfo productInfo = subsProducts.get(product);

                // Each lookup rescans the offer list for the first base plan id containing
                // subscriptionOfferId. An offer must match, because a null result is dereferenced
                // here.
                String originalString = getFirstObjectContainingString(productInfo.getSubscriptionOfferDetails(), subscriptionOfferId).getPricingPhases().get(0).getFormattedPrice();
                String type = getFirstObjectContainingString(productInfo.getSubscriptionOfferDetails(), subscriptionOfferId).getPricingPhases().get(0).getBillingPeriod();

                // Billing periods are ISO 8601 durations: P1W is a week, P1M a month, P3D three
                // days and P1Y a year. A P3D first phase is treated as a lead-in, and the shown
                // price switches to the second phase with a "Then" prefix. That case needs at
                // least two phases. If the second period is neither P1W nor P1Y, the bare
                // second-phase price is shown.
                if (type.equals("P1W")) {
                    originalString += " / week";
                } else if (type.equals("P1M")) {
                    originalString += " / month";
                } else if (type.equals("P3D")) {
                    originalString = getFirstObjectContainingString(productInfo.getSubscriptionOfferDetails(), subscriptionOfferId).getPricingPhases().get(1).getFormattedPrice();
                    String followingType = getFirstObjectContainingString(productInfo.getSubscriptionOfferDetails(), subscriptionOfferId).getPricingPhases().get(1).getBillingPeriod();
                    if (followingType.equals("P1W")) {
                        originalString = "Then " + originalString + " / week";
                    } else if (followingType.equals("P1Y")) {
                        originalString = "Then " + originalString + " / year";
                    }
                } else if (type.equals("P1Y")) {
                    originalString += " / year";
                }

                // When the offer has more than one phase, the reference price uses the second
                // phase, so an introductory first phase does not set the inflated price.
                int pricingPhaseIndex = 0;
                if (getFirstObjectContainingString(productInfo.getSubscriptionOfferDetails(), subscriptionOfferId).getPricingPhases().size() > 1) {
                    pricingPhaseIndex = 1;
                }

                double originalPrice = (double) getFirstObjectContainingString(productInfo.getSubscriptionOfferDetails(), subscriptionOfferId).getPricingPhases().get(pricingPhaseIndex).getPriceAmountMicros() / 1000000;
                long newPrice = Double.valueOf(originalPrice * 1.33).longValue();
                String discountedString = Currency.getInstance(getFirstObjectContainingString(productInfo.getSubscriptionOfferDetails(), subscriptionOfferId).getPricingPhases().get(pricingPhaseIndex).getPriceCurrencyCode()).getSymbol() + newPrice + ".00";
                // The suffix follows the first phase's period. Anything other than P1W or P1M,
                // including P3D, gets " / year". Example: a P3D phase followed by P1Y at 29990000
                // micros gives "Then $29.99 / year ($39.00 / year)", since 29.99 × 1.33 = 39.8867
                // truncates to 39.
                if (type.equals("P1W")) {
                    discountedString = discountedString + " / week";
                } else if (type.equals("P1M")) {
                    discountedString = discountedString + " / month";
                } else {
                    discountedString = discountedString + " / year";
                }

                String fullString = originalString + " (" + discountedString + ")";
                SpannableString spannableString = new SpannableString(fullString);
                int openBracketIndex = spannableString.toString().indexOf("(");
                int closeBracketIndex = spannableString.toString().indexOf(")");
                spannableString.setSpan(new StrikethroughSpan(), openBracketIndex, closeBracketIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                return spannableString;
            } else {
                Log.d("IapManager", "In app purchase does not exist");
                return SpannableString.valueOf("UNAVAILABLE PRICE");
            }
        }
    }

    /**
     * Returns an index that subscribe can pass to launchBillingFlow, or -1 when subscriptions are
     * not loaded or no base plan matches. product must be a key of subsProducts, because its entry
     * is dereferenced.
     */
    public int getFirstSubscriptionOfferIndexContainingString(String product, String basePlanId) {
        if (subsProducts == null) {
            return -1;
        }

        ProductInfo productInfo = subsProducts.get(product);
        return getFirstObjectIndexContainingString(productInfo.getSubscriptionOfferDetails(), basePlanId);
    }

    private int getFirstObjectIndexContainingString(List<SubscriptionOfferDetails> list, String basePlanId) {
        for (int i = 0; i < list.size(); i++) {
            SubscriptionOfferDetails offer = list.get(i);
            // Matching is by substring, and the first hit wins. A search for "week" also matches a
            // plan id such as "week-trial" if it comes earlier in the list.
            if (offer.getBasePlanId() != null && offer.getBasePlanId().contains(basePlanId)) {
                return i;
            }
        }
        return -1;
    }

    private static SubscriptionOfferDetails getFirstObjectContainingString(List<SubscriptionOfferDetails> list, String basePlanId) {
        for (SubscriptionOfferDetails offer : list) {
            if (offer.getBasePlanId() != null && offer.getBasePlanId().contains(basePlanId)) {
                return offer;
            }
        }
        return null; // Return null if no match is found
    }


    /**
     * Checks sources in a fixed order: the owned set, then the cached connector lists, then the
     * connector's purchased list, then the connector's isPurchased. At each stage lifetime is
     * checked before the subscription. Returns null, with a log, when nothing matched and the
     * product maps are not both loaded yet.
     */
    public String getCurrentPurchaseWithNetwork() {
        if (hasOwnedProduct(PRO_LIFETIME_FEATURE_NAME)) {
            return PRO_LIFETIME_FEATURE_NAME;
        }

        if (hasOwnedProduct(PRO_SUBSCRIPTION_FEATURE_NAME)) {
            return PRO_SUBSCRIPTION_FEATURE_NAME;
        }

        if (hasPurchasedProduct(inAppPurchases, PRO_LIFETIME_FEATURE_NAME)) {
            return PRO_LIFETIME_FEATURE_NAME;
        }

        if (hasPurchasedProduct(subsPurchases, PRO_SUBSCRIPTION_FEATURE_NAME)) {
            return PRO_SUBSCRIPTION_FEATURE_NAME;
        }

        if (billingConnector != null) {
            List<PurchaseInfo> billingPurchases = billingConnector.getPurchasedProductsList();
            if (hasPurchasedProduct(billingPurchases, PRO_LIFETIME_FEATURE_NAME)) {
                return PRO_LIFETIME_FEATURE_NAME;
            }
            if (hasPurchasedProduct(billingPurchases, PRO_SUBSCRIPTION_FEATURE_NAME)) {
                return PRO_SUBSCRIPTION_FEATURE_NAME;
            }
        }

        if (inAppProducts == null || subsProducts == null) {
            Log.d("IapManager", "Bad call to getCurrentPurchaseWithNetwork. Iap Manager has no products yet, probably not initialized yet");
            return null;
        } else {
            if (inAppProducts.containsKey(PRO_LIFETIME_FEATURE_NAME)) {
                ProductInfo productInfo = inAppProducts.get(PRO_LIFETIME_FEATURE_NAME);
                // Reached only after both maps loaded, which happens through the listener of
                // billingConnector. The connector is therefore set by this point.
                PurchasedResult purchasedResult = billingConnector.isPurchased(productInfo);
                if (purchasedResult == PurchasedResult.YES) {
                    return PRO_LIFETIME_FEATURE_NAME;
                }
            }

            if (subsProducts.containsKey(PRO_SUBSCRIPTION_FEATURE_NAME)) {
                ProductInfo productInfo = subsProducts.get(PRO_SUBSCRIPTION_FEATURE_NAME);
                PurchasedResult purchasedResult = billingConnector.isPurchased(productInfo);
                if (purchasedResult == PurchasedResult.YES) {
                    return PRO_SUBSCRIPTION_FEATURE_NAME;
                }
            }

            return null;
        }
    }

    /**
     * Locks the same monitor as every writer of the set.
     */
    private boolean hasOwnedProduct(String productName) {
        synchronized (ownedProductIds) {
            return ownedProductIds.contains(productName);
        }
    }

    private boolean hasPurchasedProduct(List<PurchaseInfo> purchases, String productName) {
        if (purchases == null) return false;
        for (PurchaseInfo purchaseInfo : purchases) {
            if (purchaseInfo.isPurchased() && purchaseInfo.getProducts().contains(productName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only adds ids and never removes them. Ownership learned here lasts until a direct query for
     * that product type or the debug consume clears it. Unpurchased (for example pending) entries
     * are skipped.
     */
    private void rememberPurchasedProducts(List<PurchaseInfo> purchases) {
        if (purchases == null) return;

        synchronized (ownedProductIds) {
            for (PurchaseInfo purchaseInfo : purchases) {
                if (!purchaseInfo.isPurchased()) {
                    continue;
                }

                if (purchaseInfo.getProducts().contains(PRO_LIFETIME_FEATURE_NAME)) {
                    ownedProductIds.add(PRO_LIFETIME_FEATURE_NAME);
                }

                if (purchaseInfo.getProducts().contains(PRO_SUBSCRIPTION_FEATURE_NAME)) {
                    ownedProductIds.add(PRO_SUBSCRIPTION_FEATURE_NAME);
                }
            }
        }
    }

    /**
     * Same rule as rememberPurchasedProducts, applied to a raw Purchase from the direct client. A
     * pending purchase records nothing.
     */
    private void rememberDirectPurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }

        synchronized (ownedProductIds) {
            if (purchase.getProducts().contains(PRO_LIFETIME_FEATURE_NAME)) {
                ownedProductIds.add(PRO_LIFETIME_FEATURE_NAME);
            }

            if (purchase.getProducts().contains(PRO_SUBSCRIPTION_FEATURE_NAME)) {
                ownedProductIds.add(PRO_SUBSCRIPTION_FEATURE_NAME);
            }
        }
    }

    /**
     * Fed by the direct client's purchase listener. Each purchased item is recorded, acknowledged
     * if needed, and then unlocked in MainActivity. A purchase listing both ids unlocks only the
     * lifetime product.
     */
    private void handleDirectPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            rememberDirectPurchase(purchase);

            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }

            acknowledgePurchaseIfNeeded(purchase);
            if (purchase.getProducts().contains(PRO_LIFETIME_FEATURE_NAME)) {
                mainActivity.startPurchasedItem(PRO_LIFETIME_FEATURE_NAME);
            } else if (purchase.getProducts().contains(PRO_SUBSCRIPTION_FEATURE_NAME)) {
                mainActivity.startPurchasedItem(PRO_SUBSCRIPTION_FEATURE_NAME);
            }
        }
    }

    /**
     * Does nothing while the direct client is not ready, or when the purchase is already
     * acknowledged or not purchased. A failed acknowledgement is only logged.
     * queryOwnedProductsDirectly calls this again for every purchased item, so a later refresh
     * retries it.
     */
    private void acknowledgePurchaseIfNeeded(Purchase purchase) {
        if (ownershipBillingClient == null || !ownershipBillingClient.isReady()) {
            return;
        }

        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged()) {
            return;
        }

        AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        ownershipBillingClient.acknowledgePurchase(acknowledgeParams, billingResult -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.d("IapManager", "Could not acknowledge purchase yet: " + billingResult.getDebugMessage());
            }
        });
    }

    /**
     * -1 is passed because launchBillingFlow reads the offer index only for subscription products.
     */
    public void purchaseLifetime(Activity activity) {
        ProductInfo productInfo = inAppProducts == null ? null : inAppProducts.get(PRO_LIFETIME_FEATURE_NAME);
        launchBillingFlow(activity, productInfo, -1);
    }

    /**
     * offerIndex normally comes from getFirstSubscriptionOfferIndexContainingString. A value of -1
     * or out of range ends in an error toast rather than a purchase.
     */
    public void subscribe(Activity activity, int offerIndex) {
        ProductInfo productInfo = subsProducts == null ? null : subsProducts.get(PRO_SUBSCRIPTION_FEATURE_NAME);
        launchBillingFlow(activity, productInfo, offerIndex);
    }

    /**
     * Checks readiness, then product info, then the offer. Each failure shows a toast and returns.
     * The purchase outcome arrives later in the listener built in checkIfUnavailable. Here only
     * the launch response is handled.
     */
    private void launchBillingFlow(Activity activity, ProductInfo productInfo, int offerIndex) {
        if (ownershipBillingClient == null || !ownershipBillingClient.isReady()) {
            mainActivity.showToastMessage("Billing is not ready yet. Please try again in a few seconds.", Toast.LENGTH_SHORT);
            return;
        }

        if (productInfo == null) {
            mainActivity.showToastMessage("Error fetching product info, please restart the app or try again later.", Toast.LENGTH_LONG);
            return;
        }

        ProductDetails productDetails = productInfo.getProductDetails();
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails);

        if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            if (offers == null || offerIndex < 0 || offerIndex >= offers.size()) {
                mainActivity.showToastMessage("Error fetching subscription info, please restart the app or try again later.", Toast.LENGTH_LONG);
                return;
            }
            productDetailsParamsBuilder.setOfferToken(offers.get(offerIndex).getOfferToken());
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productDetailsParamsBuilder.build()))
                .build();

        BillingResult billingResult = ownershipBillingClient.launchBillingFlow(activity, billingFlowParams);
        int response = billingResult.getResponseCode();
        // An "already owned" response triggers a re-query of both product types. That updates the
        // owned set and can release MainActivity's loaded callback.
        if (response == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            refreshOwnedPurchasesDirectly(ownershipBillingClient);
        } else if (response != BillingClient.BillingResponseCode.OK) {
            mainActivity.showToastMessage("Error starting purchase, please try again later.", Toast.LENGTH_SHORT);
        }
    }

    /**
     * True when any stage of getCurrentPurchaseWithNetwork finds either PRO product.
     */
    public boolean isProWithNetwork() {
        return getCurrentPurchaseWithNetwork() != null;
    }

    /**
     * Builds the direct client with a listener that receives completed purchase flows. A
     * successful result goes to handleDirectPurchases, and "already owned" triggers a refresh. On
     * setup OK, owned purchases are queried at once. BILLING_UNAVAILABLE releases MainActivity's
     * loaded callback. A disconnect starts no reconnect.
     */
    private void checkIfUnavailable() {
        BillingClient billingClient = BillingClient.newBuilder(mainActivity)
                .setListener((billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        handleDirectPurchases(purchases);
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        if (ownershipBillingClient != null && ownershipBillingClient.isReady()) {
                            refreshOwnedPurchasesDirectly(ownershipBillingClient);
                        }
                    }
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        ownershipBillingClient = billingClient;

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                switch (billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.OK:
                        refreshOwnedPurchasesDirectly(billingClient);
                        break;
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                        callMainActivityAfterAdMethodsIfNotCalledYet();
                        break;
                    default:
                        // Other response codes are ignored
                        break;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Starts two independent asynchronous queries. Each one clears and rebuilds only the id for
     * its own product type, so their completion order does not matter.
     */
    private void refreshOwnedPurchasesDirectly(BillingClient billingClient) {
        queryOwnedProductsDirectly(billingClient, BillingClient.ProductType.INAPP);
        queryOwnedProductsDirectly(billingClient, BillingClient.ProductType.SUBS);
    }

    private void queryOwnedProductsDirectly(BillingClient billingClient, String productType) {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                (billingResult, purchases) -> {
                    // A failed query leaves the owned set as it was, so earlier knowledge is kept.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        return;
                    }

                    List<Purchase> purchasedProducts = new ArrayList<>();
                    boolean foundOwnedProduct = false;
                    synchronized (ownedProductIds) {
                        // The id for this type is removed before the results are re-added, so an
                        // id that is no longer returned drops out. The remove and the re-add
                        // happen under one lock, so readers never see the gap between them.
                        if (BillingClient.ProductType.INAPP.equals(productType)) {
                            ownedProductIds.remove(PRO_LIFETIME_FEATURE_NAME);
                        } else if (BillingClient.ProductType.SUBS.equals(productType)) {
                            ownedProductIds.remove(PRO_SUBSCRIPTION_FEATURE_NAME);
                        }

                        for (Purchase purchase : purchases) {
                            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                continue;
                            }

                            if (purchase.getProducts().contains(PRO_LIFETIME_FEATURE_NAME)) {
                                ownedProductIds.add(PRO_LIFETIME_FEATURE_NAME);
                                foundOwnedProduct = true;
                            }
                            if (purchase.getProducts().contains(PRO_SUBSCRIPTION_FEATURE_NAME)) {
                                ownedProductIds.add(PRO_SUBSCRIPTION_FEATURE_NAME);
                                foundOwnedProduct = true;
                            }
                            purchasedProducts.add(purchase);
                        }
                    }

                    // Acknowledgement runs outside the lock, once for each purchased entry,
                    // including ones already acknowledged, which acknowledgePurchaseIfNeeded
                    // skips.
                    for (Purchase purchase : purchasedProducts) {
                        acknowledgePurchaseIfNeeded(purchase);
                    }

                    // Finding either id releases MainActivity's loaded callback, even if the
                    // connector has not fetched products yet. Example: a SUBS query returns one
                    // PURCHASED purchase with the subscription id, so the set gains that id and
                    // the callback fires.
                    if (foundOwnedProduct) {
                        callMainActivityAfterAdMethodsIfNotCalledYet();
                    }
                });
    }


    /**
     * Each of the four fields is set by a separate connector callback. This is true only after
     * both product batches and both purchase lists have arrived.
     */
    public boolean isInitialized() {
        return !(inAppProducts == null || subsProducts == null || inAppPurchases == null || subsPurchases == null);
    }

    /**
     * The flag is checked and set without a lock. The MainActivity method is always posted to the
     * UI thread, whatever thread triggers it.
     */
    private void callMainActivityAfterAdMethodsIfNotCalledYet() {
        if (!_calledAfterAdMethodsAlready) {
            _calledAfterAdMethodsAlready = true;

            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainActivity.methodsDoToWhenInAppPurchaseManagerIsLoaded();
                }
            });
        }
    }

    /**
     * The direct client starts first. Then the connector is configured with the lifetime id as
     * non-consumable and the subscription id as a subscription. The listener is attached before
     * connect so no events are lost.
     */
    public void initBillingManager() {
        checkIfUnavailable();
        List<String> allInAppIds = new ArrayList<>();
        allInAppIds.add(PRO_LIFETIME_FEATURE_NAME);

        List<String> subscriptionIds = new ArrayList<>();
        subscriptionIds.add(PRO_SUBSCRIPTION_FEATURE_NAME);

        instance.billingConnector = new BillingConnector(mainActivity, "YOUR_BASE64_ENCODED_PUBLIC_KEY", mainActivity.getLifecycle())
                .setNonConsumableIds(allInAppIds)
                .setSubscriptionIds(subscriptionIds)
                .enableLogging();

        billingConnector.setBillingEventListener(new BillingEventListener() {
            @Override
            public void onProductsFetched(@NonNull List<ProductInfo> productDetails) {
                // The connector reports each product type in its own batch, and the type of the
                // first item decides which map receives the whole batch. Each batch replaces that
                // map. An empty batch changes nothing.
                if (!productDetails.isEmpty() && productDetails.get(0).getType().equals("inapp")) {
                    getInstance().inAppProducts = new HashMap<>();
                    for (ProductInfo productInfo : productDetails) {
                        getInstance().inAppProducts.put(productInfo.getProduct(), productInfo);
                    }
                }

                if (!productDetails.isEmpty() && productDetails.get(0).getType().equals("subs")) {
                    getInstance().subsProducts = new HashMap<>();
                    for (ProductInfo productInfo : productDetails) {
                        getInstance().subsProducts.put(productInfo.getProduct(), productInfo);
                    }
                }

                if (isInitialized()) {
                    callMainActivityAfterAdMethodsIfNotCalledYet();
                }

                Log.d("main", "products fetched");
            }

            @Override
            public void onPurchasedProductsFetched(@NonNull ProductType productType, @NonNull List<PurchaseInfo> purchases) {
                Log.d("main", "purchased products fetched");
                // The list is cached as delivered, and its purchased items are then merged into
                // the owned set.
                if (productType == ProductType.INAPP) {
                    getInstance().inAppPurchases = purchases;
                } else if (productType == ProductType.SUBS) {
                    getInstance().subsPurchases = purchases;
                }

                rememberPurchasedProducts(purchases);

                if (isInitialized()) {
                    callMainActivityAfterAdMethodsIfNotCalledYet();
                }
            }

            @Override
            public void onProductsPurchased(@NonNull List<PurchaseInfo> purchases) {
                Log.d("main", "purchased a product");
                // Only the first purchase's product is checked and unlocked.
                if (!purchases.isEmpty() && (purchases.get(0).getProduct().equals(PRO_LIFETIME_FEATURE_NAME) || purchases.get(0).getProduct().equals(PRO_SUBSCRIPTION_FEATURE_NAME))) {
                    rememberPurchasedProducts(purchases);
                    mainActivity.startPurchasedItem(purchases.get(0).getProduct());
                }
            }

            @Override
            public void onPurchaseAcknowledged(@NonNull PurchaseInfo purchase) {
                Log.d("main", "Acknoledged a product");
            }

            @Override
            public void onPurchaseConsumed(@NonNull PurchaseInfo purchase) {
                Log.d("main", "Consumed a product");
            }

            @Override
            public void onBillingError(@NonNull BillingConnector billingConnector, @NonNull BillingResponse response) {
                // Errors other than cancellation, already owned and missing product show a toast.
                // Connection-type errors also release MainActivity's loaded callback when neither
                // product map has loaded, so the app stops waiting for billing.
                if (response.getErrorType() != ErrorType.USER_CANCELED && response.getErrorType() != ErrorType.ITEM_ALREADY_OWNED && response.getErrorType() != ErrorType.PRODUCT_NOT_EXIST) {
                    if ((response.getErrorType() == ErrorType.CLIENT_DISCONNECTED || response.getErrorType() == ErrorType.CLIENT_NOT_READY || response.getErrorType() == ErrorType.BILLING_ERROR || response.getErrorType() == ErrorType.BILLING_UNAVAILABLE || response.getErrorType() == ErrorType.SERVICE_UNAVAILABLE)) {
                        if (getInstance().inAppProducts == null && getInstance().subsProducts == null) {
                            callMainActivityAfterAdMethodsIfNotCalledYet();
                        }
                    }

                    mainActivity.showToastMessage("Error with in app products, please make sure you are connected to internet", Toast.LENGTH_SHORT);
                }
                // For already owned and missing product, ownership is re-read through the direct
                // client, but only if that client is ready.
                switch (response.getErrorType()) {
                    case PRODUCT_NOT_EXIST:
                        if (ownershipBillingClient != null && ownershipBillingClient.isReady()) {
                            refreshOwnedPurchasesDirectly(ownershipBillingClient);
                        }
                        break;

                    case ITEM_ALREADY_OWNED:
                        if (ownershipBillingClient != null && ownershipBillingClient.isReady()) {
                            refreshOwnedPurchasesDirectly(ownershipBillingClient);
                        }
                        break;

                    default:

                        break;
                }

            }

            @Override
            public void onProductQueryError(@NonNull String products, @NonNull BillingResponse response) {
                // A failed product query releases MainActivity's loaded callback when neither
                // product map has loaded.
                if (getInstance().inAppProducts == null && getInstance().subsProducts == null) {
                    callMainActivityAfterAdMethodsIfNotCalledYet();
                }
            }


        });

        billingConnector.connect();
    }

    /**
     * Uses the same lookup as isProWithNetwork. A found product is started again in MainActivity
     * before the success toast.
     */
    public void restorePurchases() {
        String purchase = getCurrentPurchaseWithNetwork();
        if (purchase == null) {
            mainActivity.showToastMessage("You have no purchases to restore.", Toast.LENGTH_LONG);
        } else {
            mainActivity.startPurchasedItem(purchase);
            mainActivity.showToastMessage("Successfully restored your purchase!", Toast.LENGTH_LONG);
        }
    }

    /**
     * Dereferences ownershipBillingClient, so initBillingManager must have run first.
     */
    public void consumeLifetimePurchaseForDebug() {
        ownershipBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                this::onPurchasesQueriedForDebugConsume);
    }

    private void onPurchasesQueriedForDebugConsume(@NonNull BillingResult result,
                                                   @NonNull List<Purchase> purchases) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            mainActivity.showToastMessage("Could not query purchases to consume.", Toast.LENGTH_SHORT);
            return;
        }

        // Consumes only the first purchased lifetime item and returns right after starting it. The
        // "nothing found" toast appears only when no entry qualifies.
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                    || !purchase.getProducts().contains(PRO_LIFETIME_FEATURE_NAME)) {
                continue;
            }

            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            ownershipBillingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // On success, the owned id and the cached in-app list are cleared so the first
                    // two stages of getCurrentPurchaseWithNetwork no longer report lifetime. The
                    // connector's own purchase list is not touched here.
                    synchronized (ownedProductIds) {
                        ownedProductIds.remove(PRO_LIFETIME_FEATURE_NAME);
                    }
                    inAppPurchases = new ArrayList<>();
                    mainActivity.showToastMessage("Debug lifetime purchase consumed.", Toast.LENGTH_LONG);
                } else {
                    mainActivity.showToastMessage("Could not consume debug purchase.", Toast.LENGTH_LONG);
                }
            });
            return;
        }

        mainActivity.showToastMessage("No lifetime purchase found to consume.", Toast.LENGTH_SHORT);
    }

    /**
     * Opens the Play Store subscription page for this subscription and package through
     * ACTION_VIEW. When no app can handle the intent, a toast tells the user to cancel from the
     * store settings.
     */
    public void cancelSubscriptionInGooglePlayStore() {
        // Create a URI for the subscription management page
        String url = "https://play.google.com/store/account/subscriptions?sku=" + PRO_SUBSCRIPTION_FEATURE_NAME + "&package=" + PACKAGE_NAME;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // Start the intent
        try {
            mainActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            mainActivity.showToastMessage("Cannot open Google Play Store to cancel subscription, please cancel the subscription in the Play Store settings", Toast.LENGTH_LONG);
            e.printStackTrace();
        }
    }
}
