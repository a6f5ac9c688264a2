/*
 * Stand-in for the google_iab library's BillingResponse (not served by the registries here).
 */
package games.moisoni.google_iab.model;

import games.moisoni.google_iab.type.ErrorType;

public class BillingResponse {

    private final ErrorType _errorType;

    public BillingResponse(ErrorType errorType) {
        _errorType = errorType;
    }

    public ErrorType getErrorType() {
        return _errorType;
    }
}
