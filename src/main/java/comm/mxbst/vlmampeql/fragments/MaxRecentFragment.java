/*
 * Shows one list of songs picked by the type in the fragment's arguments. A background task loads
 * them once, from the playlist database, from a playlist passed in, or from the device's media
 * store, and the songs list then goes to a MaxSongListAdapter. The factory methods store the type
 * and its parameter. onAttach takes the host's callbacks, and onCreateView binds the views and may
 * load a banner. onViewCreated sets up search and the toolbar, then either starts the load or
 * reattaches the adapter kept from an earlier view. Search, the options popup, multi-select and
 * back handling all act on that adapter and on the songs list.
 */
package comm.mxbst.vlmampeql.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import comm.mxbst.vlmampeql.InstalledSourceCheck;
import comm.mxbst.vlmampeql.R;
import comm.mxbst.vlmampeql.adapter.MaxSongListAdapter;
import comm.mxbst.vlmampeql.database.MaxDatabaseHelper;
import comm.mxbst.vlmampeql.interfaces.MaxMultiSelectCallbacks;
import comm.mxbst.vlmampeql.interfaces.MaxOnAlbumOptionsClicked;
import comm.mxbst.vlmampeql.interfaces.MaxOnSearchResult;
import comm.mxbst.vlmampeql.interfaces.MaxOnSingleSongClicked;
import comm.mxbst.vlmampeql.model.MaxPlaylistModel;
import comm.mxbst.vlmampeql.model.MaxSongModel;

import java.io.File;
import java.util.ArrayList;

/**
 * A list of songs, by type: 1 recently added (newest first), 2 recently played (the database's
 * first playlist), 3 a user playlist (its songs can be removed), 4 an album's songs (by album name),
 * 7 the songs directly in one folder. The host activity must implement the three callback
 * interfaces checked in onAttach.
 */
public class MaxRecentFragment extends Fragment {
    /**
     * Argument keys. NAME holds the album name for type 4 and the folder path for type 7; the type
     * tells which one it is.
     */
    private static final String TYPE = "type";
    private static final String PLAYLIST = "playlist";
    private static final String NAME = "name";
    private static final String FOLDER_NAME = "folderName";

    /**
     * Set in onViewCreated and read later by the background task and the popup, so these are null
     * before the first view exists.
     */
    Context context;
    Activity activity;
    View view;

    RecyclerView recyclerView;
    MaxSongListAdapter adapter;
    MaterialSearchView searchView;
    Toolbar toolbar;
    TextView title;
    ProgressBar progressBar;
    View not_found;

    MaxOnSingleSongClicked listener;
    MaxMultiSelectCallbacks maxMultiSelectCallbacks;
    MaxOnAlbumOptionsClicked albumOptionsListener;

    /**
     * Filled by GetData and passed to the adapter. removeItem, the empty check and the play-all
     * and add-to-queue options all read this same list.
     */
    ArrayList<MaxSongModel> songs = new ArrayList<>();
    /**
     * Songs picked in multi-select, tracked here and also passed on to the host through the
     * wrapper callbacks built in onPostExecute.
     */
    private ArrayList<MaxSongModel> multiSelect = new ArrayList<>();
    /**
     * The wrapper sets this to true when the adapter calls hideOptions, and to false on
     * showOptions. closeMultiSelect and onBackPressed cancel multi-select only while it is true.
     */
    private boolean isSelected;

    private AdManagerAdView adView;
    private FrameLayout adContainerView;

    /**
     * For the types that need no extra argument, recently added (1) and recently played (2).
     */
    public static MaxRecentFragment getInstance(int type) {
        return newInstance(type, new Bundle());
    }

    public static MaxRecentFragment getInstance(int type, MaxPlaylistModel playlist) {
        Bundle args = new Bundle();
        args.putParcelable(PLAYLIST, playlist);
        return newInstance(type, args);
    }

    public static MaxRecentFragment getInstance(int type, String albumName) {
        Bundle args = new Bundle();
        args.putString(NAME, albumName);
        return newInstance(type, args);
    }

