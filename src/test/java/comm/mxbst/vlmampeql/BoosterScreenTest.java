package comm.mxbst.vlmampeql;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Visualizer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.view.menu.MenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import comm.mxbst.vlmampeql.activity.MaxThemeActivity;
import comm.mxbst.vlmampeql.fragments.MaxMainFragment;
import comm.mxbst.vlmampeql.fragments.MaxPrivacyFragment;
import comm.mxbst.vlmampeql.fragments.MaxTrialFragment;
import comm.mxbst.vlmampeql.host.Device;
import comm.mxbst.vlmampeql.service.MaxVolumeBoosterService;
import comm.mxbst.vlmampeql.visualizer.BarVisualizer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The booster screen (MaxTrialFragment in MaxMainActivity) driven as a user would. */
public class BoosterScreenTest extends AppTestBase {
    // Button ids in the order of the theme's image arrays: normal, max, mute, 125, 150, 175, 200.
    private static final int[] BUTTONS = {R.id.normal, R.id.max, R.id.mute, R.id.one_twenty_five,
            R.id.one_fifty, R.id.one_seventy_five, R.id.two_hundred};
    /**
     * Indices into BUTTONS, not view ids.
     */
    private static final int NORMAL = 0, MAX = 1, MUTE = 2, P150 = 4;
    /**
     * Expected rotation is the knob angle plus this, e.g. step 16 is 16 * 15 = 240 degrees, shown
     * at 135.
     */
    private static final int OFFSET_1 = -105; // knob image offset of theme 1

    /**
     * Walks every preset from MAX down to NORMAL and checks that each press selects only its own
     * button, raises the music stream to its maximum, and sets knob and gain from its step.
     */
    @Test
    public void presetsSelectThemselvesAndSetStreamKnobAndGain() throws Exception {
        launch();
        // Steps are the knob's 0..20 progress; each step turns it SWEEP / MAX = 300 / 20 = 15
        // degrees, so the 150 preset's step 8 rotates to 8 * 15 - 105 = 15.
        int[] presets = {MAX, 3, 4, 5, 6, NORMAL}; // 3..6: 125, 150, 175, 200
        int[] steps = {20, 4, 8, 12, 16, 0};
        int[] gains = {700, 194, 352, 486, 602, 0}; // mB for boost 99, 20, 40, 60, 80 and none
        for (int k = 0; k < presets.length; k++) {
            // The stream drops to 3 before each press, so finding it at top() afterwards shows the
            // preset raised it.
            audio().setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
            click(BUTTONS[presets[k]]);
            // Lets work the click posted on the main looper run before the checks.
            idle(100);
            assertOnlySelected(presets[k]);
            assertEquals(top(), stream());
            assertEquals(top(), this.<SeekBar>find(R.id.volume_seekbar).getProgress());
            assertEquals(steps[k] * 15 + OFFSET_1, find(R.id.boost_knob).getRotation(), 0.01);
            assertEquals(gains[k], gain());
        }
        // Still enabled after NORMAL, although its gain is then 0.
        assertTrue(enhancer().getEnabled());
    }

