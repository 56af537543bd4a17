/*
 * Drives playback from end to end under Robolectric. Each test launches the activity and opens the
 * Songs tab. It then taps song rows, the now-playing sheet and the queue sheet, and checks four
 * things: the bound service's MediaPlayer, the sheet's text and icons, the queue rows, and what
 * MaxStorageUtil and the shared preferences hold. The Songs page root is kept in `track`, which
 * songsTab sets, so song() and playAll() need openSongs or songsTab to run first. Nearly every
 * action goes through tap, which asserts the click was handled and then advances the clock a
 * second. reopen destroys the activity and launches a new one, so later checks see only stored
 * state.
 */
package comm.mxbst.vlmampeql;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;

import comm.mxbst.vlmampeql.database.MaxDatabaseHelper;
import comm.mxbst.vlmampeql.fragments.MaxMainFragment;
import comm.mxbst.vlmampeql.fragments.MaxPlaylistFragment;
import comm.mxbst.vlmampeql.fragments.MaxTrackFragment;
import comm.mxbst.vlmampeql.host.DeviceContext;
import comm.mxbst.vlmampeql.model.MaxPlaylistModel;
import comm.mxbst.vlmampeql.model.MaxSongModel;
import comm.mxbst.vlmampeql.service.MaxMediaPlayerService;
import comm.mxbst.vlmampeql.utils.MaxStorageUtil;
import comm.mxbst.vlmampeql.utils.MaxUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback through MaxMainActivity, its bound MaxMediaPlayerService and the queue that
 * MaxStorageUtil keeps. The Songs tab lists Amber Road, Bright Morning, Calm Night, Dawn Song.
 */
public class PlaybackTest extends AppTestBase {
    /**
     * Titles in the order the Songs tab lists them, so position 0 is A and position 3 is D. Tests
     * work out wrap-around with % 4 over this order, as in durations 150000, 180000, 200000 and
     * 120000 ms for A to D.
     */
    private static final String A = "Amber Road", B = "Bright Morning", C = "Calm Night", D = "Dawn Song";
    /**
     * Root view of the MaxTrackFragment page. It stays null until songsTab runs, and song() and
     * playAll() look up their views inside it.
     */
    private View track;

    /** Launches the app and shows the Songs tab of the music screen. */
    private void openSongs() {
        launch();
        songsTab(openMusic());
    }

    /**
     * Tab index 1 is the Songs page. Idling after the click lets the pager attach its child
     * fragment before the loop searches for it. If more than one MaxTrackFragment were listed, the
     * last one would win.
     */
    private void songsTab(MaxMainFragment main) {
        TabLayout tabs = main.getView().findViewById(R.id.tabLayout);
        tabs.getTabAt(1).view.performClick();
        idle(1000);
        for (Fragment f : main.getChildFragmentManager().getFragments()) {
            if (f instanceof MaxTrackFragment) track = f.getView();
        }
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so a position
     * past the visible rows fails here with a NullPointerException.
     */
    private View song(int position, int id) {
        RecyclerView list = track.findViewById(R.id.recyclerView);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private void playAll() {
        tap(track.findViewById(R.id.track_playAll));
    }

    /**
     * Asserting performClick's result makes a view without a click listener fail the test at once,
     * instead of the test going on with nothing having happened.
     */
    private static void tap(View view) {
        assertTrue(view.performClick());
        idle(1000);
    }

    /**
     * The id is resolved inside the now-playing sheet, so tap(R.id.next) presses that sheet's
     * button and never the booster screen's view with the same id.
     */
    private void tap(int id) {
        tap(sheet(id));
    }

    /** Closes the app and opens it again, as the user would later. */
    private void reopen() {
        // The activity goes through pause, stop and destroy before a fresh launch. Anything the
        // next screen shows must therefore come from storage. The unbound test checks that the
        // service is gone at this point.
        controller.pause().stop().destroy();
        launch();
    }

    /** Picks an item of the popup menu just shown. */
    private static void choose(int itemId) {
        // Robolectric's latest popup window is the menu just shown, and its content is a ListView
        // whose items are MenuItems. Matching by item id rather than by position keeps this
        // independent of the menu's order.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, i);
                idle(1000);
                return;
            }
        }
        // Reached only when no item in the menu carries the id.
        throw new AssertionError("no menu item " + itemId);
    }

