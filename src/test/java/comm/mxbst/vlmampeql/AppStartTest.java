/*
 * Starts the app on the fake device and checks what a fresh start leaves behind. It expects the
 * booster screen in the container, four themes and the first saved playlist, and a main looper
 * with nothing queued once the activity is closed. It also expects an ad banner on the music
 * screen only when the store is recorded as installer.
 */
package comm.mxbst.vlmampeql;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.admanager.AdManagerAdView;

import comm.mxbst.vlmampeql.database.MaxDatabaseHelper;
import comm.mxbst.vlmampeql.fragments.MaxTrialFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTestBase {

    @Test
    public void startShowsTheBoosterScreen() {
        // Both are checked before launch, so the themes and the first playlist must already exist
        // with only the application object created.
        assertEquals(4, App.maxThemeModels.size());
        assertEquals("Recently Played",
                new MaxDatabaseHelper(RuntimeEnvironment.getApplication()).getPlaylists().get(0).getName());

        launch();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof MaxTrialFragment);
        View screen = shown.getView();
        assertNotNull(screen.findViewById(R.id.boost_controller));
        assertTrue(screen.findViewById(R.id.normal).isShown());
        assertTrue(App.boosterAttached);

        // Closed, the app leaves no work queued on the main thread.
        controller.pause().stop().destroy();
        idle(1000);
        // Duration.ZERO from getNextScheduledTaskTime means the paused looper has no pending task;
        // a delayed runnable left by the closed screens would show as a later time.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void storeInstallShowsBannerThatGetsNoAd() {
        // Recording this installer package is what turns showAds on here; without it, as in the
        // next test, no banner is added.
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("comm.mxbst.vlmampeql", "com.android.vending");
        launch();
        assertTrue(InstalledSourceCheck.showAds);
        FrameLayout container = openMusic().getView().findViewById(R.id.ad_view_container);
        assertEquals(1, container.getChildCount());
        AdManagerAdView banner = (AdManagerAdView) container.getChildAt(0);
        // The banner is added but stays empty, because under the test no ad server can be reached,
        // which the first Ads log line records.
        assertEquals(0, banner.getChildCount());
        assertTrue(ShadowLog.getLogsForTag("Ads").get(0).msg.contains("No ad server is reachable"));
    }

    @Test
    public void otherInstallRequestsNoAd() {
        launch();
        FrameLayout container = openMusic().getView().findViewById(R.id.ad_view_container);
        assertEquals(0, container.getChildCount());
        assertTrue(ShadowLog.getLogsForTag("Ads").isEmpty());
    }
}
