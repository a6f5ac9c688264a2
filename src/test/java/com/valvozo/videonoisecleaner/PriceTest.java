/*
 * Builds ProductDetails from JSON shaped like Google Play's product replies, using the class's
 * non-public constructor. It places them directly in IapManager's product maps and checks the text
 * that getPrice returns. The cases are a lifetime price with a struck-through reference price,
 * three subscription base plans (the yearly one with a free trial phase), an unknown product and
 * the index lookup for an offer.
 */
package com.valvozo.videonoisecleaner;

import static org.junit.Assert.assertEquals;

import android.text.SpannableString;
import android.text.style.StrikethroughSpan;

import com.android.billingclient.api.ProductDetails;

import games.moisoni.google_iab.model.ProductInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.Collections;

/** IapManager.getPrice on product details as Google Play describes them. */
@RunWith(RobolectricTestRunner.class)
public class PriceTest {

    @Test
    public void pricesShowTheirPeriodTrialAndStruckThroughReferencePrice() throws Exception {
        TestSupport.startMainActivity();
        IapManager iap = IapManager.getInstance();
        // Setting the maps directly supplies products without any billing query.
        iap.inAppProducts = Collections.singletonMap(IapManager.PRO_LIFETIME_FEATURE_NAME, product(
                "{'productId':'videonoisecleaner_pro','type':'inapp','oneTimePurchaseOfferDetails':"
                        + "{'priceAmountMicros':9990000,'priceCurrencyCode':'USD','formattedPrice':'$9.99'}}"));
        iap.subsProducts = Collections.singletonMap(IapManager.PRO_SUBSCRIPTION_FEATURE_NAME, product(
                "{'productId':'videonoisecleaner_subscription_pro','type':'subs','subscriptionOfferDetails':["
                        + offer("weekly", phase("P1W", 2990000, "$2.99")) + ","
                        + offer("monthly", phase("P1M", 5990000, "$5.99")) + ","
                        + offer("yearly", phase("P3D", 0, "Free") + "," + phase("P1Y", 29990000, "$29.99")) + "]}"));

        SpannableString lifetime = iap.getPrice(IapManager.PRO_LIFETIME_FEATURE_NAME, "lifetime");
        assertEquals("$9.99 ($13.00)", lifetime.toString());
        StrikethroughSpan strike = lifetime.getSpans(0, lifetime.length(), StrikethroughSpan.class)[0];
        // The strikethrough covers "($13.00" but not the closing parenthesis.
        assertEquals("($13.00", lifetime.subSequence(lifetime.getSpanStart(strike), lifetime.getSpanEnd(strike)).toString());

        assertEquals("$2.99 / week ($3.00 / week)", iap.getPrice(IapManager.PRO_SUBSCRIPTION_FEATURE_NAME, "weekly").toString());
        assertEquals("$5.99 / month ($7.00 / month)", iap.getPrice(IapManager.PRO_SUBSCRIPTION_FEATURE_NAME, "monthly").toString());
        assertEquals("Then $29.99 / year ($39.00 / year)", iap.getPrice(IapManager.PRO_SUBSCRIPTION_FEATURE_NAME, "yearly").toString());
        assertEquals("UNAVAILABLE PRICE", iap.getPrice("another_product", "weekly").toString());
        // The offers are listed weekly, monthly, yearly, so "monthly" is at index 1.
        assertEquals(1, iap.getFirstSubscriptionOfferIndexContainingString(IapManager.PRO_SUBSCRIPTION_FEATURE_NAME, "monthly"));
    }

    private static String offer(String basePlanId, String phases) {
        return "{'basePlanId':'" + basePlanId + "','offerIdToken':'token-" + basePlanId + "','offerTags':[],'pricingPhases':[" + phases + "]}";
    }

    private static String phase(String period, long micros, String formatted) {
        return "{'billingPeriod':'" + period + "','priceAmountMicros':" + micros + ",'priceCurrencyCode':'USD','formattedPrice':'"
                + formatted + "','recurrenceMode':1,'billingCycleCount':0}";
    }

    /** ProductDetails is made by the billing client from Google Play's JSON; its constructor is not public. */
    private static ProductInfo product(String json) throws Exception {
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        // JSON requires double quotes, so the single quotes in the strings are swapped before
        // parsing. ProductInfo wraps the details in the type that the maps hold.
        return new ProductInfo(constructor.newInstance(json.replace('\'', '"')));
    }
}
