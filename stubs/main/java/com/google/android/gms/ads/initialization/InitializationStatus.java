/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here: no ad is ever loaded or shown;
 * the status handed to OnInitializationCompleteListener, which the app only receives.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