    /**
     * The folder path goes under NAME, the key an album name also uses, and the folder name is
     * stored apart for the title.
     */
    public static MaxRecentFragment getInstance(int type, String folderPath, String folderName) {
        Bundle args = new Bundle();
        args.putString(NAME, folderPath);
        args.putString(FOLDER_NAME, folderName);
        return newInstance(type, args);
    }

    /**
     * Every factory ends here, so the type always sits in the same bundle as its parameter.
     * Arguments are kept when the fragment is re-created, unlike fields.
     */
    private static MaxRecentFragment newInstance(int type, Bundle args) {
        MaxRecentFragment fragment = new MaxRecentFragment();
        args.putInt(TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Each of the three interfaces must be implemented by the host. The first one missing
        // throws before the later ones are checked.
        if (context instanceof MaxOnSingleSongClicked)
            listener = (MaxOnSingleSongClicked) context;
        else
            throw new RuntimeException("Attach MaxOnSingleSongClicked");
        if (context instanceof MaxMultiSelectCallbacks)
            maxMultiSelectCallbacks = (MaxMultiSelectCallbacks) context;
        else
            throw new RuntimeException("Attach MaxMultiSelectCallbacks");
        if (context instanceof MaxOnAlbumOptionsClicked)
            albumOptionsListener = (MaxOnAlbumOptionsClicked) context;
        else
            throw new RuntimeException("Attach MaxOnAlbumOptionsClicked");
    }

    /**
     * Runs only when InstalledSourceCheck.showAds is set. It puts a new banner view into
     * ad_view_container and requests an ad at once.
     */
    private void loadBannerAds(View view) {
        MobileAds.initialize(getActivity());
        adContainerView = view.findViewById(R.id.ad_view_container);
        adView = new AdManagerAdView(getActivity());
        adView.setAdUnitId(getString(R.string.ad_manager_banner));
        adContainerView.addView(adView);
        loadBanner();
    }

    private void loadBanner() {
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        // The adaptive size is offered first and the standard banner size as a second choice.
        adView.setAdSizes(getAdSize(), AdSize.BANNER);
        adView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // The screen width in density-independent units, truncated. For example, 1080 px at
        // density 2.625 gives 411, which is the width the adaptive banner is sized for.
        int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_clicked, container, false);
        title = view.findViewById(R.id.title);
        recyclerView = view.findViewById(R.id.recyclerView);
        toolbar = view.findViewById(R.id.toolbar);
        searchView = view.findViewById(R.id.searchView);
        not_found = view.findViewById(R.id.not_found);
        progressBar = view.findViewById(R.id.progressbar);

        if (InstalledSourceCheck.showAds) {
            loadBannerAds(view);
        }
        // Without this, onCreateOptionsMenu is not called and the search and options items never
        // appear.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        activity = getActivity();
        listener.onLoaded(0, true);

        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The adapter exists only after the first load finishes, so a query typed before
                // then filters nothing.
                if (adapter != null)
                    adapter.filter(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (adapter != null)
                    adapter.filter(newText);
                return false;
            }
        });

        title.setText(getTitle());
        ((AppCompatActivity) activity).setSupportActionBar(toolbar);
        // The fragment's own title TextView shows the name, so the action bar hides its title and
        // shows only the back arrow, which onOptionsItemSelected handles as back.
        ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowTitleEnabled(false);
        supportActionBar.setHomeAsUpIndicator(R.drawable.search_view_back);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter outlives the view; a rebuilt view shows the loaded songs again.
        if (adapter == null) {
            // On the first view, the adapter stays null until GetData's onPostExecute creates it.
            new GetData().execute();
        } else {
            recyclerView.setAdapter(adapter);
            adapter.setView(recyclerView);
            showEmpty(songs.isEmpty());
        }
    }

    private int getType() {
        // Read from the arguments set in newInstance, so the type is still there after
        // re-creation.
        return getArguments().getInt(TYPE);
    }

    private String getTitle() {
        // Types 1 and 2 have fixed titles, 3 takes the playlist's name and 7 the folder name. Type
        // 4 and any other type fall through to NAME, the album name.
        switch (getType()) {
            case 1:
                return "Recently Added";
            case 2:
                return "Recently Played";
            case 3:
                return ((MaxPlaylistModel) getArguments().getParcelable(PLAYLIST)).getName();
            case 7:
                return getArguments().getString(FOLDER_NAME);
            default:
                return getArguments().getString(NAME);
        }
    }

    /**
     * Swaps the list and the not_found placeholder, so exactly one of the two is visible.
     */
    private void showEmpty(boolean empty) {
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        not_found.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    public void closeMultiSelect() {
        if (adapter != null && isSelected)
            adapter.cancelMultiSelect();
    }

    /**
     * Drops the row of a song just removed from the playlist.
     */
    public void removeItem(int position) {
        // The position must index into songs, or remove throws. The caller passes the row of the
        // song it just took out of the playlist.
        songs.remove(position);
        // Example: removing position 1 from 5 rows, with the adapter then reporting 4, makes the
        // range call below rebind positions 1 to 3.
        adapter.notifyItemRemoved(position);
        // The rows after it are rebound so their click handlers get their new positions.
        adapter.notifyItemRangeChanged(position, adapter.getItemCount() - position);
        // When the last row goes, the placeholder takes the list's place.
        if (songs.isEmpty())
            showEmpty(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);
        // menu_search: index 0 is the search item, index 1 the options item (action_folder).
        MenuItem searchItem = menu.getItem(0);
        MenuItem optionsItem = menu.getItem(1);
        searchItem.setIcon(R.drawable.ic_search);
        optionsItem.setIcon(R.drawable.ic_more);
        // Links the search view to this toolbar item so tapping it opens the search.
        searchView.setMenuItem(searchItem);
        searchItem.setVisible(true);
        optionsItem.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar arrow acts as system back; the call still falls through to super
            // afterwards.
            activity.onBackPressed();
        }

        if (item.getItemId() == R.id.action_folder) {
            // The popup is anchored to the options item's view in the toolbar.
            PopupMenu popup = new PopupMenu(context, view.findViewById(R.id.action_folder));
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.play_all:
                            // Both options act on the whole songs list. An empty list gets a toast
                            // instead of a call to the host.
                            if (songs.isEmpty())
                                Toast.makeText(context, "No songs found in playlist!", Toast.LENGTH_SHORT).show();
                            else
                                albumOptionsListener.onPlayAll(songs);
                            break;
                        case R.id.add_to_Queue:
                            if (songs.isEmpty())
                                Toast.makeText(context, "No songs found in playlist!", Toast.LENGTH_SHORT).show();
                            else
                                albumOptionsListener.onAddtoQueue(songs);
                            break;
                    }
                    return false;
                }
            });
            popup.getMenuInflater().inflate(R.menu.playlist_songs_options, popup.getMenu());
            Menu menu = popup.getMenu();
            // Only play all and add to queue are offered here.
            menu.getItem(2).setVisible(false);
            menu.getItem(3).setVisible(false);
            menu.getItem(4).setVisible(false);
            popup.show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the songs off the UI thread; views are touched only in onPreExecute and onPostExecute.
     */
    private class GetData extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Stops lint from flagging the getColumnIndex results; every column asked for is in the
         * projection.
         */
        @SuppressLint("Range")
        @Override
        protected Void doInBackground(Void... voids) {
            // A repeated run starts from an empty list instead of appending to the old one.
            if (!songs.isEmpty())
                songs.clear();
            int type = getType();
            if (type == 2) {
                // Recently played is read from the first stored playlist, which the database
                // helper treats as Recently Played.
                songs.addAll(new MaxDatabaseHelper(context).getPlaylists().get(0).getSongModels());
                return null;
            }
            if (type == 3) {
                // A copy, since the adapter filters its list in place.
                songs.addAll(((MaxPlaylistModel) getArguments().getParcelable(PLAYLIST)).getSongModels());
                return null;
            }

            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATE_MODIFIED};
            String selection = null;
            String[] selectionArgs = null;
            // With no other branch taken, media store rows come in title order with no filter.
            String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
            String folderPath = null;
            if (type == 1) {
                // Type 1 keeps every row, with the newest added first.
                sortOrder = MediaStore.Audio.Media.DATE_ADDED + " DESC";
            } else if (type == 4) {
                selection = MediaStore.Audio.Media.ALBUM + " = ?";
                // Type 4 matches the album name exactly, the same name the Albums tab groups by.
                selectionArgs = new String[]{getArguments().getString(NAME)};
            } else if (type == 7) {
                // Narrowed by path prefix here; only files whose parent is the folder are kept below.
                folderPath = getArguments().getString(NAME);
                selection = MediaStore.Audio.Media.DATA + " like ?";
                // Example: for folder /storage/Music the pattern also matches
                // /storage/Music/Live/a.mp3. Its parent, /storage/Music/Live, differs from the
                // folder, so the check below drops it.
                selectionArgs = new String[]{folderPath + "/%"};
            }
            // The query may return null, in which case songs stays empty and onPostExecute shows
            // the placeholder.
            Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    String albumId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    String size = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                    // Rows without an album id are skipped, as on the Songs tab, and a missing size
                    // is read as 0.
                    if (albumId == null || (folderPath != null && !folderPath.equals(new File(data).getParent())))
                        continue;
                    // The fields go in the same order the database helper uses when it builds a
                    // MaxSongModel from its rows.
                    songs.add(new MaxSongModel(
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)), data,
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)), albumId,
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.YEAR)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                            size == null ? 0 : Long.parseLong(size),
                            Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED))), false));
                }
                cursor.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressBar.setVisibility(View.GONE);
            // The adapter reports each filter result here, so a search that matches nothing shows
            // the placeholder instead of an empty list.
            MaxOnSearchResult searchResult = new MaxOnSearchResult() {
                @Override
                public void noResultFound() {
                    showEmpty(true);
                }

                @Override
                public void ResultFound() {
                    showEmpty(false);
                }
            };
            // Wraps the host's callbacks so this fragment also tracks its own selection and
            // redraws the options menu when multi-select starts or ends.
            MaxMultiSelectCallbacks multiSelectCallbacks = new MaxMultiSelectCallbacks() {
                @Override
                public void showOptions() {
                    isSelected = false;
                    maxMultiSelectCallbacks.showOptions();
                    activity.invalidateOptionsMenu();
                }

                @Override
                public void hideOptions() {
                    isSelected = true;
                    maxMultiSelectCallbacks.hideOptions();
                    activity.invalidateOptionsMenu();
                }

                @Override
                public void addToSelect(MaxSongModel model) {
                    multiSelect.add(model);
                    maxMultiSelectCallbacks.addToSelect(model);
                }

                @Override
                public void removeFromSelect(MaxSongModel model) {
                    multiSelect.remove(model);
                    maxMultiSelectCallbacks.removeFromSelect(model);
                }
            };
            // A user playlist hands its id to the adapter, whose song menu then removes from it.
            if (getType() == 3)
                adapter = new MaxSongListAdapter(context, songs, recyclerView, listener, searchResult, multiSelectCallbacks,
                        ((MaxPlaylistModel) getArguments().getParcelable(PLAYLIST)).getId());
            else
                adapter = new MaxSongListAdapter(context, songs, recyclerView, listener, searchResult, multiSelectCallbacks);
            // The placeholder state is set before the adapter is attached, so an empty load never
            // shows a blank list.
            showEmpty(songs.isEmpty());
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Returns true only when nothing was consumed here, so the host may handle back itself. An
     * active multi-select or an open search is closed first, and false is returned.
     */
    public boolean onBackPressed() {
        // Back first ends an active multi-select, then a second press closes an open search.
        if (isSelected) {
            adapter.cancelMultiSelect();
            return false;
        }
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
            return false;
        }
        // Only now may the host handle back itself and leave this screen.
        return true;
    }
}
