/*
 * Loads an app-open ad in the background and shows it when the process comes to the foreground.
 * The constructor registers for activity callbacks, which track the activity to show on, and for
 * process lifecycle events, whose ON_START calls showAdIfAvailable. One loaded ad is cached with
 * its load time and counts as usable for four hours. After it is dismissed or fails to show, it is
 * dropped and the next one is fetched.
 */
package comm.mxbst.vlmampeql;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

/** Prefetches App Open Ads. */

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private static final String LOG_TAG = "AppOpenManager";
    /**
     * Replaced by a string resource in the constructor, before any load can run.
     */
    private static String AD_UNIT_ID = "abc";
    /**
     * Static, so it is shared by all instances. It is set by onAdShowedFullScreenContent and
     * cleared on dismissal.
     */
    private static boolean isShowingAd;
    /**
     * Set only in onAdLoaded, and cleared after the ad is dismissed or fails to show.
     */
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private final App myApplication;

    /**
     * The most recently started or resumed activity, passed to show().
     */
    private Activity currentActivity;

    /**
     * Wall-clock milliseconds of the last successful load; 0 before any load.
     */
    private long loadTime = 0;

    public AppOpenManager(App myApplication) {
        this.myApplication = myApplication;
        AD_UNIT_ID = myApplication.getString(R.string.app_open_id);
        this.myApplication.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }


    /**
     * On the first foreground no ad is cached yet, so the else branch starts a load and the ad can
     * only be shown on a later foreground.
     */
    public void showAdIfAvailable() {
        if (!isShowingAd && isAdAvailable()) {
            Log.d(LOG_TAG, "Will show ad.");

            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // The shown ad is dropped before fetchAd, because fetchAd returns
                            // early while isAdAvailable() is still true.
                            appOpenAd = null;
                            isShowingAd = false;

                            fetchAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // The broken ad is dropped so that a new one is fetched.
                            appOpenAd = null;
                            fetchAd();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // The flag is raised only once the SDK reports that the ad is on
                            // screen.
                            isShowingAd = true;
                        }
                    };
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            appOpenAd.show(currentActivity);
        } else {
            Log.d(LOG_TAG, "Can not show ad.");
            // While an unexpired ad is held, this fetch returns at once.
            fetchAd();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        showAdIfAvailable();
        Log.d(LOG_TAG, "onStart");
    }

    public void fetchAd() {
        // Have unused ad, no need to fetch another.
        if (isAdAvailable()) {
            return;
        }

        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        super.onAdLoaded(ad);
                        appOpenAd = ad;
                        // Recording the time here starts the four-hour window checked by
                        // isAdAvailable.
                        loadTime = (new Date()).getTime();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        // Nothing retries here; the next load is attempted on the next foreground
                        // or dismissal.
                        Log.d(LOG_TAG, "failed to load");
                    }
                };

        AdRequest request = getAdRequest();
        // Uses the application context and requests portrait orientation.
        AppOpenAd.load(this.myApplication, AD_UNIT_ID, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    private AdRequest getAdRequest() {
        return new AdRequest.Builder()
                .build();
    }



    /**
     * Example: an ad loaded 3 hours ago gives 10,800,000 < 14,400,000, which is true. At exactly 4
     * hours the strict comparison gives false.
     */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    public boolean isAdAvailable() {
        // Both checks are needed: a held ad older than four hours counts as unavailable, so
        // fetchAd will load a replacement.
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
    }

    /** ActivityLifecycleCallback methods */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared when any activity is destroyed, even one that is not the current activity.
        currentActivity = null;
    }
}
