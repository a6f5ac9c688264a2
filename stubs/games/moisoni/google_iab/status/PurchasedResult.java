/*
 * Stand-in for the google_iab library's PurchasedResult (not served by the registries here).
 */
package games.moisoni.google_iab.status;

public enum PurchasedResult {
    YES, NO
}
