/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here: no ad is ever loaded or shown;
 * an error reported by the ads calls.
 */
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
