/*
 * Robolectric tests for the music library screens. Each test launches the app, opens the music
 * screen, switches its tabs or follows drawer items and toolbar buttons, then checks the titles
 * shown in the RecyclerViews against the songs in the test MediaStore. Lists are read by forcing a
 * 1080×4000 measure and layout in rows(), so texts() and row() see the rows in display order.
 * Popups are driven through the latest PopupWindow's ListView. Some tests hold AsyncTask work in a
 * list via ShadowPausedAsyncTask.overrideExecutor to act while loading is pending. The static
 * App.lastIndex is reset after each test because it carries the chosen tab over.
 */
package comm.mxbst.vlmampeql;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.provider.MediaStore.Audio.Media;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import comm.mxbst.vlmampeql.activity.MaxFolderSelectionActivity;
import comm.mxbst.vlmampeql.fragments.MaxAlbumFragment;
import comm.mxbst.vlmampeql.fragments.MaxArtistFragment;
import comm.mxbst.vlmampeql.fragments.MaxArtistSongListFragment;
import comm.mxbst.vlmampeql.fragments.MaxFolderFragment;
import comm.mxbst.vlmampeql.fragments.MaxFragmentFilter;
import comm.mxbst.vlmampeql.fragments.MaxMainFragment;
import comm.mxbst.vlmampeql.fragments.MaxPlaylistFragment;
import comm.mxbst.vlmampeql.fragments.MaxRecentFragment;
import comm.mxbst.vlmampeql.fragments.MaxTrackFragment;
import comm.mxbst.vlmampeql.host.DeviceContext;
import comm.mxbst.vlmampeql.host.MediaStoreProvider;
import comm.mxbst.vlmampeql.service.MaxMediaPlayerService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LibraryTest extends AppTestBase {

    /**
     * The music screen whose child fragments page() and tab() search. It must be reassigned after
     * any navigation or recreation that replaces it, or those helpers would read a stale fragment.
     */
    private MaxMainFragment music;

    /** The chosen tab is kept in a static and would open the next test's music screen on it. */
    @After
    public void resetTab() {
        App.lastIndex = 0;
    }

    // ---- the jobs ----

    @Test
    public void songsTabListsSortsAndSearches() {
        launch();
        music = openMusic();
        // Tab 1 is the songs page, listed by title until a sort is chosen.
        tab(1);
        View page = page(MaxTrackFragment.class).getView();
        RecyclerView list = page.findViewById(R.id.recyclerView);
        assertEquals(asList("Amber Road", "Bright Morning", "Calm Night", "Dawn Song"), texts(list, R.id.song_title));
        // The play-all label counts all four listed songs.
        assertEquals("Play All (4)", text(page, R.id.playAllText));

        page.findViewById(R.id.sort).performClick();
        choose(R.string.sort_size_desc);
        // Sorting by size descending reorders the same four rows.
        assertEquals(asList("Dawn Song", "Bright Morning", "Amber Road", "Calm Night"), texts(list, R.id.song_title));

        // The lowercase query still finds Calm Night, so matching ignores case. A query that
        // matches nothing hides the list and shows the not-found text.
        search(music, "night");
        assertEquals(asList("Calm Night"), texts(list, R.id.song_title));
        search(music, "zzz");
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.not_found).getVisibility());
        assertEquals("Nothing found", text(page, R.id.not_found));
    }

    @Test
    public void searchReachesTheSongsPageRestoredAfterRecreation() {
        launch();
        music = openMusic();
        tab(1);
        // The microphone withdrawn in settings: Android restarts the app on the screen it left,
        // and the booster, which asks for it again, does not open over it.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // recreate() yields a new activity instance, so both activity and music are looked up
        // again afterwards.
        activity = controller.recreate().get();
        idle(1000);
        music = (MaxMainFragment) screen();
        // Going to tab 2 and back brings the restored songs page forward, so the search below must
        // reach that page and not one lost in recreation.
        tab(2);
        tab(1);
        RecyclerView list = page(MaxTrackFragment.class).getView().findViewById(R.id.recyclerView);
        search(music, "night");
        assertEquals(asList("Calm Night"), texts(list, R.id.song_title));
    }

    @Test
    public void artistsTabCountsAndOpensAnArtistByExactName() {
        // Adds an artist Adam, whose name starts with Ada's, beside the base songs.
        addSong("Adam/Solo/Echo.mp3", "Echo", "Adam", "Solo", 100000, 1000000);
        launch();
        music = openMusic();
        // No MediaStore cursor may be left open once the screen has loaded.
        assertEquals(0, MediaStoreProvider.openCursors());
        tab(2);
        RecyclerView list = page(MaxArtistFragment.class).getView().findViewById(R.id.recyclerView);
        // Artists in list order with album and song counts. Ada has 2 albums and 3 songs, and Ben
        // and Adam 1 of each.
        assertEquals(asList("Ada", "Ben", "Adam"), texts(list, R.id.artist_name));
        assertEquals(asList("2 Albums | 3 Songs", "1 Albums | 1 Songs", "1 Albums | 1 Songs"),
                texts(list, R.id.artist_detail));

        row(list, "Ada").performClick();
        idle(1000);
        Fragment artist = screen();
        assertTrue(artist instanceof MaxArtistSongListFragment);
        assertEquals("Ada", text(artist.getView(), R.id.title));
        // "Adam" also matches the query's LIKE, but only Ada's own songs are listed.
        assertEquals(asList("Amber Road", "Bright Morning", "Calm Night"), texts(list(artist), R.id.song_title));
        RecyclerView albums = artist.getView().findViewById(R.id.albumRecycler);
        assertEquals(asList("First", "Second"), texts(albums, R.id.album_name));
    }

    @Test
    public void albumsTabMergesAnAlbumsSongsAndOpensIt() {
        launch();
        music = openMusic();
        tab(3);
        RecyclerView list = page(MaxAlbumFragment.class).getView().findViewById(R.id.recyclerView);
        // In the order of each album's first title: Amber Road, Bright Morning, Dawn Song.
        assertEquals(asList("Second", "First", "Third"), texts(list, R.id.album_name));
        // The album_artist view shows the album's song count: First holds two songs, and Second
        // and Third one each.
        assertEquals(asList("Songs(1)", "Songs(2)", "Songs(1)"), texts(list, R.id.album_artist));

        row(list, "First").performClick();
        idle(1000);
        Fragment album = screen();
        assertTrue(album instanceof MaxRecentFragment);
        assertEquals("First", text(album.getView(), R.id.title));
        assertEquals(asList("Bright Morning", "Calm Night"), texts(list(album), R.id.song_title));
    }

    @Test
    public void folderButtonListsFoldersWithCountsAndOpensOne() {
        launch();
        music = openMusic();
        activity.findViewById(R.id.action_folder).performClick();
        idle(1000);
        Fragment folders = screen();
        assertTrue(folders instanceof MaxFolderFragment);
        assertEquals("Folders", text(folders.getView(), R.id.title));
        RecyclerView list = list(folders);
        // Three folders are listed. Each row shows its full path under MUSIC in song_artist and
        // its count in tracks_size: First has 2 songs and Third 1.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(0, MediaStoreProvider.openCursors());
        View first = row(list, "First");
        assertEquals(" (Songs: 2)", text(first, R.id.tracks_size));
        assertEquals(new File(MUSIC, "Ada/First").getPath(), text(first, R.id.song_artist));
        assertEquals(" (Songs: 1)", text(row(list, "Third"), R.id.tracks_size));

        // Opening a folder shows only that folder's songs, in a MaxRecentFragment titled with the
        // folder's name.
        first.performClick();
        idle(1000);
        Fragment folder = screen();
        assertTrue(folder instanceof MaxRecentFragment);
        assertEquals("First", text(folder.getView(), R.id.title));
        assertEquals(asList("Bright Morning", "Calm Night"), texts(list(folder), R.id.song_title));
    }

    @Test
    public void recentlyAddedListsNewestFirst() {
        // Two songs with DATE_ADDED of 1000 s and 4,000,000,000 s. The second is above
        // Integer.MAX_VALUE and still has to come out newest.
        addDated("Old/Tune/Old Tune.mp3", "Old Tune", 5000000, 1000L);
        addDated("New/Tune/New Tune.mp3", "New Tune", 500000, 4000000000L);
        launch();
        music = openMusic();
        page(MaxPlaylistFragment.class).getView().findViewById(R.id.recentlyAdded).performClick();
        idle(1000);
        Fragment recent = screen();
        assertTrue(recent instanceof MaxRecentFragment);
        assertEquals("Recently Added", text(recent.getView(), R.id.title));
        List<String> titles = texts(list(recent), R.id.song_title);
        // Six songs: the base four plus the two added here.
        assertEquals(6, titles.size());
        assertEquals("New Tune", titles.get(0));
        assertEquals("Old Tune", titles.get(5));
    }

    @Test
    public void scanAllKeepsTheSongsThatPassTheFilters() {
        launch();
        View scan = openScan();
        ImageView timeBox = scan.findViewById(R.id.time_checkbox);
        timeBox.performClick();
        // Tapping the box shows the checked drawable, turning the time filter on.
        assertEquals(R.drawable.ic_checked, shadowOf(timeBox.getDrawable()).getCreatedFromResId());
        // Thresholds of 160 for time and 2048 for size. The expectation below shows which songs
        // clear both.
        type(scan.findViewById(R.id.time_edittext), "160");
        type(scan.findViewById(R.id.size_edittext), "2048");
        scan.findViewById(R.id.scanAll).performClick();
        idle(2000);
        // When the scan ends, the filter form is hidden and the result list is shown in its place.
        assertEquals(View.GONE, scan.findViewById(R.id.search_view).getVisibility());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.songView).getVisibility());
        // 180 s and 3 MB pass; Dawn Song is too short, Amber Road and Calm Night too small.
        assertEquals(asList("Bright Morning"), texts(list(screen()), R.id.song_title));
    }

    @Test
    public void scanSpinsTheSweepUntilItEnds() {
        launch();
        View scan = openScan();
        View sweep = scan.findViewById(R.id.sweepView);
        List<Runnable> scanning = new ArrayList<>();
        // Scan tasks are queued instead of run, so the scan stays in progress while the sweep
        // animates.
        ShadowPausedAsyncTask.overrideExecutor(scanning::add);
        ShadowChoreographer.setPaused(true);                 // frames follow the clock
        scan.findViewById(R.id.scanAll).performClick();
        // One draw pass onto a bitmap of the view's size stands in for the frame that a screen
        // would draw.
        sweep.draw(new Canvas(Bitmap.createBitmap(sweep.getWidth(), sweep.getHeight(), Bitmap.Config.ARGB_8888)));
        frames(10);
        // The sweep has turned while the scan is still pending.
        assertTrue(sweep.getRotation() > 0);

        scanning.forEach(Runnable::run);                     // the scan ends and pauses the sweep
        frames(2);
        // Two frames let the pause take hold. The rotation must then stay within 0.01 over ten
        // more frames.
        float paused = sweep.getRotation();
        frames(10);
        assertEquals(paused, sweep.getRotation(), 0.01);
    }

    @Test
    public void scanOfChosenFoldersKeepsTheirSongs() {
        launch();
        View scan = openScan();
        scan.findViewById(R.id.chooseFolder).performClick();
        // Choose-folder starts MaxFolderSelectionActivity for a result. peek leaves the request
        // recorded so that the result can be matched to it later.
        Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(MaxFolderSelectionActivity.class.getName(), pick.getComponent().getClassName());

        // The picker is built by hand from that intent, since Robolectric only records the start.
        MaxFolderSelectionActivity chooser = Robolectric.buildActivity(MaxFolderSelectionActivity.class, pick).setup().get();
        idle(1000);
        RecyclerView folders = chooser.findViewById(R.id.recyclerView);
        // The picker labels counts "Tracks" where the folder screen says "Songs", and it too must
        // close its cursors.
        assertEquals(" (Tracks: 2)", text(row(folders, "First"), R.id.tracks_size));
        assertEquals(0, MediaStoreProvider.openCursors());
        // Tapping Second and Third selects both, and Done finishes the picker with RESULT_OK.
        row(folders, "Second").performClick();
        row(folders, "Third").performClick();
        shadowOf(chooser).clickMenuItem(R.id.done);
        ShadowActivity picked = shadowOf(chooser);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, picked.getResultCode());

        // The result goes back to the main activity, which scans only the chosen folders: Amber
        // Road from Second and Dawn Song from Third.
        shadowOf(activity).receiveResult(pick, picked.getResultCode(), picked.getResultIntent());
        idle(2000);
        assertEquals(asList("Amber Road", "Dawn Song"), texts(list(screen()), R.id.song_title));
    }

    @Test
    public void tappingASongPlaysItAndItsMenuAndSelectionActOnIt() {
        launch();
        music = openMusic();
        tab(1);
        RecyclerView list = page(MaxTrackFragment.class).getView().findViewById(R.id.recyclerView);
        // Tapping a row plays that song's file in the player service.
        row(list, "Calm Night").performClick();
        idle(1000);
        assertPlaying("Ada/First/Calm Night.mp3");

        // The row's more button opens a popup with five actions, two of them as literal titles.
        row(list, "Dawn Song").findViewById(R.id.more).performClick();
        idle(100);
        assertEquals(asList(activity.getString(R.string.play_next), activity.getString(R.string.add_to_queue),
                "Add to Playlist", "Add to Favorite", activity.getString(R.string.share)), popupItems());
        choose("Add to Favorite");
        assertEquals("Song added to favorite", ShadowToast.getTextOfLatestToast());

        // A long click starts multi-selection with this row marked as checked.
        row(list, "Amber Road").performLongClick();
        idle(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.multi_select_options).getVisibility());
        ImageView mark = row(list, "Amber Road").findViewById(R.id.selected);
        assertEquals(R.drawable.ic_checked, shadowOf(mark.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aHeldRowStartsASelectionThatEndsWithItsLastRow() {
        launch();
        music = openMusic();
        tab(1);
        RecyclerView list = page(MaxTrackFragment.class).getView().findViewById(R.id.recyclerView);
        hold(row(list, "Amber Road"));                        // the lifted finger is no tap
        assertEquals(View.VISIBLE, activity.findViewById(R.id.multi_select_options).getVisibility());
        ImageView mark = row(list, "Amber Road").findViewById(R.id.selected);
        assertEquals(R.drawable.ic_checked, shadowOf(mark.getDrawable()).getCreatedFromResId());
        activity.onBackPressed();                             // ends that selection
        idle(100);

        // A selection holding only Calm Night: tapping that row deselects it.
        row(list, "Calm Night").performLongClick();
        idle(100);
        row(list, "Calm Night").performClick();               // its only row, deselected, ends this one
        idle(100);
        assertEquals(View.GONE, activity.findViewById(R.id.multi_select_options).getVisibility());
    }

    // ---- the rules they rest on ----

    @Test
    public void sortMenuOrdersByNameSizeAndDateBothWays() {
        addDated("Old/Tune/Old Tune.mp3", "Old Tune", 5000000, 1000L);
        addDated("New/Tune/New Tune.mp3", "New Tune", 500000, 4000000000L);
        launch();
        music = openMusic();
        tab(1);
        View page = page(MaxTrackFragment.class).getView();
        RecyclerView list = page.findViewById(R.id.recyclerView);
        List<String> byName = asList("Amber Road", "Bright Morning", "Calm Night", "Dawn Song", "New Tune", "Old Tune");
        // Size ascending runs from New Tune (500,000) to Old Tune (5,000,000), with the base four
        // between them.
        List<String> bySize = asList("New Tune", "Calm Night", "Amber Road", "Bright Morning", "Dawn Song", "Old Tune");

        // Name descending must be the exact reverse of name ascending, and likewise for size.
        sort(page, R.string.sort_name_desc);
        assertEquals(reversed(byName), texts(list, R.id.song_title));
        sort(page, R.string.sort_name_asc);
        assertEquals(byName, texts(list, R.id.song_title));
        sort(page, R.string.sort_size_asc);
        assertEquals(bySize, texts(list, R.id.song_title));
        sort(page, R.string.sort_size_desc);
        assertEquals(reversed(bySize), texts(list, R.id.song_title));
        // For date order only the two extremes are checked, since the base songs' dates are not
        // asserted.
        sort(page, R.string.sort_date_asc);
        List<String> titles = texts(list, R.id.song_title);
        assertEquals("Old Tune", titles.get(0));
        assertEquals("New Tune", titles.get(5));
        sort(page, R.string.sort_date_desc);
        titles = texts(list, R.id.song_title);
        assertEquals("New Tune", titles.get(0));
        assertEquals("Old Tune", titles.get(5));
    }

    @Test
    public void songsTabTogglesGridAndPlaysAll() {
        launch();
        music = openMusic();
        tab(1);
        View page = page(MaxTrackFragment.class).getView();
        RecyclerView list = page.findViewById(R.id.recyclerView);
        // The transform button switches the list to a three-column grid whose tiles have no
        // options view, and a second tap switches it back.
        page.findViewById(R.id.transform).performClick();
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertNull(row(list, "Calm Night").findViewById(R.id.options));   // the grid tile
        page.findViewById(R.id.transform).performClick();
        // GridLayoutManager extends LinearLayoutManager, so both tests are needed to tell a plain
        // list from a grid.
        assertTrue(!(list.getLayoutManager() instanceof GridLayoutManager)
                && list.getLayoutManager() instanceof LinearLayoutManager);
        assertTrue(row(list, "Calm Night").findViewById(R.id.options) != null);

        // Play all starts with the first song by title, Amber Road.
        page.findViewById(R.id.track_playAll).performClick();
        idle(1000);
        assertPlaying("Ada/Second/Amber Road.mp3");
    }

    @Test
    public void songsTabDropsGridAndSortTapsMadeWhileLoading() {
        launch();
        List<Runnable> held = new ArrayList<>();
        // Loading tasks are held, so the grid and sort taps land before the page has any data.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        music = openMusic();
        View page = page(MaxTrackFragment.class).getView();
        page.findViewById(R.id.transform).performClick();
        sort(page, R.string.sort_size_desc);
        // Later tasks run at once, then the held ones are released in order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (Runnable task : held) task.run();
        idle(1000);
        RecyclerView list = page.findViewById(R.id.recyclerView);
        // Taps made while loading leave no trace: the list stays linear and in title order.
        assertTrue(!(list.getLayoutManager() instanceof GridLayoutManager));
        assertEquals(asList("Amber Road", "Bright Morning", "Calm Night", "Dawn Song"), texts(list, R.id.song_title));
    }

    @Test
    public void songsTabKeepsItsGridWhenTheMusicScreenComesBack() {
        launch();
        music = openMusic();
        tab(1);
        page(MaxTrackFragment.class).getView().findViewById(R.id.transform).performClick();
        // Leave for the folder screen and come back, so the music screen and its songs page are
        // rebuilt.
        activity.findViewById(R.id.action_folder).performClick();
        idle(1000);
        activity.onBackPressed();
        idle(1000);
        music = (MaxMainFragment) screen();
        RecyclerView list = list(page(MaxTrackFragment.class));
        // The grid survives the return, and all four songs are laid out as tiles.
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(4, rows(list).size());
    }

    @Test
    public void aSongOfUnknownSizeIsListedAndScannedWithoutTheSizeFilter() {
        addEchoWithoutSize();
        launch();
        music = openMusic();
        tab(1);
        // The song is listed on the songs tab, on Ada's artist screen and on album First.
        assertTrue(texts(list(page(MaxTrackFragment.class)), R.id.song_title).contains("Echo"));
        tab(2);
        row(list(page(MaxArtistFragment.class)), "Ada").performClick();
        idle(1000);
        assertTrue(texts(list(screen()), R.id.song_title).contains("Echo"));
        activity.onBackPressed();
        idle(1000);
        music = (MaxMainFragment) screen();
        tab(3);
        row(list(page(MaxAlbumFragment.class)), "First").performClick();
        idle(1000);
        assertTrue(texts(list(screen()), R.id.song_title).contains("Echo"));

        View scan = openScan();
        scan.findViewById(R.id.scanAll).performClick();
        idle(2000);
        // With the size filter on by default, the scan leaves Echo out. Turning the size box off
        // lets it through.
        assertEquals(asList("Amber Road", "Bright Morning", "Calm Night", "Dawn Song"), texts(list(screen()), R.id.song_title));
        scan = openScan();
        scan.findViewById(R.id.size_checkbox).performClick();
        scan.findViewById(R.id.scanAll).performClick();
        idle(2000);
        assertTrue(texts(list(screen()), R.id.song_title).contains("Echo"));
    }

    @Test
    public void folderScreenShowsOnlyTheFoldersOwnSongs() {
        // A song in a subfolder of Ada/First, which the folder screen lists as its own folder,
        // Live.
        addSong("Ada/First/Live/Encore.mp3", "Encore", "Ada", "Live", 100000, 1000000);
        launch();
        music = openMusic();
        activity.findViewById(R.id.action_folder).performClick();
        idle(1000);
        RecyclerView folders = list(screen());
        row(folders, "First").performClick();
        idle(1000);
        // First lists only its own two songs, not Encore from the nested folder.
        assertEquals(asList("Bright Morning", "Calm Night"), texts(list(screen()), R.id.song_title));
        activity.onBackPressed();
        idle(1000);
        row(list(screen()), "Live").performClick();
        idle(1000);
        assertEquals("Live", text(screen().getView(), R.id.title));
        assertEquals(asList("Encore"), texts(list(screen()), R.id.song_title));
    }

    @Test
    public void songScreenShowsEmptySearchesSelectsAndPlaysAll() {
        launch();
        music = openMusic();
        // Recently Played starts empty, so the not-found view shows and the list is hidden.
        page(MaxPlaylistFragment.class).getView().findViewById(R.id.recentlyPlayed).performClick();
        idle(1000);
        Fragment played = screen();
        assertEquals("Recently Played", text(played.getView(), R.id.title));
        assertEquals(View.VISIBLE, played.getView().findViewById(R.id.not_found).getVisibility());
        assertEquals(View.GONE, list(played).getVisibility());
        activity.onBackPressed();
        idle(1000);

        music = (MaxMainFragment) screen();
        tab(3);
        row(page(MaxAlbumFragment.class).getView().findViewById(R.id.recyclerView), "First").performClick();
        idle(1000);
        Fragment album = screen();
        search(album, "calm");
        assertEquals(asList("Calm Night"), texts(list(album), R.id.song_title));
        search(album, "zzz");
        assertEquals(View.VISIBLE, album.getView().findViewById(R.id.not_found).getVisibility());
        // Clearing the query restores both songs before the selection starts.
        search(album, "");

        row(list(album), "Calm Night").performLongClick();
        idle(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.multi_select_options).getVisibility());
        activity.onBackPressed();                             // ends the selection, keeps the screen
        idle(100);
        assertEquals(View.GONE, activity.findViewById(R.id.multi_select_options).getVisibility());
        assertTrue(screen() == album);

        // On a song screen, the action_folder button opens a popup offering play all and add to
        // queue.
        album.getView().findViewById(R.id.action_folder).performClick();
        idle(100);
        assertEquals(asList(activity.getString(R.string.play_all), activity.getString(R.string.add_to_queue)), popupItems());
        choose(R.string.play_all);
        idle(1000);
        // Play all starts with the album's first listed song, Bright Morning.
        assertPlaying("Ada/First/Bright Morning.mp3");
    }

    @Test
    public void scanFieldsRefuseNumbersOutOfRange() {
        launch();
        View scan = openScan();
        EditText time = scan.findViewById(R.id.time_edittext);
        EditText size = scan.findViewById(R.id.size_edittext);
        // The fields start at 30 for time and 100 for size.
        assertEquals("30", time.getText().toString());
        assertEquals("100", size.getText().toString());

        time.getText().append("0");
        assertEquals("300", time.getText().toString());
        time.getText().append("0");                          // 3000 > 500
        assertEquals("300", time.getText().toString());
        type(time, "501");
        assertEquals("50", time.getText().toString());      // the 1 is refused
        type(time, "0");
        // A lone 0 is refused, so 50 stays.
        assertEquals("50", time.getText().toString());
        time.getText().delete(0, 2);                          // an empty field could not be scanned
        assertEquals("50", time.getText().toString());
        // 500 is the highest time the field accepts.
        type(time, "500");
        assertEquals("500", time.getText().toString());

        type(size, "2049");
        // 2049 exceeds 2048, so its last digit is refused. 2048 itself and a single 1 are both
        // accepted.
        assertEquals("204", size.getText().toString());
        type(size, "2048");
        assertEquals("2048", size.getText().toString());
        type(size, "1");
        assertEquals("1", size.getText().toString());
    }

    // ---- helpers ----

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private <T extends Fragment> T page(Class<T> type) {
        // Looks through the music screen's child fragments and returns the first one of the class.
        // It fails the test instead of returning null.
        for (Fragment f : music.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** Lets the given number of animation frames pass, 50 ms apart. */
    private static void frames(int count) {
        for (int i = 0; i < count; i++) idle(50);
    }

    private void tab(int index) {
        TabLayout tabs = music.getView().findViewById(R.id.tabLayout);
        // Clicks the tab's own view as a user tap would, then idles for the page to switch and
        // load.
        tabs.getTabAt(index).view.performClick();
        idle(1000);
    }

    private View openScan() {
        NavigationView nav = activity.findViewById(R.id.navigationView);
        // The drawer's scan item puts the filter screen in the container, and its root view is
        // returned.
        nav.getMenu().performIdentifierAction(R.id.scan, 0);
        idle(1000);
        assertTrue(screen() instanceof MaxFragmentFilter);
        return screen().getView();
    }

    /** Opens the screen's search bar from its toolbar item and types the query. */
    private void search(Fragment shown, String query) {
        MaterialSearchView bar = shown.getView().findViewById(R.id.searchView);
        // The action is tapped only while the bar is closed, so repeated searches on one screen
        // just replace the text.
        if (!bar.isSearchOpen()) {
            shown.getView().findViewById(R.id.action_search).performClick();
        }
        ((EditText) bar.getChildAt(0)).setText(query);
        idle(100);
    }

    /** Touches the view, holds the finger past the long-press time and lifts it. */
    private static void hold(View view) {
        long down = SystemClock.uptimeMillis();
        // Both events share the down time. The up's event time comes a full idle second later,
        // past the long-press timeout.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(1000);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        idle(100);
    }

    /** Selects all of the field's text and types the digits one by one. */
    private static void type(EditText field, String digits) {
        // Replacing the whole text with the first digit and then appending the rest puts each
        // digit through the field's input check on its own, as typing would. For example, "501"
        // gives 5, then 50, then the 1 is refused.
        field.getText().replace(0, field.length(), digits.substring(0, 1));
        for (int i = 1; i < digits.length(); i++) {
            field.getText().append(digits.substring(i, i + 1));
        }
    }

    private void sort(View page, int title) {
        page.findViewById(R.id.sort).performClick();
        choose(title);
    }

    private static ListView popup() {
        idle(100);
        // Idles first so that the popup is shown, then casts its content view to the ListView of
        // items.
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static List<String> popupItems() {
        ListView items = popup();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Each adapter item is a MenuItem, and its title is read as the shown text.
            titles.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private void choose(int title) {
        choose(activity.getString(title));
    }

    private static void choose(String title) {
        ListView items = popup();
        // Looks the title up in the popup's items, fails with a message if it is not offered, and
        // clicks that position through the ListView.
        int at = popupItems().indexOf(title);
        assertTrue(title + " is not offered", at >= 0);
        items.performItemClick(null, at, items.getAdapter().getItemId(at));
        idle(100);
    }

    private void assertPlaying(String relative) {
        // Checks that the service's MediaPlayer is playing and that its data source is the
        // absolute path of the file under MUSIC.
        MaxMediaPlayerService service = DeviceContext.service(MaxMediaPlayerService.class);
        MediaPlayer player = service.getMediaPlayer();
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(new File(MUSIC, relative).getAbsolutePath()),
                shadowOf(player).getDataSource());
    }

    /** Adds a song whose date added (and modified) is the given time in seconds. */
    private static void addDated(String relative, String title, long size, long seconds) {
        String path = new File(MUSIC, relative).getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(Media.DATA, path);
        values.put(Media.TITLE, title);
        // Both added songs share artist Cy and album Tunes, so only their titles, sizes and dates
        // differ.
        values.put(Media.ARTIST, "Cy");
        values.put(Media.ALBUM, "Tunes");
        values.put(Media.DURATION, 100000);
        values.put(Media.SIZE, size);
        values.put(Media.YEAR, 0);
        // DATE_ADDED is in seconds, as MediaStore keeps it, not milliseconds.
        values.put(Media.DATE_ADDED, seconds);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
    }

    private static RecyclerView list(Fragment shown) {
        // Song screens here are all read through the view with id recyclerView.
        return shown.getView().findViewById(R.id.recyclerView);
    }

    private static List<String> reversed(List<String> items) {
        List<String> copy = new ArrayList<>(items);
        // Reverses a copy, so the expected list passed in stays as it was for later checks.
        java.util.Collections.reverse(copy);
        return copy;
    }

    /** The rows of the list after a layout pass tall enough for all of them. */
    private static List<View> rows(RecyclerView list) {
        idle(100);
        // Exact specs of 1080 by 4000 pixels make the list lay out as a screen of that size would.
        // getChildAt then yields the rows in display order.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // One entry per row, in display order, taken from the view with the given id.
        for (View row : rows(list)) texts.add(text(row, id));
        return texts;
    }

    private static View row(RecyclerView list, String text) {
        for (View row : rows(list)) {
            // The first row whose views show the text is returned. If no row matches, the test
            // fails.
            if (shows(row, text)) return row;
        }
        throw new AssertionError(text + " is not listed");
    }
}
