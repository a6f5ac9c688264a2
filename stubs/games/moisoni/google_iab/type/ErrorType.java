/*
 * Stand-in for the google_iab library's ErrorType (not served by the registries here).
 */
package games.moisoni.google_iab.type;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

public enum ErrorType {
    CLIENT_NOT_READY, CLIENT_DISCONNECTED, PRODUCT_NOT_EXIST, BILLING_ERROR, USER_CANCELED,
    SERVICE_UNAVAILABLE, BILLING_UNAVAILABLE, ITEM_ALREADY_OWNED;

    /** The error type of a billing client's response code other than OK. */
    public static ErrorType fromResponseCode(int responseCode) {
        switch (responseCode) {
            case BillingResponseCode.SERVICE_DISCONNECTED:
                return CLIENT_DISCONNECTED;
            case BillingResponseCode.USER_CANCELED:
                return USER_CANCELED;
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                return SERVICE_UNAVAILABLE;
            case BillingResponseCode.BILLING_UNAVAILABLE:
                return BILLING_UNAVAILABLE;
            case BillingResponseCode.ITEM_UNAVAILABLE:
                return PRODUCT_NOT_EXIST;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                return ITEM_ALREADY_OWNED;
            default:
                return BILLING_ERROR;
        }
    }
}
