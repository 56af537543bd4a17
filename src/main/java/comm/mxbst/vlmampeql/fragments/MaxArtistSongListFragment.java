/*
 * Shows one artist's songs and albums. getInstance stores the artist name and id, and onAttach
 * makes sure the host activity implements three callback interfaces. onViewCreated sets up the
 * toolbar and the search box, then starts a background MediaStore query unless data already
 * exists. The query fills the shared song and album lists, and onPostExecute wraps them in
 * adapters. The adapters' search callbacks switch between the list and the empty view, and their
 * multi-select callbacks are forwarded to the host. closeMultiSelect dereferences the song
 * adapter, so it needs that load to have finished.
 */
package comm.mxbst.vlmampeql.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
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
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import comm.mxbst.vlmampeql.InstalledSourceCheck;
import comm.mxbst.vlmampeql.R;
import comm.mxbst.vlmampeql.adapter.MaxAlbumAdapter;
import comm.mxbst.vlmampeql.adapter.MaxSongListAdapter;
import comm.mxbst.vlmampeql.interfaces.MaxMultiSelectCallbacks;
import comm.mxbst.vlmampeql.interfaces.MaxOnAlbumOptionsClicked;
import comm.mxbst.vlmampeql.interfaces.MaxOnSearchResult;
import comm.mxbst.vlmampeql.interfaces.MaxOnSingleSongClicked;
import comm.mxbst.vlmampeql.model.MaxAlbumModel;
import comm.mxbst.vlmampeql.model.MaxSongModel;
import comm.mxbst.vlmampeql.utils.MaxUtil;

import java.util.ArrayList;

public class MaxArtistSongListFragment extends Fragment {
    Context context;
    Activity activity;

    RecyclerView recyclerView;
    RecyclerView albumRecycler;

    MaxSongListAdapter adapter;
    MaxAlbumAdapter maxAlbumAdapter;


    MaterialSearchView searchView;
    Toolbar toolbar;
    TextView title;

    MaxOnSingleSongClicked listener;
    MaxMultiSelectCallbacks maxMultiSelectCallbacks;
    MaxOnAlbumOptionsClicked albumOptionsListener;

    ProgressBar progressBar;
    View not_found;


    private String artist;
    private String artist_id;

    /**
     * Filled by GetData on a worker thread, then handed to the song adapter. The play-all and
     * add-to-queue popup actions read it as well.
     */
    ArrayList<MaxSongModel> songs = new ArrayList<>();
    /**
     * Mirrors the songs selected through the adapter. Each add or remove is also forwarded to the
     * host's callbacks.
     */
    private ArrayList<MaxSongModel> multiSelect = new ArrayList<>();
    private ArrayList<MaxAlbumModel> albums = new ArrayList<>();
    /**
     * Set when GetData starts. onViewCreated checks it so that a rebuilt view does not start a
     * second query while one is running.
     */
    boolean loading;


    private AdManagerAdView adView;
    private FrameLayout adContainerView;
    /**
     * True after the adapter calls hideOptions and false after showOptions. onBackPressed reads it
     * to decide whether Back cancels multi-select.
     */
    private boolean isSelected;

    /**
     * Root view kept so onOptionsItemSelected can find the toolbar's action_folder view to anchor
     * its popup.
     */
    View view;

    /**
     * Stores the name, used for the title and the exact-match filter, and the id, used for the
     * album query, straight into fields before the fragment is attached.
     */
    public static MaxArtistSongListFragment getInstance(String artist, String artist_id) {
        MaxArtistSongListFragment fragment = new MaxArtistSongListFragment();
        fragment.setInitialData(artist, artist_id);
        return fragment;
    }

    private void setInitialData(String artist, String artist_id) {
        this.artist = artist;
        this.artist_id = artist_id;

    }

    /**
     * Fails fast with a RuntimeException unless the host context implements all three interfaces.
     * The casts are kept as the callbacks used by the menus and adapters.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
     * Adds a new AdManagerAdView into ad_view_container each time the view is created, then
     * requests a banner for it.
     */
    private void loadBannerAds(View view) {
        MobileAds.initialize(getActivity());

        // Gather the view.
        adContainerView = view.findViewById(R.id.ad_view_container);

        // Create an AdView and set the ad unit ID on it.
        adView = new AdManagerAdView(getActivity());
        adView.setAdUnitId(getString(R.string.ad_manager_banner));
        adContainerView.addView(adView);
        loadBanner();
    }

