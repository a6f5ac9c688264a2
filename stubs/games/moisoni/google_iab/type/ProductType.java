/*
 * Stand-in for the google_iab library's ProductType (not served by the registries here).
 */
package games.moisoni.google_iab.type;

public enum ProductType {
    INAPP, SUBS
}
