/*
 * Tests playlists, favourites and the Recently Played list through the UI. Tests seed the database
 * with store(), launch the app and open the music screen. They then work its pages, popup menus
 * and dialogs, and compare the screen with what MaxDatabaseHelper and MaxStorageUtil hold.
 * stored() reads through a new helper each time, and its index 0 is always Recently Played, with
 * seeded playlists from index 1. Rows are found by their visible text through row() and menu items
 * by title through pick(), and both idle first so that pending layout and windows exist.
 */
package comm.mxbst.vlmampeql;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import comm.mxbst.vlmampeql.database.MaxDatabaseHelper;
import comm.mxbst.vlmampeql.fragments.MaxCreatePlaylistFragment;
import comm.mxbst.vlmampeql.fragments.MaxMainFragment;
import comm.mxbst.vlmampeql.fragments.MaxPlaylistFragment;
import comm.mxbst.vlmampeql.fragments.MaxRecentFragment;
import comm.mxbst.vlmampeql.fragments.MaxTrackFragment;
import comm.mxbst.vlmampeql.host.DeviceContext;
import comm.mxbst.vlmampeql.host.MediaStoreProvider;
import comm.mxbst.vlmampeql.model.MaxPlaylistModel;
import comm.mxbst.vlmampeql.model.MaxSongModel;
import comm.mxbst.vlmampeql.service.MaxMediaPlayerService;
import comm.mxbst.vlmampeql.utils.MaxStorageUtil;

