/*
 * Shows theme previews and saves the theme the user picks. The stored "theme" value is read into
 * both initial and current. Choosing a theme writes its index, updates current and leaves through
 * onBackPressed. Every exit, whether back, a toolbar item or a choice, shows a transparent dialog
 * for 500 ms and then finishes with RESULT_OK and a "themeChanged" flag. When
 * InstalledSourceCheck.showAds is set, a banner and an interstitial are requested on create, and
 * the interstitial is shown on exit if it has loaded by then.
 */
package comm.mxbst.vlmampeql.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;

import comm.mxbst.vlmampeql.InstalledSourceCheck;
import comm.mxbst.vlmampeql.R;
import comm.mxbst.vlmampeql.adapter.MaxThemeAdapter;
import comm.mxbst.vlmampeql.interfaces.MaxThemeCallback;

public class MaxThemeActivity extends AppCompatActivity {
    /**
     * Preview drawables handed to the adapter, four in all.
     */
    int[] resources;
    Toolbar toolbar;
    RecyclerView recyclerView;
    MaxThemeAdapter adapter;
    Dialog dialogTransparent;
    /**
     * Theme index read at start, kept fixed and compared against current on exit to build the
     * "themeChanged" flag.
     */
    int initial;
    int current;
    private SharedPreferences pref_booster;
    /**
     * Set only by a successful load. It is cleared after a failed load or once the ad has been
     * shown, so the ad is shown at most once.
     */
    private AdManagerInterstitialAd mAdManagerInterstitialAd;
    String TAG = "adsLog";
    private void loadInterstitialAd() {
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        // Loading runs asynchronously. If the user leaves before onAdLoaded fires, the exit shows
        // no ad.
        AdManagerInterstitialAd.load(this,this.getString(R.string.ad_manager_interstitial), adRequest,
                new AdManagerInterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
                        // The mAdManagerInterstitialAd reference will be null until
                        // an ad is loaded.
                        mAdManagerInterstitialAd = interstitialAd;
                        Log.i(TAG, "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        Log.i(TAG, loadAdError.getMessage());
                        mAdManagerInterstitialAd = null;
                    }
                });
    }

    private void showInterstitialAd() {
        // When no ad has loaded, this only logs, and the caller goes on to finish.
        if (mAdManagerInterstitialAd != null) {
            mAdManagerInterstitialAd.show(MaxThemeActivity.this);
            mAdManagerInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    Log.d(TAG, "The ad was dismissed.");
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when fullscreen content failed to show.
                    Log.d(TAG, "The ad failed to show.");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    // Make sure to set your reference to null so you don't
                    // show it a second time.
                    mAdManagerInterstitialAd = null;
                    Log.d(TAG, "The ad was shown.");
                }
            });
        } else {
            Log.d(TAG, "The interstitial ad wasn't ready yet.");
        }
    }
    private FrameLayout adContainerView;
    private AdManagerAdView adView;

    private void loadBannerAds() {
        MobileAds.initialize(this);
        adContainerView = findViewById(R.id.ad_view_container);
        adView = new AdManagerAdView(this);
        adView.setAdUnitId(this.getString(R.string.ad_manager_banner));
        adContainerView.addView(adView);
        loadBanner();
    }

    private void loadBanner() {
        AdManagerAdRequest adRequest =
                new AdManagerAdRequest.Builder().build();

        AdSize adSize = getAdSize();
        adView.setAdSizes(adSize, AdSize.BANNER);

        adView.loadAd(adRequest);
    }

    /**
     * Same width conversion as for the banner in the folder screen. For example, 720 px at density
     * 2.0 gives an adaptive banner 360 units wide.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);
        recyclerView = findViewById(R.id.themeChooser);
        toolbar = findViewById(R.id.toolbar);
        resources = new int[]{
                R.drawable.theme_ss_1,
                R.drawable.theme_ss_2,
                R.drawable.theme_ss_3,
                R.drawable.theme_ss_4
        };
        if (InstalledSourceCheck.showAds) {
            loadBannerAds();
            loadInterstitialAd();
        }
        setSupportActionBar(toolbar);
        final ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeAsUpIndicator(R.drawable.search_view_back);
        bar.setDisplayShowTitleEnabled(false);
        pref_booster = getSharedPreferences("MaxMySharedPref", MODE_PRIVATE);
        // With nothing saved yet, index 0 is used.
        initial = pref_booster.getInt("theme", 0);
        current = initial;
        adapter = new MaxThemeAdapter(MaxThemeActivity.this, resources, initial, new MaxThemeCallback() {
            @Override
            public void OnThemeSelected(final int which) {
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so later reads in the app see the new value.
                pref_booster.edit().putInt("theme", which).apply();
                current = which;
                // Choosing a theme leaves through the same delayed exit path as pressing back.
                onBackPressed();
                Toast.makeText(MaxThemeActivity.this, "Theme Applied!", Toast.LENGTH_SHORT).show();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every toolbar item, including the up arrow, is treated as back.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The dialog cannot be cancelled, so it blocks input until the delayed task dismisses it.
        dialogTransparent = new Dialog(MaxThemeActivity.this, android.R.style.Theme_Black);
        final View dialogLayout = LayoutInflater.from(MaxThemeActivity.this).inflate(R.layout.layout_remove_border, null);
        dialogTransparent.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogTransparent.getWindow().setBackgroundDrawableResource(R.color.transparent1);
        dialogTransparent.setContentView(dialogLayout);
        dialogTransparent.setCancelable(false);
        dialogTransparent.show();
        // The no-argument Handler posts to the current thread's looper, here the main thread, so
        // the task may touch the dialog and finish the activity.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        dialogTransparent.dismiss();
                        if (InstalledSourceCheck.showAds) {
                            Intent resultIntent = new Intent();
                            // True only when the saved index changed. For example, initial 0 and
                            // current 2 gives true, while picking theme 0 again gives false.
                            resultIntent.putExtra("themeChanged", initial != current);
                            setResult(RESULT_OK, resultIntent);
                            // The interstitial is requested before finish, which is the only
                            // difference from the branch below. Both branches set the same result.
                            showInterstitialAd();
                            finish();
                        } else {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("themeChanged", initial != current);
                            setResult(RESULT_OK, resultIntent);
                            finish();
                        }
                    }
                }, 500);
    }
}
