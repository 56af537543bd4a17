/*
 * Base for the screen tests. Each test gets a freshly seeded fake device before it runs. It then
 * drives the app through launch, openMusic and idle, which advance the paused main looper by a
 * fixed time. Afterwards the activity's and application's static fields are put back so state does
 * not leak into the next test.
 */
package comm.mxbst.vlmampeql;

import android.Manifest;
import android.content.ContentValues;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Audio.Media;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import comm.mxbst.vlmampeql.activity.MaxMainActivity;
import comm.mxbst.vlmampeql.fragments.MaxMainFragment;
import comm.mxbst.vlmampeql.host.Device;
import comm.mxbst.vlmampeql.host.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the device would: providers installed, a MediaStore with four songs
 * (two artists, three albums, two folders), background work run in place.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final File MUSIC = new File(Environment.getExternalStorageDirectory(), "Music");
    protected ActivityController<MaxMainActivity> controller;
    protected MaxMainActivity activity;

    @Before
    public void setUpDevice() throws Exception {
        // Runs AsyncTask background work on the calling thread at once, so loading is finished by
        // the time the looper is idled instead of left on another thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Device.installProviders();
        MediaStoreProvider.install();
        // Sizes of 3, 1, 2 and 4 million bytes and durations of 180000, 200000, 150000 and 120000
        // ms put the four songs in a different order by title, by size and by length.
        addSong("Ada/First/Bright Morning.mp3", "Bright Morning", "Ada", "First", 180000, 3000000);
        addSong("Ada/First/Calm Night.mp3", "Calm Night", "Ada", "First", 200000, 1000000);
        addSong("Ada/Second/Amber Road.mp3", "Amber Road", "Ada", "Second", 150000, 2000000);
        addSong("Ben/Third/Dawn Song.mp3", "Dawn Song", "Ben", "Third", 120000, 4000000);
    }

    /**
     * The relative path is made absolute under MUSIC, and the path is returned so a test can refer
     * to the song's file afterwards.
     */
    protected static String addSong(String relative, String title, String artist, String album, int duration, long size) {
        String path = new File(MUSIC, relative).getAbsolutePath();
        MediaStoreProvider.addSong(path, title, artist, album, duration, size);
        return path;
    }

    /** Ada/First/Echo.mp3, which the MediaStore holds without a size. */
    protected static void addEchoWithoutSize() {
        // Inserted straight through the ContentResolver instead of addSong, so the row carries no
        // SIZE value at all.
        ContentValues values = new ContentValues();
        values.put(Media.DATA, new File(MUSIC, "Ada/First/Echo.mp3").getAbsolutePath());
        values.put(Media.TITLE, "Echo");
        values.put(Media.ARTIST, "Ada");
        values.put(Media.ALBUM, "First");
        values.put(Media.DURATION, 200000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Launches MaxMainActivity with RECORD_AUDIO already allowed, and lets it settle. */
    protected MaxMainActivity launch() {
        // The permission is granted before setup, so the activity finds it already allowed on its
        // first create.
        Device.grant(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(MaxMainActivity.class).setup();
        activity = controller.get();
        idle(1000);
        return activity;
    }

    /** Opens the music screen from the booster's music button, allowing storage when asked. */
    protected MaxMainFragment openMusic() {
        activity.findViewById(R.id.music).performClick();
        // Answers the storage request with yes; it has to follow the click, which is what raises
        // the request.
        Device.answerPermissionRequest(activity, true);
        idle(1000);
        // The cast assumes the music fragment now fills the container.
        return (MaxMainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Whether view or one of its children shows text. */
    protected static boolean shows(View view, String text) {
        // Searches depth first and stops at the first TextView whose whole text equals the given
        // one; a partial match does not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    protected static void idle(long millis) {
        // Moves the paused main looper's clock forward, running every task that falls due in that
        // time, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @After
    public void resetStatics() {
        // These fields are static and outlive the activity, so each is set back to its starting
        // value here.
        MaxMainActivity.player = null;
        MaxMainActivity.serviceBound = false;
        MaxMainActivity.serviceMediaPlayer = null;
        MaxMainActivity.adapter = null;
        MaxMainActivity.index = 0;
        MaxMainActivity.names.clear();
        App.maxThemeModels.clear();
        App.boosterAttached = false;
        InstalledSourceCheck.showAds = false;
    }
}
