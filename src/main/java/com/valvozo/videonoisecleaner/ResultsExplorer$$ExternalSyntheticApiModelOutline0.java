/*
 * Empty final class in the app package that declares no fields, methods or constructors.
 */
package com.valvozo.videonoisecleaner;

public final /* synthetic */ class ResultsExplorer$$ExternalSyntheticApiModelOutline0 {
}