    /**
     * Mutes, then drives MaxVolumeController with raw touch events at chosen points and checks
     * gain and rotation for places on the arc and outside it.
     */
    @Test
    public void draggingTheKnobSetsBoostAndGainAndEndsMute() throws Exception {
        launch();
        click(R.id.mute);
        assertEquals(0, stream());
        View knob = find(R.id.boost_controller);
        float w = knob.getWidth(), h = knob.getHeight();
        // The knob has to be laid out, or touch points computed from its size would all be 0.
        assertTrue(w > 0 && h > 0);

        // ACTION_DOWN only starts tracking and leaves progress alone; the test expects the stream
        // at top and no preset selected from the listener's handling of that start.
        touch(knob, MotionEvent.ACTION_DOWN, w / 2, 0);
        assertEquals(top(), stream());
        assertEquals(top(), this.<SeekBar>find(R.id.volume_seekbar).getProgress());
        assertOnlySelected(-1);

        touch(knob, MotionEvent.ACTION_MOVE, w, h / 2); // 3 o'clock: 240 of 300 degrees, step 16, boost 80
        // atan2(w/2, 0) is 90 degrees from the top; minus START (-150) gives 240 on the arc, and
        // 240 * 20 / 300 = 16.
        assertEquals(602, gain());
        assertEquals(240 + OFFSET_1, find(R.id.boost_knob).getRotation(), 0.01);
        touch(knob, MotionEvent.ACTION_MOVE, w / 2, 0); // top: step 10, boost 50
        // At the top atan2 gives 0, so the place on the arc is 150 and the step is 150 * 20 / 300
        // = 10.
        assertEquals(422, gain());
        assertEquals(150 + OFFSET_1, find(R.id.boost_knob).getRotation(), 0.01);
        // In the gap below the centre, left of it is before the arc's start and right past its end.
        touch(knob, MotionEvent.ACTION_MOVE, w / 2 - h / 4, h);
        // atan2(-h/4, -h/2) is about -153 degrees, 3 before START, so the place clamps to 0 and
        // step 0 gives no gain.
        assertEquals(0, gain());
        assertEquals(OFFSET_1, find(R.id.boost_knob).getRotation(), 0.01);
        touch(knob, MotionEvent.ACTION_MOVE, w / 2 + h / 4, h);
        // Mirrored it is about +153 degrees, 303 on the arc, clamped to 300, step 20; gain 704
        // here is above the MAX preset's 700.
        assertEquals(704, gain());
        assertEquals(300 + OFFSET_1, find(R.id.boost_knob).getRotation(), 0.01);
        // Any release point works; ACTION_UP only ends tracking.
        touch(knob, MotionEvent.ACTION_UP, w, h);
        assertFalse(booster().isMute);
    }

    /**
     * Checks that the boost, first from a preset and then from the knob, survives the booster's
     * view being rebuilt after the music screen, and survives a mute round trip.
     */
    @Test
    public void presetAndKnobBoostComeBackAfterTheMusicScreen() throws Exception {
        launch();
        // Granted up front because visitMusic answers no permission request.
        Device.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.max);
        idle(100);
        visitMusic();
        assertEquals(20 * 15 + OFFSET_1, find(R.id.boost_knob).getRotation(), 0.01);