import de.mrapp.android.dialog.EditTextDialog;
import de.mrapp.android.dialog.MaterialDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaylistTest extends AppTestBase {

    /**
     * Set by each test after openMusic. songsTab and the direct ViewPager changes read it.
     */
    private MaxMainFragment music;

    @Test
    public void createPlaylistFromAddButton() {
        store(playlist("Road Trip", song("Dawn Song")));
        launch();
        music = openMusic();
        playlistPage().findViewById(R.id.add).performClick();
        idle(1000);
        Fragment create = screen();
        assertTrue(create instanceof MaxCreatePlaylistFragment);
        // Building the picker leaves no MediaStore cursor open.
        assertEquals(0, MediaStoreProvider.openCursors());
        RecyclerView picker = create.getView().findViewById(R.id.recyclerView);
        // The picker shows each song's artist under its title.
        assertEquals("Ada", text(row(picker, "Bright Morning"), R.id.song_artist));
        row(picker, "Bright Morning").performClick();
        row(picker, "Dawn Song").performClick();
        // Two taps select two songs, and the title counts them.
        assertEquals("2 Selected", text(create.getView(), R.id.title));

        create.getView().findViewById(R.id.done).performClick();
        EditTextDialog name = (EditTextDialog) ShadowDialog.getLatestDialog();
        // The name dialog opens prefilled with Playlist 1.
        assertEquals("Playlist 1", name.getEditText().getText().toString());
        name.getEditText().setText("");
        // The error shows as soon as the text empties, before any button press.
        assertEquals("Name can't be empty", String.valueOf(name.getTextInputLayout().getError()));
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        name.getEditText().setText("Road Trip");
        assertEquals("Playlist Already Exists", String.valueOf(name.getTextInputLayout().getError()));
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        // The rejected duplicate name adds nothing: still Recently Played plus Road Trip.
        assertEquals(2, stored().size());
        name.getEditText().setText("Mix");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);

        assertEquals("Playlist created successfully!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof MaxMainFragment);
        View listed = row(playlists(), "Mix");
        assertEquals("2 Song(s)", text(listed, R.id.playlist_number));
        // The new playlist follows Recently Played and Road Trip, so it sits at index 2.
        MaxPlaylistModel stored = stored().get(2);
        assertEquals("Mix", stored.getName());
        assertEquals(2, stored.getSongModels().size());
    }

    @Test
    public void pickerListsASongOfUnknownSize() {
        // Echo has no size in the media store, yet the picker lists it and lets it be selected.
        addEchoWithoutSize();
        launch();
        music = openMusic();
        playlistPage().findViewById(R.id.add).performClick();
        idle(1000);
        row(screen().getView().findViewById(R.id.recyclerView), "Echo").performClick();
        assertEquals("1 Selected", text(screen().getView(), R.id.title));
    }

    @Test
    public void songMenuAddsToAPlaylistOnce() {
        store(playlist("Road Trip", song("Dawn Song")));
        launch();
        music = openMusic();
        RecyclerView songs = songsTab();
        View bright = row(songs, "Bright Morning");
        assertEquals("Ada", text(bright, R.id.song_artist));
        // Adding the same song twice still leaves Road Trip at two songs, so the second add does
        // not double it. Only Road Trip is offered, because Recently Played is not in the dialog.
        for (int i = 0; i < 2; i++) {
            bright.findViewById(R.id.more).performClick();
            pick("Add to Playlist");
            RecyclerView offered = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals(1, offered.getAdapter().getItemCount());
            row(offered, "Road Trip").performClick();
            idle(1000);
        }
        assertEquals("Successfully added to playlist!", ShadowToast.getTextOfLatestToast());
        MaxPlaylistModel roadTrip = stored().get(1);
        assertEquals(2, roadTrip.getNo_of_songs());
        assertEquals("Bright Morning", roadTrip.getSongModels().get(1).getTitle());
        assertEquals("2 Song(s)", text(row(playlists(), "Road Trip"), R.id.playlist_number));
    }

    @Test
    public void multiSelectBarAddsTheSelectionOrStartsANewPlaylist() {
        store(playlist("Road Trip", song("Dawn Song")));
        launch();
        music = openMusic();
        RecyclerView songs = songsTab();
        row(songs, "Bright Morning").performLongClick();
        row(songs, "Dawn Song").performClick();
        View bar = activity.findViewById(R.id.multi_select_options);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar's button with this id opens the add-to-playlist dialog. Adding hides the bar and
        // leaves two songs with Bright Morning first, so Dawn Song is not doubled.
        activity.findViewById(R.id.delete_multi_select).performClick();
        row(((MaterialDialog) ShadowDialog.getLatestDialog()).getListView(), "Road Trip").performClick();
        idle(1000);
        assertEquals(View.GONE, bar.getVisibility());
        ArrayList<MaxSongModel> roadTrip = stored().get(1).getSongModels();
        assertEquals(2, roadTrip.size());
        assertEquals("Bright Morning", roadTrip.get(0).getTitle());

        row(songs, "Calm Night").performLongClick();
        row(songs, "Amber Road").performClick();
        activity.findViewById(R.id.delete_multi_select).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertTrue(screen() instanceof MaxCreatePlaylistFragment);
        assertEquals("2 Selected", text(screen().getView(), R.id.title));
    }

    @Test
    public void nowPlayingMenuAddsOrStartsANewPlaylist() {
        store(playlist("Road Trip", song("Dawn Song")));
        launch();
        music = openMusic();
        row(songsTab(), "Calm Night").performClick();
        idle(1000);
        activity.findViewById(R.id.bottom_sheet_more).performClick();
        pick("Add to Playlist");
        row(((MaterialDialog) ShadowDialog.getLatestDialog()).getListView(), "Road Trip").performClick();
        idle(1000);
        // The now-playing menu adds the playing Calm Night after Road Trip's Dawn Song.
        assertEquals("Calm Night", stored().get(1).getSongModels().get(1).getTitle());

        activity.findViewById(R.id.bottom_sheet_more).performClick();
        pick("Add to Playlist");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertTrue(screen() instanceof MaxCreatePlaylistFragment);
        assertEquals("1 Selected", text(screen().getView(), R.id.title));
    }

    @Test
    public void openAPlaylistAndRemoveItsSongs() {
        store(playlist("Road Trip", song("Dawn Song"), song("Calm Night")));
        launch();
        music = openMusic();
        // Opening a playlist shows MaxRecentFragment, titled with the playlist's name.
        row(playlists(), "Road Trip").performClick();
        idle(1000);
        assertTrue(screen() instanceof MaxRecentFragment);
        assertEquals("Road Trip", text(screen().getView(), R.id.title));
        RecyclerView list = screen().getView().findViewById(R.id.recyclerView);
        row(list, "Dawn Song").findViewById(R.id.more).performClick();
        pick("Remove from Playlist");
        // The removal shows in the open list and in the stored count at once.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, stored().get(1).getNo_of_songs());

        // Removing the last song leaves the emptied playlist's screen.
        row(list, "Calm Night").findViewById(R.id.more).performClick();
        pick("Remove from Playlist");
        idle(1000);
        assertTrue(screen() instanceof MaxMainFragment);
        assertEquals(0, stored().get(1).getSongModels().size());
        assertEquals("0 Song(s)", text(row(playlists(), "Road Trip"), R.id.playlist_number));
    }

    @Test
    public void renameAndDeleteFromThePlaylistMenu() {
        store(playlist("Road Trip", song("Dawn Song")));
        store(playlist("Gym", song("Calm Night")));
        launch();
        music = openMusic();
        row(playlists(), "Road Trip").findViewById(R.id.more).performClick();
        pick("Rename");
        EditTextDialog rename = (EditTextDialog) ShadowDialog.getLatestDialog();
        // The rename dialog opens with the current name.
        assertEquals("Road Trip", rename.getEditText().getText().toString());
        rename.getEditText().setText("Gym");
        assertEquals("Playlist Already Exists", String.valueOf(rename.getTextInputLayout().getError()));
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        // Confirming while the name clashes keeps the old name.
        assertEquals("Road Trip", stored().get(1).getName());
        rename.getEditText().setText("Drive");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        row(playlists(), "Drive");
        assertEquals("Drive", stored().get(1).getName());

        row(playlists(), "Gym").findViewById(R.id.more).performClick();
        pick("Delete");
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        // Deleting Gym after confirming leaves one row on the page, while storage still holds
        // Recently Played and Drive.
        assertEquals(1, playlists().getAdapter().getItemCount());
        ArrayList<MaxPlaylistModel> left = stored();
        assertEquals(2, left.size());
        assertEquals("Recently Played", left.get(0).getName());
        assertEquals("Drive", left.get(1).getName());
    }

    @Test
    public void editAndShareFromThePlaylistMenu() {
        store(playlist("Road Trip", song("Dawn Song"), song("Calm Night")));
        launch();
        music = openMusic();
        row(playlists(), "Road Trip").findViewById(R.id.more).performClick();
        pick("Share");
        // Sharing the playlist starts a chooser around one ACTION_SEND_MULTIPLE carrying both
        // songs.
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        row(playlists(), "Road Trip").findViewById(R.id.more).performClick();
        pick("Edit");
        idle(1000);
        View edit = screen().getView();
        // Edit opens the create screen with the playlist's two songs preselected, each showing
        // ic_checked.
        assertEquals("2 Selected", text(edit, R.id.title));
        RecyclerView picker = edit.findViewById(R.id.recyclerView);
        assertEquals(R.drawable.ic_checked, image(row(picker, "Calm Night").findViewById(R.id.selected)));
        // Tapping Calm Night deselects it and tapping Amber Road selects it. Done then saves the
        // playlist under the same name, still two songs, with Amber Road second.
        row(picker, "Calm Night").performClick();
        row(picker, "Amber Road").performClick();
        edit.findViewById(R.id.done).performClick();
        idle(1000);
        assertTrue(screen() instanceof MaxMainFragment);
        MaxPlaylistModel saved = stored().get(1);
        assertEquals("Road Trip", saved.getName());
        assertEquals(2, saved.getNo_of_songs());
        assertEquals("Amber Road", saved.getSongModels().get(1).getTitle());
    }

    @Test
    public void recentlyPlayedListsEachStartedSongFirstOnce() {
        launch();
        music = openMusic();
        RecyclerView songs = songsTab();
        // Calm Night is started twice with Dawn Song in between.
        for (String title : new String[]{"Calm Night", "Dawn Song", "Calm Night"}) {
            row(songs, title).performClick();
            idle(1000);
        }
        assertTrue(DeviceContext.service(MaxMediaPlayerService.class).getMediaPlayer().isPlaying());
        ((ViewPager) music.getView().findViewById(R.id.viewPager)).setCurrentItem(0);
        idle(1000);
        playlistPage().findViewById(R.id.recentlyPlayed).performClick();
        idle(1000);
        assertEquals("Recently Played", text(screen().getView(), R.id.title));
        RecyclerView list = screen().getView().findViewById(R.id.recyclerView);
        // The list keeps one row per song, with the latest start first. indexOfChild gives a row's
        // place among the laid-out children.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(0, list.indexOfChild(row(list, "Calm Night")));
        assertEquals(1, list.indexOfChild(row(list, "Dawn Song")));
    }

    @Test
    public void favouritesFromMenusHeartQueueAndTheirScreen() {
        launch();
        music = openMusic();
        RecyclerView songs = songsTab();
        row(songs, "Bright Morning").findViewById(R.id.more).performClick();
        // Adds Bright Morning from its row menu.
        pick("Add to Favorite");
        assertEquals("Song added to favorite", ShadowToast.getTextOfLatestToast());

        row(songs, "Bright Morning").performClick();
        idle(1000);
        row(songs, "Dawn Song").performClick();
        idle(1000);
        ImageView heart = activity.findViewById(R.id.bottom_sheet_fav_img);
        // The now-playing heart is empty for the playing Dawn Song and fills when clicked.
        assertEquals(R.drawable.ic_favourite, image(heart));
        heart.performClick();
        assertEquals(R.drawable.ic_favourite_fill, image(heart));
        // A swipe to the right in the queue toggles that song (the playing one can't be swiped).
        activity.findViewById(R.id.peekView1).performClick();
        activity.findViewById(R.id.song_list).performClick();
        RecyclerView queue = activity.findViewById(R.id.current_list);
        // Bright Morning was a favourite, so the swipe takes it off again.
        swipeRight(queue, row(queue, "Bright Morning"));
        assertEquals("Song removed from favorite", ShadowToast.getTextOfLatestToast());
        // Two backs close the queue and the player sheet, so the Songs list is tapped next.
        activity.onBackPressed();
        activity.onBackPressed();
        idle(1000);

        row(songs, "Calm Night").performLongClick();
        row(songs, "Amber Road").performClick();
        // Favouriting the selection Calm Night and Amber Road makes three favourites together with
        // Dawn Song.
        activity.findViewById(R.id.fav_multi_select).performClick();
        assertEquals(R.drawable.ic_favourite_fill, image(activity.findViewById(R.id.fav_multi_select_img)));
        assertEquals(3, new MaxStorageUtil(activity).getFav().size());

        ((ViewPager) music.getView().findViewById(R.id.viewPager)).setCurrentItem(0);
        idle(1000);
        playlistPage().findViewById(R.id.fav).performClick();
        idle(1000);
        RecyclerView favs = screen().getView().findViewById(R.id.recyclerView);
        assertEquals(3, favs.getAdapter().getItemCount());
        // On the favourites screen this button removes the song at once, with no menu. Because
        // Dawn Song is playing, the now-playing heart empties too.
        row(favs, "Dawn Song").findViewById(R.id.more).performClick();
        idle(500);
        assertEquals(2, favs.getAdapter().getItemCount());
        assertEquals(R.drawable.ic_favourite, image(heart));
        assertEquals(2, new MaxStorageUtil(activity).getFav().size());
    }

    @Test
    public void editArgumentsSurviveTheParcel() {
        MaxPlaylistModel roadTrip = playlist("Road Trip", song("Dawn Song"), song("Calm Night"));
        roadTrip.setId(7);
        // The bundle is written to a Parcel and the position rewound to 0 before reading it back.
        // The class loader lets the custom Parcelable be rebuilt.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(MaxCreatePlaylistFragment.getInstance(roadTrip).getArguments());
        parcel.setDataPosition(0);
        MaxPlaylistModel copy = parcel.readBundle(getClass().getClassLoader()).getParcelable(MaxCreatePlaylistFragment.ARG_PLAYLIST);
        assertEquals(7, copy.getId());
        assertEquals("Road Trip", copy.getName());
        assertEquals(2, copy.getNo_of_songs());
        assertEquals(roadTrip.getPath(), copy.getPath());
        // The playlist takes its album id from its first song, Dawn Song, whose SONGS entry has
        // album id 3.
        assertEquals("3", copy.getAlbumId());
        MaxSongModel second = copy.getSongModels().get(1);
        assertEquals("Calm Night", second.getTitle());
        assertEquals("Ada", second.getArtist());
        assertEquals("First", second.getAlbum());
    }

    // ---- helpers ----

    /** The playlists as the database holds them now. */
    private static ArrayList<MaxPlaylistModel> stored() {
        MaxDatabaseHelper db = new MaxDatabaseHelper(RuntimeEnvironment.getApplication());
        // finally closes the helper even when getPlaylists throws.
        try {
            return db.getPlaylists();
        } finally {
            db.close();
        }
    }

    private static void store(MaxPlaylistModel playlist) {
        MaxDatabaseHelper db = new MaxDatabaseHelper(RuntimeEnvironment.getApplication());
        db.createPlaylist(playlist);
        db.close();
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private View playlistPage() {
        // Valid only while the main music screen fills the container. It throws when the playlists
        // page is not attached.
        MaxMainFragment main = (MaxMainFragment) screen();
        for (Fragment f : main.getChildFragmentManager().getFragments()) {
            if (f instanceof MaxPlaylistFragment) return f.getView();
        }
        throw new AssertionError("no playlists page");
    }

    private RecyclerView playlists() {
        return playlistPage().findViewById(R.id.recyclerView);
    }


    private RecyclerView songsTab() {
        ((ViewPager) music.getView().findViewById(R.id.viewPager)).setCurrentItem(1);
        idle(1000);
        for (Fragment f : music.getChildFragmentManager().getFragments()) {
            if (f instanceof MaxTrackFragment) return f.getView().findViewById(R.id.recyclerView);
        }
        throw new AssertionError("no songs page");
    }

    private static MaxSongModel song(String title) {
        // The columns are title, path under MUSIC, length in ms, album, album id and artist. The
        // file name becomes the display name, and no matching title throws.
        for (String[] s : SONGS) {
            if (s[0].equals(title))
                return new MaxSongModel(title, new File(MUSIC, s[1]).getAbsolutePath(), new File(s[1]).getName(),
                        s[2], s[3], s[4], "0", s[5], 1000000);
        }
        throw new AssertionError(title);
    }

    /**
     * Mirrors the four library tracks that the tests find on screen.
     */
    private static final String[][] SONGS = {
            {"Bright Morning", "Ada/First/Bright Morning.mp3", "180000", "First", "1", "Ada"},
            {"Calm Night", "Ada/First/Calm Night.mp3", "200000", "First", "1", "Ada"},
            {"Amber Road", "Ada/Second/Amber Road.mp3", "150000", "Second", "2", "Ada"},
            {"Dawn Song", "Ben/Third/Dawn Song.mp3", "120000", "Third", "3", "Ben"}};

    private static MaxPlaylistModel playlist(String name, MaxSongModel... songs) {
        ArrayList<MaxSongModel> list = new ArrayList<>(java.util.Arrays.asList(songs));
        // Id -1 marks a playlist not yet stored. The path and album id come from the first song,
        // so at least one song is needed.
        return new MaxPlaylistModel(-1, name, list.size(), list, list.get(0).getData(), list.get(0).getAlbumid());
    }

    /** Clicks the item of the popup menu just shown that has this title. */
    private void pick(String title) {
        // The short idle lets the popup attach. The newest window is the last one listed, and its
        // ListView is searched by item title.
        idle(100);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView list = listIn(windows.get(windows.size() - 1));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                idle(500);
                return;
            }
        }
        throw new AssertionError(title + " is not in the menu");
    }

    private static ListView listIn(View view) {
        // Depth-first search that returns the first ListView in the tree, or null when there is
        // none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }


    private static int image(View view) {
        // Reads the resource id that the shown drawable was created from.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** Drags row of list to the right, across the list's width, as a finger would. */
    private static void swipeRight(RecyclerView list, View row) {
        // The finger goes down 5 px in, at the row's vertical centre. It moves a tenth of the
        // list's width every 20 ms and lifts at the full width at 220 ms.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 5 + i * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        idle(1000);
    }

    /** The row of list that shows text. */
    private static View row(RecyclerView list, String text) {
        // The idle lets pending layout finish. Only attached children are scanned, so the row must
        // be on screen or this throws.
        idle(100);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        throw new AssertionError(text + " is not listed");
    }
}
