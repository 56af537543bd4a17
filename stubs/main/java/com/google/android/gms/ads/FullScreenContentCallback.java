/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here: no ad is ever loaded or shown;
 * the callback of a full-screen ad, which is never shown here.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public abstract void onAdDismissedFullScreenContent();

    public abstract void onAdFailedToShowFullScreenContent(AdError adError);

    public abstract void onAdShowedFullScreenContent();
}