        View knob = find(R.id.boost_controller);
        // Down, move and up at the right edge's middle put the knob at step 16, 240 degrees, as in
        // the drag test.
        touch(knob, MotionEvent.ACTION_DOWN, knob.getWidth(), knob.getHeight() / 2f);
        touch(knob, MotionEvent.ACTION_MOVE, knob.getWidth(), knob.getHeight() / 2f);
        touch(knob, MotionEvent.ACTION_UP, knob.getWidth(), knob.getHeight() / 2f);
        visitMusic();
        assertEquals(240 + OFFSET_1, find(R.id.boost_knob).getRotation(), 0.01);
        // Mute then unmute; gain 602 shows the knob's boost, not the MAX preset's, was kept.
        click(R.id.mute);
        click(R.id.mute);
        assertEquals(602, gain());
    }

    @Test
    public void volumeBarSetsStreamAndEndsMute() {
        launch();
        click(R.id.mute);
        SeekBar bar = find(R.id.volume_seekbar);
        float left = bar.getPaddingLeft(), span = bar.getWidth() - left - bar.getPaddingRight();
        // The track starts at the left padding and spans the width minus both paddings, so
        // progress 10 lies span * 10 / getMax() pixels in.
        float x = left + span * 10 / bar.getMax(), y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, left, y);
        touch(bar, MotionEvent.ACTION_MOVE, x, y);
        touch(bar, MotionEvent.ACTION_UP, x, y);
        assertEquals(10, bar.getProgress());
        assertEquals(10, stream());
        // The mute button is back to theme 1's unpressed image.
        assertEquals(unpressed(MUTE), shown(R.id.mute));
        assertFalse(booster().isMute);
    }

    /**
     * Mute zeroes stream, bar, gain and knob; the second press restores the 150 preset it
     * interrupted, with step 8 and gain 352.
     */
    @Test
    public void muteSilencesAndUnmuteBringsBackThePreset() throws Exception {
        launch();
        click(R.id.one_fifty);
        idle(100);
        click(R.id.mute);
        assertEquals(0, stream());
        assertEquals(0, this.<SeekBar>find(R.id.volume_seekbar).getProgress());
        assertEquals(0, gain());
        assertEquals(OFFSET_1, find(R.id.boost_knob).getRotation(), 0.01);
        assertOnlySelected(MUTE);

        click(R.id.mute);
        idle(100);
        assertOnlySelected(P150);
        assertEquals(top(), stream());
        assertEquals(352, gain());
        assertEquals(8 * 15 + OFFSET_1, find(R.id.boost_knob).getRotation(), 0.01);
    }

    /**
     * Levels set by hand, knob at step 16 and stream two below top, come back on unmute with no
     * preset shown selected.
     */
    @Test
    public void unmuteAfterManualLevelsBringsThemBack() throws Exception {
        launch();
        View knob = find(R.id.boost_controller);
        touch(knob, MotionEvent.ACTION_DOWN, knob.getWidth(), knob.getHeight() / 2f);
        touch(knob, MotionEvent.ACTION_MOVE, knob.getWidth(), knob.getHeight() / 2f);
        touch(knob, MotionEvent.ACTION_UP, knob.getWidth(), knob.getHeight() / 2f);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        int level = top() - 2;
        click(R.id.mute);
        assertEquals(0, stream());
        assertEquals(0, gain());

        click(R.id.mute);
        idle(100);
        assertEquals(level, stream());
        assertEquals(level, this.<SeekBar>find(R.id.volume_seekbar).getProgress());
        assertEquals(602, gain());
        assertEquals(240 + OFFSET_1, find(R.id.boost_knob).getRotation(), 0.01);
        assertOnlySelected(-1);
    }

    /**
     * Each key press moves stream and bar by exactly one step; pressing up while muted starts from
     * 0 and ends mute.
     */
    @Test
    public void volumeKeysStepOnceAndEndMute() throws Exception {
        launch();
        SeekBar bar = find(R.id.volume_seekbar);
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(top() - 1, stream());
        assertEquals(top() - 1, bar.getProgress());
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(top(), stream());
        assertEquals(top(), bar.getProgress());

        click(R.id.two_hundred);
        idle(100);
        click(R.id.mute);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        // Mute set the stream to 0, so one step up gives 1.
        assertEquals(1, stream());
        assertEquals(1, bar.getProgress());
        assertFalse(booster().isMute);
        assertOnlySelected(-1);
        // The boost from before mute comes back on the knob and in the enhancer.
        assertEquals(16 * 15 + OFFSET_1, find(R.id.boost_knob).getRotation(), 0.01);
        assertEquals(602, gain());
    }

    @Test
    public void volumeKeysStopAtTheEndsOfTheRange() {
        launch();
        SeekBar bar = find(R.id.volume_seekbar);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(top(), stream());
        assertEquals(top(), bar.getProgress());
        // Up at top() must leave it there; the loop presses down top() + 1 times, one more than
        // reaching 0 needs, to test the lower end.
        for (int i = 0; i <= top(); i++) {
            key(KeyEvent.KEYCODE_VOLUME_DOWN);
        }
        assertEquals(0, stream());
        assertEquals(0, bar.getProgress());
    }

    /**
     * The toolbar opens MaxThemeActivity for a result, theme 2 is picked, saved and returned, and
     * the booster is rebuilt in its colours and images with the boost kept.
     */
    @Test
    public void pickedThemeRebuildsTheScreenInItsLayoutAndColours() throws Exception {
        launch();
        click(R.id.two_hundred);
        idle(100);
        LoudnessEnhancer before = enhancer();
        Toolbar toolbar = find(R.id.toolbar);
        clickMenuView(toolbar, R.id.theme);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MaxThemeActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(21, request.requestCode);
        // Paused and stopped as if covered by the theme screen, so the later restart follows a
        // real return.
        controller.pause().stop();

        MaxThemeActivity themes = Robolectric.buildActivity(MaxThemeActivity.class, request.intent).setup().get();
        idle(100);
        RecyclerView list = themes.findViewById(R.id.themeChooser);
        // Position 1 is the second theme, matching the prefs value and maxThemeModels.get(1)
        // checked below.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(500);
        assertEquals(1, RuntimeEnvironment.getApplication()
                .getSharedPreferences("MaxMySharedPref", Context.MODE_PRIVATE).getInt("theme", 0));
        assertEquals("Theme Applied!", ShadowToast.getTextOfLatestToast());
        assertTrue(themes.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(themes).getResultCode());
        Intent result = shadowOf(themes).getResultIntent();
        assertTrue(result.getBooleanExtra("themeChanged", false));

        // The result is delivered before restart and resume, the order in which Android hands back
        // a result.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        controller.restart().resume();
        idle(300);
        View screen = booster().getView();
        assertEquals(Color.parseColor("#252762"), ((ColorDrawable) screen.getBackground()).getColor());
        assertEquals(App.maxThemeModels.get(1).getColorPrimaryDark(), activity.getWindow().getStatusBarColor());
        // The 200 preset chosen before the change still shows pressed, now with theme 2's image.
        assertEquals(R.drawable.two_hundered_press_2, shown(R.id.two_hundred));
        assertEquals(R.drawable.normal_unpress_2, shown(R.id.normal));
        Toolbar bar = find(R.id.toolbar);
        assertEquals(R.drawable.theme_2, shadowOf(bar.getMenu().findItem(R.id.theme).getIcon()).getCreatedFromResId());
        // Back in front, the enhancer is attached anew and keeps the boost.
        assertNotSame(before, enhancer());
        assertEquals(602, gain());
        assertTrue(enhancer().getEnabled());

        // Opened again and left with back, the screen reports no change.
        MaxThemeActivity again = Robolectric.buildActivity(MaxThemeActivity.class, request.intent).setup().get();
        again.onBackPressed();
        idle(500);
        assertFalse(shadowOf(again).getResultIntent().getBooleanExtra("themeChanged", true));
    }

    /**
     * drawLine is overridden to record each bar's end point and colour instead of drawing, and the
     * Visualizer is then fed a fixed waveform.
     */
    @Test
    public void visualizerDrawsBarsFromTheCapturedWaveform() {
        launch();
        BarVisualizer view = find(R.id.visualizer);
        Visualizer visualizer = view.getVisualizer();
        List<float[]> bars = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                bars.add(new float[]{x1, y1, paint.getColor()});
            }
        };
        view.draw(canvas);
        // With no capture yet the view draws no bars.
        assertTrue(bars.isEmpty());

        ShadowVisualizer device = Shadow.extract(visualizer);
        device.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                // First half silent (unsigned 128), second half at full swing.
                Arrays.fill(waveform, 0, waveform.length / 2, (byte) 0x80);
                Arrays.fill(waveform, waveform.length / 2, waveform.length, (byte) 0);
                return Visualizer.SUCCESS;
            }
        });
        // Makes the shadow Visualizer pull the waveform from the source above and pass it to the
        // registered capture listener.
        device.triggerDataCapture();
        view.draw(canvas);
        int h = view.getHeight();
        // Expects 50 bars drawn left to right, the silent first one ending 10 above the bottom,
        // the full-swing last one 10 above the top.
        assertEquals(50, bars.size());
        assertEquals(h - 10, bars.get(0)[1], 0.01);
        assertEquals(-10, bars.get(49)[1], 0.01);
        assertTrue(bars.get(49)[0] > bars.get(0)[0]);
        assertEquals(Color.parseColor("#00EAFF"), (int) bars.get(0)[2]);
    }

    /**
     * After pause and resume the view must hold a new enabled Visualizer and have released the old
     * one, which throws IllegalStateException when used.
     */
    @Test
    public void visualizerLetsGoOfTheOldCaptureWhenAttachedAnew() {
        launch();
        BarVisualizer view = find(R.id.visualizer);
        Visualizer before = view.getVisualizer();
        controller.pause().resume();
        idle(300);
        assertNotSame(before, view.getVisualizer());
        assertThrows(IllegalStateException.class, before::getEnabled);   // released
        assertTrue(view.getVisualizer().getEnabled());
    }

    /**
     * Goes to privacy through the drawer and back through its home entry; the same booster
     * instance must return with its 150 preset, and home must be the checked item.
     */
    @Test
    public void drawerHomeComesBackToTheBooster() {
        launch();
        MaxTrialFragment booster = booster();
        click(R.id.one_fifty);
        idle(100);
        clickNavigationButton(find(R.id.toolbar));
        clickMenuView(activity.findViewById(R.id.navigationView), R.id.privacy);
        idle(500);
        Fragment privacy = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(privacy instanceof MaxPrivacyFragment);

        // The privacy screen has its own toolbar, so the drawer opens from that toolbar's
        // navigation button.
        clickNavigationButton(privacy.getView().findViewById(R.id.toolbar));
        clickMenuView(activity.findViewById(R.id.navigationView), R.id.home);
        idle(500);
        assertSame(booster, booster());
        assertTrue(find(R.id.boost_controller).isShown());
        assertOnlySelected(P150);
        NavigationView drawer = activity.findViewById(R.id.navigationView);
        assertTrue(drawer.getMenu().findItem(R.id.home).isChecked());
        assertFalse(drawer.getMenu().findItem(R.id.privacy).isChecked());
    }

    /**
     * Two clicks with no idle between them may add only one back stack entry.
     */
    @Test
    public void debounceDropsAFastSecondClick() {
        launch();
        Device.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int entries = activity.getSupportFragmentManager().getBackStackEntryCount();
        View music = find(R.id.music);
        music.performClick();
        music.performClick();
        idle(1000);
        assertEquals(entries + 1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MaxMainFragment);
    }

    /** Opens the music screen and goes back, which builds the booster's view anew. */
    private void visitMusic() {
        // Back pops the music screen and rebuilds the booster's view, which is why callers check
        // rotation afterwards.
        click(R.id.music);
        idle(1000);
        activity.onBackPressed();
        idle(500);
    }

    private MaxTrialFragment booster() {
        return (MaxTrialFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T find(int id) {
        // Searches only the booster fragment's view, so the booster must be the fragment in the
        // container.
        return (T) booster().getView().findViewById(id);
    }

    private void click(int id) {
        find(id).performClick();
    }

    private boolean key(int code) {
        // Goes straight to the activity's onKeyDown; the result tells whether the activity
        // consumed the key.
        return activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time equals event time and meta state is 0; the event is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private AudioManager audio() {
        return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    private int stream() {
        return audio().getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private int top() {
        return audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private static LoudnessEnhancer enhancer() throws Exception {
        // Reads the service's private field by reflection; field.get(null) works only because the
        // field is static.
        Field field = MaxVolumeBoosterService.class.getDeclaredField("enhancer");
        field.setAccessible(true);
        return (LoudnessEnhancer) field.get(null);
    }

    private static int gain() throws Exception {
        // getTargetGain returns millibels as a float, rounded so checks compare whole numbers.
        return Math.round(enhancer().getTargetGain());
    }

    private int shown(int id) {
        // Buttons are compared by the drawable resource their image was created from.
        return shadowOf(this.<ImageView>find(id).getDrawable()).getCreatedFromResId();
    }

    private static int unpressed(int button) {
        // Uses theme 1's arrays, so this and assertOnlySelected hold only while theme 1 is
        // applied.
        return App.maxThemeModels.get(0).getUnselectedButtons()[button];
    }

    /** Exactly the given button (index into BUTTONS, -1 for none) shows its pressed image, in theme 1. */
    private void assertOnlySelected(int button) {
        for (int b = 0; b < BUTTONS.length; b++) {
            // The chosen button must show its pressed image and every other its unpressed one;
            // with -1 all must be unpressed.
            int expected = b == button ? App.maxThemeModels.get(0).getSelectedButtons()[b] : unpressed(b);
            assertEquals("button " + b, expected, shown(BUTTONS[b]));
        }
    }

    /** Clicks the view that shows the menu item with this id (a toolbar action or a drawer entry). */
    private static void clickMenuView(View root, int itemId) {
        // Matches the view that renders the menu item, which implements MenuView.ItemView and
        // carries the item's data.
        View item = findView(root, v -> v instanceof MenuView.ItemView
                && ((MenuView.ItemView) v).getItemData() != null
                && ((MenuView.ItemView) v).getItemData().getItemId() == itemId);
        item.performClick();
        idle(500);
    }

    private static void clickNavigationButton(Toolbar toolbar) {
        // Takes the first ImageButton in the toolbar's tree as its navigation button.
        findView(toolbar, v -> v instanceof ImageButton).performClick();
        idle(500);
    }

    private static View findView(View root, java.util.function.Predicate<View> match) {
        // Depth first, parent before children; returns the first match in that order, or null if
        // none.
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findView(((ViewGroup) root).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
