/*
 * Stand-in for the google_iab library's BillingEventListener (not served by the registries here).
 */
package games.moisoni.google_iab.listener;

import androidx.annotation.NonNull;

import games.moisoni.google_iab.BillingConnector;
import games.moisoni.google_iab.model.BillingResponse;
import games.moisoni.google_iab.model.ProductInfo;
import games.moisoni.google_iab.model.PurchaseInfo;
import games.moisoni.google_iab.type.ProductType;

import java.util.List;

public interface BillingEventListener {
    void onProductsFetched(@NonNull List<ProductInfo> productDetails);

    void onPurchasedProductsFetched(@NonNull ProductType productType, @NonNull List<PurchaseInfo> purchases);

    void onProductsPurchased(@NonNull List<PurchaseInfo> purchases);

    /**
     * This stub's BillingConnector never acknowledges or consumes, so it never calls this or
     * onPurchaseConsumed.
     */
    void onPurchaseAcknowledged(@NonNull PurchaseInfo purchase);

    void onPurchaseConsumed(@NonNull PurchaseInfo purchase);

    void onBillingError(@NonNull BillingConnector billingConnector, @NonNull BillingResponse response);

    void onProductQueryError(@NonNull String products, @NonNull BillingResponse response);
}
