/*
 * Stand-in for the google_iab library's SubscriptionOfferDetails (not served by the registries
 * here): one offer of a subscription, with its pricing phases from the billing client.
 */
package games.moisoni.google_iab.model;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

public class SubscriptionOfferDetails {

    private final ProductDetails.SubscriptionOfferDetails _offer;

    public SubscriptionOfferDetails(ProductDetails.SubscriptionOfferDetails offer) {
        _offer = offer;
    }

    public String getBasePlanId() {
        return _offer.getBasePlanId();
    }

    public List<ProductDetails.PricingPhase> getPricingPhases() {
        return _offer.getPricingPhases().getPricingPhaseList();
    }
}