    /**
     * Offers the adaptive anchored size first, with the standard BANNER size as a second accepted
     * size.
     */
    private void loadBanner() {
        // Create an ad request.
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();

        // Get the adaptive ad size.
        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        adView.setAdSizes(adSize, AdSize.BANNER);

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * Converts the screen width from pixels to dp, because the adaptive banner API takes its width
     * in dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width in dp to use for the ad width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The cast truncates. For example, 1080 px at density 2.75 gives 392.7, which becomes 392
        // dp.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                getActivity(), adWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        view = inflater.inflate(R.layout.fragment_artist_song_list, container, false);
        title = view.findViewById(R.id.title);
        recyclerView = view.findViewById(R.id.recyclerView);
        toolbar = view.findViewById(R.id.toolbar);
        searchView = view.findViewById(R.id.searchView);
        not_found = view.findViewById(R.id.not_found);
        progressBar = view.findViewById(R.id.progressbar);
        albumRecycler = view.findViewById(R.id.albumRecycler);

        // Ads are loaded only when InstalledSourceCheck.showAds is set. Otherwise the ad container
        // is left empty.
        if (InstalledSourceCheck.showAds) {
            loadBannerAds(view);
        }
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cached here and used later by GetData, the popup menu and the adapter callbacks.
        context = getContext();
        activity = getActivity();
        listener.onLoaded(0, true);

        // Both submit and each keystroke filter the song adapter. The null checks skip filtering
        // while GetData has not yet built the adapter.
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (adapter != null)
                    adapter.filter(query);
                searchView.clearFocus();
                // Submit reports the event as handled, while text changes return false and let the
                // search view keep its default handling.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (adapter != null)
                    adapter.filter(newText);
                return false;
            }
        });

        // The toolbar's built-in title is turned off below, so the artist name shows only in this
        // TextView.
        title.setText(artist);
        ((AppCompatActivity) activity).setSupportActionBar(toolbar);
        ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowTitleEnabled(false);
        supportActionBar.setHomeAsUpIndicator(R.drawable.search_view_back);

        // The adapters outlive the fragment's view. When the view is rebuilt, the existing data is
        // re-attached instead of querying MediaStore again, or a query still running fills it.
        if (adapter == null) {
            if (!loading) new GetData().execute();
        } else {
            recyclerView.setAdapter(adapter);
            albumRecycler.setAdapter(maxAlbumAdapter);
        }

    }

    /**
     * Requires adapter to be non-null, which holds only after GetData's onPostExecute has run.
     */
    public void closeMultiSelect() {
        adapter.cancelMultiSelect();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);
        // Relies on menu_search listing the search item first and the options item second.
        MenuItem searchItem = menu.getItem(0);
        MenuItem optionsItem = menu.getItem(1);
        searchItem.setIcon(R.drawable.ic_search);
        optionsItem.setIcon(R.drawable.ic_more);

        // Links the MaterialSearchView to this item so that tapping it opens the search bar.
        searchView.setMenuItem(searchItem);
        searchItem.setVisible(true);
        optionsItem.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like the Back key. The call still falls through to super below.
            activity.onBackPressed();
        }

        // Opens a popup of playlist actions anchored to the toolbar's options item.
        if (item.getItemId() == R.id.action_folder) {
            final View menuItemView = view.findViewById(R.id.action_folder);
            PopupMenu popup = new PopupMenu(context, menuItemView);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.play_all:
                            // Both actions check for an empty list first, so the host is never
                            // asked to play or queue zero songs.
                            if (songs.isEmpty())
                                Toast.makeText(context, "No songs found in playlist!", Toast.LENGTH_SHORT).show();
                            else {
                                albumOptionsListener.onPlayAll(songs);
                            }
                            break;
                        case R.id.add_to_Queue:
                            if (songs.isEmpty())
                                Toast.makeText(context, "No songs found in playlist!", Toast.LENGTH_SHORT).show();
                            else {
                                albumOptionsListener.onAddtoQueue(songs);
                            }
                            break;

                    }
                    // Returns false for every item, including the two it handles.
                    return false;
                }
            });
            popup.getMenuInflater().inflate(R.menu.playlist_songs_options, popup.getMenu());
            Menu menu = popup.getMenu();
            // Hides the items at positions 2, 3 and 4 of playlist_songs_options. The listener
            // above handles only play_all and add_to_Queue.
            menu.getItem(2).setVisible(false);
            menu.getItem(3).setVisible(false);
            menu.getItem(4).setVisible(false);


            popup.show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * onPreExecute shows the spinner on the main thread, doInBackground runs both cursor queries
     * off it, and onPostExecute builds both adapters back on the main thread.
     */
    private class GetData extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
        }

        @SuppressLint("Range")
        @Override
        protected Void doInBackground(Void... voids) {
            Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[]{BaseColumns._ID, android.provider.MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
                    android.provider.MediaStore.Audio.Media.DURATION, android.provider.MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.YEAR,
                    MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATE_MODIFIED};

            // The LIKE pattern matches any artist containing the name, so "Ann" also matches
            // "Anna" and "Joanne". A % or _ inside the name acts as a SQL wildcard.
            String[] selectionArgs = new String[]{"%" + artist + "%"};
            String selection = android.provider.MediaStore.Audio.Media.ARTIST + " like ? ";
            String sortOrder = android.provider.MediaStore.Audio.Media.TITLE + " ASC";
            Cursor songCursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
            // Emptied before refilling so that repeated runs do not duplicate songs.
            if (!songs.isEmpty())
                songs.clear();

            // The album query runs only when the song query returned at least one row, so an
            // artist with no songs also shows no albums.
            if (songCursor != null && songCursor.getCount() > 0) {
                while (songCursor.moveToNext()) {
                    String title = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String data = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    String displayName = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    String duration = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    String album_id = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    String album = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    String year = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.YEAR));
                    // This local shadows the field, which is why the comparison below names the
                    // field through the outer class.
                    String artist = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String size = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                    // Rows without an album id are dropped.
                    if (album_id != null) {
                        // A null size becomes 0; any other value is parsed as a long.
                        MaxSongModel model = new MaxSongModel(title, data, displayName, duration, album, album_id, year, artist, size == null ? 0 : Long.parseLong(size));
                        // The LIKE query also matches other artists; keep only exact matches
                        if (artist.equals(MaxArtistSongListFragment.this.artist)) {
                            songs.add(model);
                        }
                    }
                }
                // Albums are looked up by artist id, not by name, so this list does not go through
                // the name filter applied to songs.
                Cursor albumCursor = MaxUtil.makeAlbumForArtistCursor(context, artist_id);
                if (albumCursor != null && albumCursor.getCount() > 0) {
                    while (albumCursor.moveToNext()) {
                        String album = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
                        String artist = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
                        albums.add(new MaxAlbumModel(album,"0000",artist));
                    }
                }
                // Each cursor is closed after its loop, whether or not it had rows.
                if (albumCursor != null) albumCursor.close();
            }
            if (songCursor != null) songCursor.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressBar.setVisibility(View.GONE);
            // The adapter receives the same songs list. Its search callbacks swap the list and the
            // not_found view, and its selection callbacks update multiSelect and relay to the
            // host.
            adapter = new MaxSongListAdapter(context, songs, recyclerView, listener, new MaxOnSearchResult() {
                @Override
                public void noResultFound() {
                    recyclerView.setVisibility(View.GONE);
                    not_found.setVisibility(View.VISIBLE);
                }

                @Override
                public void ResultFound() {
                    recyclerView.setVisibility(View.VISIBLE);
                    not_found.setVisibility(View.GONE);
                }
            }, new MaxMultiSelectCallbacks() {
                @Override
                public void showOptions() {
                    // showOptions marks multi-select as over, and hideOptions marks it active.
                    // invalidateOptionsMenu then rebuilds the toolbar menu in both cases.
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
            });
            // Sets the starting visibility, since the search callbacks fire only once the user
            // filters.
            if (songs.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                not_found.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                not_found.setVisibility(View.GONE);
            }
            recyclerView.setAdapter(adapter);
            // Its search callbacks are empty, so album filtering never toggles any view.
            maxAlbumAdapter = new MaxAlbumAdapter(context, albums, 1 , recyclerView, listener, new MaxOnSearchResult() {
                @Override
                public void noResultFound() {

                }

                @Override
                public void ResultFound() {

                }
            });
            albumRecycler.setAdapter(maxAlbumAdapter);
            // The album row is hidden when the artist has no albums.
            if (albums.isEmpty()) {
                albumRecycler.setVisibility(View.GONE);
            } else
                albumRecycler.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only when neither multi-select nor search is open, telling the host to handle
     * Back itself. Otherwise it cancels multi-select or closes search and returns false.
     */
    public boolean onBackPressed() {
        if (isSelected) {
            adapter.cancelMultiSelect();
            return false;
        }
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else {
            return true;
        }
        return false;
    }
}