    private static MaxMediaPlayerService service() {
        // Yields null when no service is running, as the tests after reopen and after clearing the
        // queue assert.
        return DeviceContext.service(MaxMediaPlayerService.class);
    }

    private static MediaPlayer player() {
        // Calling this while service() is null throws a NullPointerException, so use it only after
        // something has started playback.
        return service().getMediaPlayer();
    }

    /** A view of the now-playing sheet (the booster screen has views of the same ids). */
    private <T extends View> T sheet(int id) {
        // Looking inside now_playing first scopes the id search to that sheet.
        return activity.findViewById(R.id.now_playing).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) sheet(id)).getText().toString();
    }

    private RecyclerView queueList() {
        return activity.findViewById(R.id.current_list);
    }

    /** The queue sheet's rows, as the user reads them. */
    private List<String> queue() {
        RecyclerView list = queueList();
        List<String> titles = new ArrayList<>();
        // Rows are read through view holders, so every queue row must be laid out. The queues in
        // these tests hold at most four songs.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.song_title)).getText().toString());
        }
        return titles;
    }

    private static List<String> titles(List<MaxSongModel> songs) {
        List<String> titles = new ArrayList<>();
        for (MaxSongModel song : songs) titles.add(song.getTitle());
        return titles;
    }

    /** The drawable resource an ImageView shows. */
    private static int image(ImageView view) {
        // Robolectric's shadow drawable records the resource it was inflated from, so comparing
        // against R.drawable values shows which icon is on screen.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static MaxStorageUtil storage() {
        return new MaxStorageUtil(RuntimeEnvironment.getApplication());
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE. The tests read the REPEAT1 and SHUFFLE1 keys from this
        // file to see which mode the app stored.
        return activity.getSharedPreferences("MaxMySharedPref", 0);
    }

    private int peekHeight() {
        // A peek height of 0 means the player sheet is hidden. Tests treat any value above 0 as
        // the player being shown.
        return BottomSheetBehavior.from(activity.findViewById(R.id.now_playing)).getPeekHeight();
    }

    private static void touch(View view, long downTime, long time, int action, float x, float y) {
        // Meta state is 0. Recycling after dispatch returns the event to MotionEvent's pool,
        // because the view has finished with it.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger sliding over view from (x0, y0) to (x1, y1) in ten steps. */
    private static void slide(View view, float x0, float y0, float x1, float y1) {
        // Down comes at t, the ten moves at t+50 through t+500 and up at t+550, so timestamps keep
        // rising. The idle between moves advances the clock to match. For example, x0 = 10 and x1
        // = 110 gives moves at 20, 30, and so on up to 110.
        long t = SystemClock.uptimeMillis();
        touch(view, t, t, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            touch(view, t, t + 50 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
            idle(50);
        }
        touch(view, t, t + 550, MotionEvent.ACTION_UP, x1, y1);
        idle(1000);
    }

    /** Swipes a queue row sideways, between its start and its drag handle. */
    private void swipeQueueRow(int position, boolean left) {
        View row = queueList().findViewHolderForAdapterPosition(position).itemView;
        // y is the row's vertical centre in the list's coordinates, because row.getTop() is
        // measured from the list.
        float y = row.getTop() + row.getHeight() / 2f;
        // The swipe runs from 10 px inside the row's left edge to 10 px short of the move handle,
        // so the finger never lands on the handle. A left swipe starts at `end` and finishes at
        // `start`.
        float start = 10, end = row.findViewById(R.id.move).getLeft() - 10;
        slide(queueList(), left ? end : start, y, left ? start : end, y);
    }

    /** Drags a queue row by its handle to another row's place. */
    private void dragQueueRow(int from, int to) {
        RecyclerView list = queueList();
        View row = list.findViewHolderForAdapterPosition(from).itemView;
        View handle = row.findViewById(R.id.move);
        // x is the handle's centre in the list's coordinates.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // The finger rises (from - to + 0.4) row heights. For 3 to 1 that is 2.4 heights, carrying
        // the row 0.4 of a height past the centre of the target row.
        slide(list, x, y, x, y - (from - to + 0.4f) * row.getHeight());
    }

    @Test
    public void playingASongFromTheListShowsItAndASecondTapOnlySaysSo() {
        // Position 1 is B. The second tap must not add B again, as the one-row queue check shows.
        openSongs();
        tap(song(1, R.id.parent));
        assertTrue(player().isPlaying());
        assertEquals(180000, player().getDuration());
        assertTrue(peekHeight() > 0);
        assertEquals(B, text(R.id.peek_name));
        assertEquals("Ada", text(R.id.peek_artist));
        assertEquals(B, text(R.id.bottom_sheet_song_title));
        assertEquals("Ada", text(R.id.bottom_sheet_song_artist));
        // 180000 ms is formatted as 3:00.
        assertEquals("3:00", text(R.id.player_end_time));

        // Reset so the toast check sees only what the second tap shows.
        ShadowToast.reset();
        tap(song(1, R.id.parent));
        assertEquals("Song already Playing!", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(B), queue());
        assertTrue(player().isPlaying());
    }

    @Test
    public void playPauseFromPeekAndSheetWhileTheBarFollowsAndSeeks() {
        openSongs();
        tap(song(0, R.id.parent));
        // Five seconds of playback. The bar's maximum is A's length of 150000 ms, and the 200 ms
        // tolerance allows for the bar's update lag.
        idle(5000);
        SeekBar bar = sheet(R.id.bottom_sheet_seekbar);
        assertEquals(150000, bar.getMax());
        assertTrue(bar.getProgress() >= 5000);
        assertEquals(player().getCurrentPosition(), bar.getProgress(), 200);
        assertEquals(MaxUtil.getStringTime(bar.getProgress()), text(R.id.player_start_time));

        // The slide releases at 75% of the width, about 112500 of 150000, hence the check for more
        // than 100000. The player then seeks to the bar's value within 1500 ms.
        slide(bar, bar.getWidth() * 0.2f, bar.getHeight() / 2f, bar.getWidth() * 0.75f, bar.getHeight() / 2f);
        assertTrue(bar.getProgress() > 100000);
        assertEquals(bar.getProgress(), player().getCurrentPosition(), 1500);

        tap(R.id.peek_play);
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.play, image(sheet(R.id.peek_play)));
        // While paused, three idle seconds must leave the position where it was.
        int at = player().getCurrentPosition();
        idle(3000);
        assertEquals(at, player().getCurrentPosition());

        // play_image1 resumes playback. The second that tap idles moves the position about 1000 ms
        // past `at`.
        tap(R.id.play_image1);
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.pause, image(sheet(R.id.play_image)));
        assertEquals(at + 1000, player().getCurrentPosition(), 500);
    }

    @Test
    public void nextAndPreviousStepThroughTheQueueAndWrap() {
        openSongs();
        playAll();
        assertEquals(A, text(R.id.peek_name));
        // Both next buttons advance one step: A to B, then B to C. Afterwards prev goes C to B,
        // the first peek_prev B to A, and the second wraps A to D.
        tap(R.id.peek_next);
        tap(R.id.next);
        assertEquals(C, text(R.id.peek_name));
        assertEquals(200000, player().getDuration());
        tap(R.id.prev);
        tap(R.id.peek_prev);
        tap(R.id.peek_prev);
        assertEquals(D, text(R.id.peek_name));
        assertEquals(120000, player().getDuration());
        // Next from the last song, D, wraps back to A.
        tap(R.id.peek_next);
        assertEquals(A, text(R.id.peek_name));
        assertTrue(player().isPlaying());
    }

    @Test
    public void unboundNextAndPreviousWrapTheStoredIndexThenStartTheService() {
        openSongs();
        playAll();
        reopen();
        // After reopen no service is bound, and the booster screen shows A, read from storage.
        assertNull(service());
        View booster = activity.findViewById(R.id.container);
        assertEquals(A, ((TextView) booster.findViewById(R.id.peek_name)).getText().toString());
        tap(booster.findViewById(R.id.peek_prev));
        // Prev from stored index 0 wraps to 3 (D), is stored, and starts the service playing D's
        // 120000 ms track.
        assertEquals(3, storage().loadAudioIndex());
        assertTrue(player().isPlaying());
        assertEquals(120000, player().getDuration());
        assertEquals(D, ((TextView) booster.findViewById(R.id.peek_name)).getText().toString());

        reopen();
        tap(activity.findViewById(R.id.container).findViewById(R.id.peek_next));
        // Next from stored index 3 wraps to 0, which is A at 150000 ms.
        assertEquals(0, storage().loadAudioIndex());
        assertEquals(150000, player().getDuration());
    }

    @Test
    public void repeatCyclesAndShuffleKeepsThePlayingSong() {
        openSongs();
        playAll();
        tap(R.id.peek_next);
        ImageView repeat = sheet(R.id.repeat);
        // Three taps cycle the mode all, one, none. All and none share the ic_repeat icon, so only
        // the preference and the toast tell them apart.
        String[] modes = {"REPEAT_ALL1", "REPEAT_ONE1", "REPEAT_NONE"};
        String[] toasts = {"Repeat all", "Repeat one", "Repeat none"};
        int[] icons = {R.drawable.ic_repeat, R.drawable.repeat_once, R.drawable.ic_repeat};
        for (int i = 0; i < 3; i++) {
            tap(repeat);
            assertEquals(modes[i], prefs().getString("REPEAT1", null));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], image(repeat));
        }

        // Turning shuffle on keeps B playing, as its 180000 ms length shows. The queue shows the
        // order that getSuffledSongs stores.
        tap(R.id.shuffle);
        assertTrue(prefs().getBoolean("SHUFFLE1", false));
        List<String> shuffled = queue();
        assertEquals(new HashSet<>(Arrays.asList(A, B, C, D)), new HashSet<>(shuffled));
        assertEquals(shuffled, titles(storage().getSuffledSongs()));
        assertEquals(B, text(R.id.peek_name));
        assertTrue(player().isPlaying());
        assertEquals(180000, player().getDuration());
        // Next follows the shuffled order, wrapping with % 4.
        String after = shuffled.get((shuffled.indexOf(B) + 1) % 4);
        tap(R.id.next);
        assertEquals(after, text(R.id.peek_name));

        // Turning shuffle off restores A, B, C, D in the queue without changing the playing song.
        // Next then follows the plain order.
        tap(R.id.shuffle);
        assertFalse(prefs().getBoolean("SHUFFLE1", true));
        assertEquals(Arrays.asList(A, B, C, D), queue());
        assertEquals(after, text(R.id.peek_name));
        assertTrue(player().isPlaying());
        List<String> plain = Arrays.asList(A, B, C, D);
        tap(R.id.next);
        assertEquals(plain.get((plain.indexOf(after) + 1) % 4), text(R.id.peek_name));
    }

    @Test
    public void atASongsEndRepeatNoneStopsAfterTheLastAllWrapsAndOneReplays() {
        openSongs();
        playAll();
        // 151000 ms passes A's 150000 ms end, so playback moves on to B.
        idle(151000);
        assertEquals(B, text(R.id.peek_name));
        assertTrue(player().isPlaying());
        // Two prevs go B to A, then wrap A to D, the last song.
        tap(R.id.peek_prev);
        tap(R.id.peek_prev);
        assertEquals(D, text(R.id.peek_name));
        // D's 120000 ms end passes with D last in the queue, so playback stops on D with the play
        // icon showing. Pressing play then starts A.
        idle(121000);
        assertFalse(player().isPlaying());
        assertEquals(D, text(R.id.peek_name));
        assertEquals(R.drawable.play, image(sheet(R.id.peek_play)));
        tap(R.id.peek_play);
        assertEquals(A, text(R.id.peek_name));
        assertTrue(player().isPlaying());

        // Prev wraps A to D. One repeat tap sets repeat all, so D's end wraps to A and A keeps
        // playing.
        tap(R.id.peek_prev);
        tap(R.id.repeat);
        idle(121000);
        assertEquals(A, text(R.id.peek_name));
        assertTrue(player().isPlaying());

        // The second tap sets repeat one, so when A's 150000 ms end passes, A restarts from under
        // 5 s.
        tap(R.id.repeat);
        idle(150000);
        assertEquals(A, text(R.id.peek_name));
        assertTrue(player().isPlaying());
        assertTrue(player().getCurrentPosition() < 5000);
    }

    @Test
    public void menusAndTheSelectionBarQueueSongsOnceKeepingThePlayingOne() {
        openSongs();
        // Playing A makes the queue just A. Add to Queue appends C, and Play Next puts D right
        // after the playing song: A, D, C.
        tap(song(0, R.id.parent));
        tap(song(2, R.id.more));
        choose(R.id.add_to_Queue);
        tap(song(3, R.id.more));
        choose(R.id.play_next);
        assertEquals(Arrays.asList(A, D, C), queue());
        // Play Next on C, which is already queued, moves it rather than doubling it: A, C, D.
        tap(song(2, R.id.more));
        choose(R.id.play_next);
        assertEquals(Arrays.asList(A, C, D), queue());
        ShadowToast.reset();
        tap(song(0, R.id.more));
        choose(R.id.add_to_Queue);
        assertEquals("Song already Playing!", ShadowToast.getTextOfLatestToast());

        // A long press starts a selection with B, and the taps add C and A. Adding the selection
        // keeps the playing A in place, moves C, and appends the rest in list order, so A, C, D
        // becomes A, D, B, C, both shown and stored.
        song(1, R.id.parent).performLongClick();
        idle(1000);
        tap(song(2, R.id.parent));
        tap(song(0, R.id.parent));
        tap(activity.findViewById(R.id.more_multi_select));
        choose(R.id.add_to_Queue);
        assertEquals(Arrays.asList(A, D, B, C), queue());
        assertEquals(Arrays.asList(A, D, B, C), titles(storage().loadAudio()));
        assertEquals(A, text(R.id.peek_name));
        tap(R.id.next);
        assertEquals(D, text(R.id.peek_name));

        // The selection D and B replaces the queue through Play All, in list order, and starts D.
        song(3, R.id.parent).performLongClick();
        idle(1000);
        tap(song(1, R.id.parent));
        tap(activity.findViewById(R.id.more_multi_select));
        choose(R.id.play_all);
        assertEquals(Arrays.asList(D, B), queue());
        assertEquals(D, text(R.id.peek_name));
        tap(R.id.next);
        assertEquals(B, text(R.id.peek_name));
        assertEquals(180000, player().getDuration());

        // D leaves its place before the playing B; reopened, the app still shows B.
        song(3, R.id.parent).performLongClick();
        idle(1000);
        // The long press alone selects only D.
        tap(activity.findViewById(R.id.more_multi_select));
        choose(R.id.add_to_Queue);
        assertEquals(Arrays.asList(B, D), queue());
        reopen();
        assertEquals(B, text(R.id.peek_name));
    }

    @Test
    public void queueSheetTapDragSwipeUndoAndFavourite() {
        openSongs();
        playAll();
        // song_list opens the queue sheet fully expanded.
        tap(R.id.song_list);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED,
                BottomSheetBehavior.from(activity.findViewById(R.id.queue_bottom_sheet)).getState());

        // Dragging row 3 (D) to row 1 gives A, D, B, C, both on screen and in storage.
        dragQueueRow(3, 1);
        assertEquals(Arrays.asList(A, D, B, C), queue());
        assertEquals(Arrays.asList(A, D, B, C), titles(storage().loadAudio()));
        // Tapping a queue row plays it: row 2 is B.
        tap(queueList().findViewHolderForAdapterPosition(2).itemView);
        assertEquals(B, text(R.id.peek_name));
        assertEquals(180000, player().getDuration());

        // A left swipe removes A. The stored index drops from 2 to 1 because the playing B moves
        // up one place.
        swipeQueueRow(0, true);
        assertEquals(Arrays.asList(D, B, C), queue());
        assertEquals(Arrays.asList(D, B, C), titles(storage().loadAudio()));
        assertEquals(1, storage().loadAudioIndex());
        // Undo puts A back at row 0 and the index back to 2.
        tap(activity.findViewById(com.google.android.material.R.id.snackbar_action));
        assertEquals(Arrays.asList(A, D, B, C), queue());
        assertEquals(Arrays.asList(A, D, B, C), titles(storage().loadAudio()));
        assertEquals(2, storage().loadAudioIndex());

        // A right swipe favourites C and leaves the queue unchanged.
        swipeQueueRow(3, false);
        assertEquals("Song added to favorite", ShadowToast.getTextOfLatestToast());
        assertEquals(C, storage().getFav().get(0).getTitle());
        assertEquals(Arrays.asList(A, D, B, C), queue());

        // Next goes from B to C, then wraps to A.
        tap(R.id.next);
        assertEquals(C, text(R.id.peek_name));
        tap(R.id.next);
        assertEquals(A, text(R.id.peek_name));
        assertEquals(150000, player().getDuration());
    }

    @Test
    public void swipeAndUndoInShuffleModeRestoreBothOrders() {
        openSongs();
        playAll();
        tap(R.id.shuffle);
        tap(R.id.song_list);
        List<String> shuffled = queue();
        int row = 0;
        while (shuffled.get(row).equals(A) || shuffled.get(row).equals(D)) row++;
        List<String> shuffledLess = new ArrayList<>(shuffled);
        List<String> plainLess = new ArrayList<>(Arrays.asList(A, B, C, D));
        // Removing the same title from both expected lists gives what each stored order should
        // hold after the swipe.
        shuffledLess.remove(shuffled.get(row));
        plainLess.remove(shuffled.get(row));

        swipeQueueRow(row, true);
        // The swipe removes the song from the shuffled order and from the plain order.
        assertEquals(shuffledLess, queue());
        assertEquals(shuffledLess, titles(storage().getSuffledSongs()));
        assertEquals(plainLess, titles(storage().loadAudio()));
        // Undo restores both orders exactly.
        tap(activity.findViewById(com.google.android.material.R.id.snackbar_action));
        assertEquals(shuffled, queue());
        assertEquals(shuffled, titles(storage().getSuffledSongs()));
        assertEquals(Arrays.asList(A, B, C, D), titles(storage().loadAudio()));

        assertEquals(A, text(R.id.peek_name));
        tap(R.id.next);
        assertEquals(shuffled.get((shuffled.indexOf(A) + 1) % 4), text(R.id.peek_name));
    }

    @Test
    public void clearEmptiesTheQueueHidesThePlayerAndStopsTheService() {
        openSongs();
        playAll();
        tap(R.id.song_list);
        // Confirming the clear dialog stops the service, hides the player with peek height 0,
        // empties the stored queue and stores index -1.
        tap(activity.findViewById(R.id.clear));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertNull(service());
        assertEquals(0, peekHeight());
        assertTrue(queue().isEmpty());
        assertTrue(storage().loadAudio().isEmpty());
        assertEquals(-1, storage().loadAudioIndex());
        // Back then shows the screen for an empty library state, no_song.
        activity.onBackPressed();
        idle(1000);
        assertTrue(activity.findViewById(R.id.no_song).isShown());

        tap(activity.findViewById(R.id.music));
        // After the clear, playing C builds a new one-song queue and brings the player back.
        songsTab((MaxMainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container));
        tap(song(2, R.id.parent));
        assertTrue(player().isPlaying());
        assertEquals(Arrays.asList(C), queue());
        assertTrue(peekHeight() > 0);
    }

    @Test
    public void sharingOpensAChooserWithTheSongFiles() {
        // Seeds a playlist with C, stored under MUSIC, and D, stored outside it, for the playlist
        // share at the end.
        new MaxDatabaseHelper(RuntimeEnvironment.getApplication()).createPlaylist(new MaxPlaylistModel(0, "Trip", 2,
                new ArrayList<>(Arrays.asList(model(C, "Ada/First/Calm Night.mp3"), new MaxSongModel(D, "/storage/sdcard1/Dawn Song.mp3", D, "1000", "", "1", "", "", 1))),
                null, null));
        openSongs();
        tap(song(1, R.id.parent));
        tap(R.id.bottom_sheet_more);
        choose(R.id.share);
        // Sharing the playing B sends one stream URI, with the space in its file name encoded as
        // %20.
        Intent send = sent(Intent.ACTION_SEND);
        assertEquals(uri("Ada/First/Bright%20Morning.mp3"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Selecting A and D and sharing sends both URIs in list order.
        song(0, R.id.parent).performLongClick();
        idle(1000);
        tap(song(3, R.id.parent));
        tap(activity.findViewById(R.id.share_multi_select));
        assertEquals(Arrays.asList(uri("Ada/Second/Amber%20Road.mp3"), uri("Ben/Third/Dawn%20Song.mp3")),
                sent(Intent.ACTION_SEND_MULTIPLE).getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        tabs.getTabAt(0).view.performClick();
        idle(1000);
        View playlists = null;
        for (Fragment f : activity.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments()) {
            if (f instanceof MaxPlaylistFragment) playlists = f.getView();
        }
        RecyclerView list = playlists.findViewById(R.id.recyclerView);
        tap(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.more));
        choose(R.id.share);
        // A file outside MUSIC maps to the provider's root path, where one under MUSIC maps to
        // external/Music.
        assertEquals(Arrays.asList(uri("Ada/First/Calm%20Night.mp3"),
                Uri.parse("content://comm.mxbst.vlmampeql.provider/root/storage/sdcard1/Dawn%20Song.mp3")),
                sent(Intent.ACTION_SEND_MULTIPLE).getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    private static MaxSongModel model(String title, String relative) {
        // Builds a song model whose path is the given relative path under MUSIC.
        return new MaxSongModel(title, new File(MUSIC, relative).getAbsolutePath(), title, "1000", "", "1", "", "", 1);
    }

    private static Uri uri(String encoded) {
        return Uri.parse("content://comm.mxbst.vlmampeql.provider/external/Music/" + encoded);
    }

    /** The intent inside the chooser that the app just started. */
    private static Intent sent(String action) {
        // Each call consumes the next started activity, so calls must follow the order of the
        // shares. The started intent has to be a chooser wrapping an intent with the given action.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, send.getAction());
        return send;
    }

    @Test
    public void reopeningTheAppShowsTheStoredQueueAndSong() {
        openSongs();
        playAll();
        tap(R.id.shuffle);
        tap(R.id.next);
        String playing = text(R.id.peek_name);
        List<String> shuffled = queue();
        reopen();
        // After reopen the booster screen already names the song that was playing.
        assertEquals(playing, ((TextView) activity.findViewById(R.id.container).findViewById(R.id.peek_name)).getText().toString());
        tap(activity.findViewById(R.id.music));
        assertTrue(peekHeight() > 0);
        assertEquals(playing, text(R.id.peek_name));
        assertEquals(shuffled, queue());
        View row = queueList().findViewHolderForAdapterPosition(shuffled.indexOf(playing)).itemView;
        // The playing row of the restored shuffled queue shows its animation.
        assertEquals(View.VISIBLE, row.findViewById(R.id.lottieAnimationView).getVisibility());
        tap(R.id.peek_play);
        assertTrue(player().isPlaying());
        // The expected length is looked up from the song's place in A to D: 150000, 180000, 200000
        // or 120000 ms.
        assertEquals(new int[]{150000, 180000, 200000, 120000}[Arrays.asList(A, B, C, D).indexOf(playing)],
                player().getDuration());
    }
}
