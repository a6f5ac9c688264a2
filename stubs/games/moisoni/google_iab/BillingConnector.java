/*
 * Stand-in for the google_iab library's BillingConnector (not served by the registries here). It
 * hands every call on to the real Google Play BillingClient and reports what it answers to the
 * BillingEventListener. Purchases whose signature does not verify with the given public key are
 * left out.
 */
package games.moisoni.google_iab;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import games.moisoni.google_iab.listener.BillingEventListener;
import games.moisoni.google_iab.model.BillingResponse;
import games.moisoni.google_iab.model.ProductInfo;
import games.moisoni.google_iab.model.PurchaseInfo;
import games.moisoni.google_iab.status.PurchasedResult;
import games.moisoni.google_iab.type.ErrorType;
import games.moisoni.google_iab.type.ProductType;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BillingConnector {

    private static final String TAG = "BillingConnector";

    private final BillingClient _billingClient;
    private final String _base64Key;
    private final Map<ProductType, List<PurchaseInfo>> _purchasedProducts = new ConcurrentHashMap<>();
    private List<String> _nonConsumableIds = new ArrayList<>();
    private List<String> _subscriptionIds = new ArrayList<>();
    private BillingEventListener _billingEventListener;
    private boolean _loggingEnabled;

    /**
     * The connection ends when the lifecycle is destroyed.
     */
    public BillingConnector(Context context, String base64Key, Lifecycle lifecycle) {
        _base64Key = base64Key;
        _billingClient = BillingClient.newBuilder(context)
                .setListener((billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        _billingEventListener.onProductsPurchased(verifiedPurchases(purchases));
                    } else {
                        reportError(billingResult);
                    }
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        lifecycle.addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                _billingClient.endConnection();
            }
        });
    }

    public BillingConnector setNonConsumableIds(List<String> nonConsumableIds) {
        _nonConsumableIds = nonConsumableIds;
        return this;
    }

    public BillingConnector setSubscriptionIds(List<String> subscriptionIds) {
        _subscriptionIds = subscriptionIds;
        return this;
    }

    public BillingConnector enableLogging() {
        _loggingEnabled = true;
        return this;
    }

    public void setBillingEventListener(BillingEventListener billingEventListener) {
        _billingEventListener = billingEventListener;
    }

    /**
     * Once connected, fetches the products and the purchases of both types.
     */
    public void connect() {
        _billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    reportError(billingResult);
                    return;
                }
                fetchProducts(BillingClient.ProductType.INAPP, _nonConsumableIds);
                fetchProducts(BillingClient.ProductType.SUBS, _subscriptionIds);
                fetchPurchases(ProductType.INAPP, BillingClient.ProductType.INAPP);
                fetchPurchases(ProductType.SUBS, BillingClient.ProductType.SUBS);
            }

            @Override
            public void onBillingServiceDisconnected() {
                _billingEventListener.onBillingError(BillingConnector.this, new BillingResponse(ErrorType.CLIENT_DISCONNECTED));
            }
        });
    }

    private void fetchProducts(String billingType, List<String> productIds) {
        if (productIds.isEmpty()) {
            return;
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(billingType).build());
        }
        _billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (billingResult, productDetailsList) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        log(billingResult);
                        _billingEventListener.onProductQueryError(String.join(", ", productIds),
                                new BillingResponse(ErrorType.fromResponseCode(billingResult.getResponseCode())));
                        return;
                    }
                    List<ProductInfo> productInfos = new ArrayList<>();
                    for (ProductDetails productDetails : productDetailsList) {
                        productInfos.add(new ProductInfo(productDetails));
                    }
                    _billingEventListener.onProductsFetched(productInfos);
                });
    }

    private void fetchPurchases(ProductType productType, String billingType) {
        _billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(billingType).build(),
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        reportError(billingResult);
                        return;
                    }
                    List<PurchaseInfo> purchaseInfos = verifiedPurchases(purchases);
                    _purchasedProducts.put(productType, purchaseInfos);
                    _billingEventListener.onPurchasedProductsFetched(productType, purchaseInfos);
                });
    }

    private List<PurchaseInfo> verifiedPurchases(List<Purchase> purchases) {
        List<PurchaseInfo> purchaseInfos = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (isSignatureValid(purchase)) {
                purchaseInfos.add(new PurchaseInfo(purchase));
            } else if (_loggingEnabled) {
                Log.d(TAG, "Purchase left out, its signature does not verify: " + purchase.getProducts());
            }
        }
        return purchaseInfos;
    }

    private boolean isSignatureValid(Purchase purchase) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(_base64Key, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            signature.update(purchase.getOriginalJson().getBytes());
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    private void reportError(BillingResult billingResult) {
        log(billingResult);
        _billingEventListener.onBillingError(this, new BillingResponse(ErrorType.fromResponseCode(billingResult.getResponseCode())));
    }

    private void log(BillingResult billingResult) {
        if (_loggingEnabled) {
            Log.d(TAG, "Billing answered " + billingResult.getResponseCode() + ": " + billingResult.getDebugMessage());
        }
    }

    /**
     * The purchases that were fetched or made, of both types.
     */
    public List<PurchaseInfo> getPurchasedProductsList() {
        List<PurchaseInfo> purchases = new ArrayList<>();
        for (List<PurchaseInfo> purchasesOfType : _purchasedProducts.values()) {
            purchases.addAll(purchasesOfType);
        }
        return purchases;
    }

    /**
     * Answers only YES or NO from the purchases fetched so far; the library's connector also
     * answers CLIENT_NOT_READY or PURCHASED_PRODUCTS_NOT_FETCHED_YET before it is connected or has
     * fetched purchases, where this stub gives NO.
     */
    public PurchasedResult isPurchased(ProductInfo productInfo) {
        for (PurchaseInfo purchaseInfo : getPurchasedProductsList()) {
            if (purchaseInfo.isPurchased() && purchaseInfo.getProducts().contains(productInfo.getProduct())) {
                return PurchasedResult.YES;
            }
        }
        return PurchasedResult.NO;
    }
}
