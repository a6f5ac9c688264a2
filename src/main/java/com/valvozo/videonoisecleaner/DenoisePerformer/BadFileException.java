/*
 * Checked exception carrying only a message, which DenoisePerformer reads to pick its alert.
 */
package com.valvozo.videonoisecleaner.DenoisePerformer;

public class BadFileException extends Exception {

    public BadFileException(String message) {
        super(message);
    }
}
