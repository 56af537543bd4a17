/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here: no ad is ever loaded or shown;
 * an ad size. Since nothing is ever drawn, a size carries no value here.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
