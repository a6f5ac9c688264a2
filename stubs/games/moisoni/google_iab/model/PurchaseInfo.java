/*
 * Stand-in for the google_iab library's PurchaseInfo (not served by the registries here): a
 * purchase as the billing client reports it.
 */
package games.moisoni.google_iab.model;

import com.android.billingclient.api.Purchase;

import java.util.List;

public class PurchaseInfo {

    private final Purchase _purchase;

    public PurchaseInfo(Purchase purchase) {
        _purchase = purchase;
    }

    public List<String> getProducts() {
        return _purchase.getProducts();
    }

    public String getProduct() {
        return _purchase.getProducts().get(0);
    }

    public boolean isPurchased() {
        return _purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
    }
}
