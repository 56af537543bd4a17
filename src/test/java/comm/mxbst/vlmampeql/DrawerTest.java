/*
 * Robolectric tests for the app's navigation drawer and its exit and rate prompt. Each drawer test
 * launches the activity, opens the drawer by tapping the current screen's toolbar button, taps a
 * menu item, and checks the dialog, started intent or fragment that follows. The exit-prompt tests
 * press back and work through the "app_rater" shared preferences: they make hours pass by moving
 * the stored "launch_date_time" back instead of advancing a clock. ShadowDialog is reset before
 * each drawer tap or back press, so getLatestDialog() returns only a dialog that the action
 * opened, or null if none opened.
 */
package comm.mxbst.vlmampeql;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import comm.mxbst.vlmampeql.fragments.MaxPrivacyFragment;
import comm.mxbst.vlmampeql.fragments.MaxTrialFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends AppTestBase {
    /**
     * Milliseconds in one hour: 3600 s × 1000 ms = 3,600,000. hoursPass subtracts this unit from
     * the stored time.
     */
    private static final long HOURS = 3600L * 1000L;
    /**
     * The data URI that the rate dialog's rate-now button is expected to view.
     */
    private static final String STORE = "market://details?id=comm.mxbst.vlmampeql";

    @Test
    public void rateUsShowsTheDialogWhoseButtonsAct() {
        launch();
        Dialog dialog = fromDrawer(R.id.rate_us);
        assertTrue(dialog.isShowing());
        assertFalse(drawer().isDrawerOpen(Gravity.LEFT));
        // Rate-now must start a VIEW intent on the store URI and close the dialog.
        // getNextStartedActivity consumes that intent, so the null check further down sees only
        // later starts.
        dialog.findViewById(R.id.rate_now).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        assertFalse(dialog.isShowing());

        dialog = fromDrawer(R.id.rate_us);
        // Remind-me only closes the dialog: no activity is started after it.
        dialog.findViewById(R.id.remindme).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        dialog = fromDrawer(R.id.rate_us);
        dialog.findViewById(R.id.never).performClick();
        assertFalse(dialog.isShowing());
        // After never, back no longer brings up the exit prompt and moves the task to the
        // background instead.
        assertTrue(backMovesTaskToBack());
    }

    @Test
    public void shareAppOpensAChooserWithTheStoreLink() {
        launch();
        fromDrawer(R.id.share_app);
        // The share item starts a chooser that wraps a plain-text SEND intent, and the intent's
        // text carries the store web link.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=comm.mxbst.vlmampeql"));
    }

    @Test
    public void privacyShowsThePageAndItsMenuOpensTheDrawer() throws Exception {
        launch();
        fromDrawer(R.id.privacy);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof MaxPrivacyFragment);
        WebView page = shown.getView().findViewById(R.id.privacypolicyweb);
        // The WebView loads the bundled asset page, and the asset is then opened directly to check
        // that it holds its heading.
        assertEquals("file:///android_asset/html/privacypolicy.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream in = activity.getAssets().open("html/privacypolicy.html")) {
            // "\\A" matches only the start of input, so the Scanner's single token is the whole
            // file.
            assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("Privacy Policy"));
        }
        NavigationView nav = activity.findViewById(R.id.navigationView);
        // These checks treat index 3 as the privacy item and 0 as home: choosing privacy moves the
        // checked mark to it and closes the drawer.
        assertTrue(nav.getMenu().getItem(3).isChecked());
        assertFalse(nav.getMenu().getItem(0).isChecked());
        assertFalse(drawer().isDrawerOpen(Gravity.LEFT));

        openDrawer();
        assertTrue(drawer().isDrawerOpen(Gravity.LEFT));
        // Choosing home puts MaxTrialFragment back in the container and moves the check back to
        // item 0. frames() gives the drawer's close and the fragment transaction time to finish.
        nav.getMenu().performIdentifierAction(R.id.home, 0);
        frames();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MaxTrialFragment);
        assertTrue(nav.getMenu().getItem(0).isChecked());
        assertFalse(nav.getMenu().getItem(3).isChecked());
    }

    @Test
    public void backOnTheBoosterAsksFirstThenLeavesUntilADayHasPassed() {
        launch();
        // The first back press on the booster shows the exit dialog instead of leaving.
        back();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        dialog.findViewById(R.id.remindme).performClick();

        // After remind-me, 23 hours is under a day, so back leaves without a prompt. One more hour
        // makes 24, and the prompt shows again.
        hoursPass(23);
        assertTrue(backMovesTaskToBack());
        hoursPass(1);
        back();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void neverFromTheExitDialogStopsTheExitPrompts() {
        launch();
        back();
        ShadowDialog.getLatestDialog().findViewById(R.id.never).performClick();
        // Never stops the prompts even after more than a day (25 h) has passed.
        hoursPass(25);
        assertTrue(backMovesTaskToBack());
    }

    @Test
    public void exitPromptsStopAfterTwoRatingsOrFivePrompts() {
        launch();
        back();
        // Two rate-now answers a day apart end the prompts: the second back still asks, and the
        // third leaves.
        ShadowDialog.getLatestDialog().findViewById(R.id.rate_now).performClick();
        hoursPass(25);
        back();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.rate_now).performClick();
        hoursPass(25);
        assertTrue(backMovesTaskToBack());

        // Clearing the preferences restarts the count. Five remind-me answers, each a day apart,
        // each see the prompt, and the sixth back leaves.
        prefs().edit().clear().commit();
        for (int i = 0; i < 5; i++) {
            back();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue("prompt " + (i + 1), dialog.isShowing());
            dialog.findViewById(R.id.remindme).performClick();
            hoursPass(25);
        }
        assertTrue(backMovesTaskToBack());
    }

    private static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_rater", 0);
    }

    /**
     * The app reads System.currentTimeMillis(), which Robolectric leaves on the real clock for app
     * classes: time passes by moving the latest prompt's stored time back.
     */
    private static void hoursPass(long hours) {
        // An absent key reads as 0, so the time can go negative. For example, 25 hours subtracts
        // 90,000,000 ms.
        prefs().edit().putLong("launch_date_time", prefs().getLong("launch_date_time", 0) - hours * HOURS).commit();
    }

    /** Idles frame by frame, handing the drawer the computeScroll() that drawing would give it. */
    private void frames() {
        // Sixty steps of idle(16), 960 ms in all, which is long enough here for the drawer to
        // finish opening or closing.
        for (int i = 0; i < 60; i++) {
            drawer().computeScroll();
            idle(16);
        }
    }

    private DrawerLayout drawer() {
        return activity.findViewById(R.id.drawerLayout);
    }

    /** Taps the current screen's toolbar menu button. */
    private void openDrawer() {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        Toolbar toolbar = shown.getView().findViewById(R.id.toolbar);
        // The navigation button is found as an ImageButton child of the toolbar, and each such
        // child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        frames();
    }

    /** Opens the drawer from the menu button, taps the item, and returns the latest dialog. */
    private Dialog fromDrawer(int itemId) {
        openDrawer();
        assertTrue(drawer().isDrawerOpen(Gravity.LEFT));
        NavigationView nav = activity.findViewById(R.id.navigationView);
        // Reset before the tap, so a dialog from an earlier step is not returned.
        ShadowDialog.reset();
        nav.getMenu().performIdentifierAction(itemId, 0);
        frames();
        return ShadowDialog.getLatestDialog();
    }

    private void back() {
        // Reset first so that getLatestDialog() afterwards reflects only this press. idle(500)
        // lets any dialog appear.
        ShadowDialog.reset();
        activity.onBackPressed();
        idle(500);
    }

    /** Back with no dialog shown and the task moved to the background. */
    private boolean backMovesTaskToBack() {
        back();
        // Both must hold: no dialog was shown, and the shadow recorded that the task moved to the
        // back.
        return ShadowDialog.getLatestDialog() == null && shadowOf(activity).isTaskMovedToBack();
    }
}
