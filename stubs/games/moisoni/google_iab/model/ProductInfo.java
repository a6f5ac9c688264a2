/*
 * Stand-in for the google_iab library's ProductInfo (not served by the registries here): a
 * product as the billing client describes it.
 */
package games.moisoni.google_iab.model;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.List;

public class ProductInfo {

    private final ProductDetails _productDetails;

    public ProductInfo(ProductDetails productDetails) {
        _productDetails = productDetails;
    }

    public ProductDetails getProductDetails() {
        return _productDetails;
    }

    public String getProduct() {
        return _productDetails.getProductId();
    }

    /** "inapp" or "subs". */
    public String getType() {
        return _productDetails.getProductType();
    }

    public String getOneTimePurchaseOfferFormattedPrice() {
        return _productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
    }

    public long getOneTimePurchaseOfferPriceAmountMicros() {
        return _productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
    }

    public String getOneTimePurchaseOfferPriceCurrencyCode() {
        return _productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        List<SubscriptionOfferDetails> offers = new ArrayList<>();
        if (_productDetails.getSubscriptionOfferDetails() != null) {
            for (ProductDetails.SubscriptionOfferDetails offer : _productDetails.getSubscriptionOfferDetails()) {
                offers.add(new SubscriptionOfferDetails(offer));
            }
        }
        return offers;
    }
}
