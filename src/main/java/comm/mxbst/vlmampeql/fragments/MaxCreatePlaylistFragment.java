/*
 * Lets the user pick songs from the device's audio library, either to build a new playlist or to
 * replace the songs of an existing one. The static factories put a playlist (mode 1) or a
 * preselected song list (mode 2) into the arguments, and onViewCreated fills selectedSongs from
 * them. It then wires search, cancel and done, and starts getData, which queries MediaStore on a
 * worker thread, marks rows already selected and hands the list to the adapter. Adapter callbacks
 * keep selectedSongs and the count title in step. Done either saves the edited playlist or asks
 * for a name in a validated dialog before creating one.
 */
package comm.mxbst.vlmampeql.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import comm.mxbst.vlmampeql.InstalledSourceCheck;
import comm.mxbst.vlmampeql.R;
import comm.mxbst.vlmampeql.activity.MaxMainActivity;
import comm.mxbst.vlmampeql.adapter.MaxPlaylistCreatorAdapter;
import comm.mxbst.vlmampeql.database.MaxDatabaseHelper;
import comm.mxbst.vlmampeql.interfaces.MaxMultiSelectCallbacks;
import comm.mxbst.vlmampeql.interfaces.MaxOnSearchResult;
import comm.mxbst.vlmampeql.interfaces.MaxOnSingleSongClicked;
import comm.mxbst.vlmampeql.model.MaxPlaylistModel;
import comm.mxbst.vlmampeql.model.MaxSongModel;
import comm.mxbst.vlmampeql.utils.MaxDebouncedOnClickListener;
import comm.mxbst.vlmampeql.utils.MaxPlaylistValidator;
import comm.mxbst.vlmampeql.utils.MaxUtil;

import de.mrapp.android.dialog.EditTextDialog;
import de.mrapp.android.validation.Validators;

import java.util.ArrayList;

public class MaxCreatePlaylistFragment extends Fragment {
    ImageView cancel, done;
    TextView title;
    /**
     * Argument keys shared by the two factories and onViewCreated; ARG_MODE holds 1 for editing
     * and 2 for a preselected song list.
     */
    public static String ARG_MODE = "selector";
    public static String ARG_PLAYLIST = "Playlist";
    public static String ARG_SONGS = "songs";
    RecyclerView recyclerView;
    /**
     * songs holds every audio row found by getData, while selectedSongs holds the picks in the
     * order they were added; the first entry later supplies the playlist's path and album id.
     */
    ArrayList<MaxSongModel> songs = new ArrayList<>(), selectedSongs = new ArrayList<>();

    Context context;
    MaxDatabaseHelper maxDatabaseHelper;
    MaxPlaylistModel editedPlaylist;
    MaxPlaylistCreatorAdapter adapter;
    View not_found;
    /**
     * Set only in mode 1 and decides whether done edits the existing playlist or opens the naming
     * dialog.
     */
    boolean isUpdate = false;
    ProgressBar progressbar;
    EditText searchView;
    /**
     * Kept as a field so the dialog's positive-button callback, which runs after create(), can
     * read the typed name.
     */
    EditTextDialog editTextDialog;
    Activity activity;
    /**
     * Assigned in onAttach only when the attaching context implements MaxOnSingleSongClicked, yet
     * onViewCreated calls it straight away, so the host is expected to implement it.
     */
    MaxOnSingleSongClicked listener;

    /**
     * Edit mode: onViewCreated preloads the playlist's songs as selected, and done saves through
     * editPlaylist instead of creating a new playlist.
     */
    public static MaxCreatePlaylistFragment getInstance(MaxPlaylistModel maxPlaylistModel) {
        MaxCreatePlaylistFragment fragment = new MaxCreatePlaylistFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PLAYLIST, maxPlaylistModel);
        args.putInt(ARG_MODE, 1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Create mode with some songs already ticked; done opens the naming dialog and then creates a
     * new playlist.
     */
    public static MaxCreatePlaylistFragment getInstance(ArrayList<MaxSongModel> songs) {
        MaxCreatePlaylistFragment fragment = new MaxCreatePlaylistFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_SONGS, songs);
        args.putInt(ARG_MODE, 2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof MaxOnSingleSongClicked)
            listener = (MaxOnSingleSongClicked) context;
    }

    private AdManagerAdView adView;
    private FrameLayout adContainerView;

    /**
     * Initialises the ads SDK, adds a fresh banner view to the layout's container and requests an
     * ad; adView must exist before loadBanner runs, because loadBanner configures it.
     */
    private void loadBannerAds(View view) {
        MobileAds.initialize(getActivity());

        // Gather a reference to our AdView and load the ad.
        adContainerView = view.findViewById(R.id.ad_view_container);
        adView = new AdManagerAdView(getActivity());
        adView.setAdUnitId(getString(R.string.ad_manager_banner));
        adContainerView.addView(adView);

        loadBanner();
    }

    private void loadBanner() {
        // Create an ad request.
        AdManagerAdRequest adManagerAdRequest = new AdManagerAdRequest.Builder().build();

        AdSize adSize = getAdSize();
        // Set the ad sizes for the AdView.
        adView.setAdSizes(adSize, AdSize.BANNER);

        adView.loadAd(adManagerAdRequest);
    }

    private AdSize getAdSize() {
        // Determine the screen width to use to load the ad.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the screen width from pixels to density-independent units, truncating the
        // result; for example, 1080 px at density 2.75 gives 392.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_playlist, container, false);
        cancel = view.findViewById(R.id.cancel);
        done = view.findViewById(R.id.done);
        title = view.findViewById(R.id.title);
        recyclerView = view.findViewById(R.id.recyclerView);
        not_found = view.findViewById(R.id.not_found);
        progressbar = view.findViewById(R.id.progressbar);
        searchView = view.findViewById(R.id.searchView);
        // The banner is set up only when this flag is on; otherwise the container stays empty.
        if (InstalledSourceCheck.showAds){
            loadBannerAds(view);
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        activity = getActivity();
        // Reports onLoaded(0, true) to the host as soon as the view exists, before any songs are
        // queried.
        listener.onLoaded(0, true);
        if (getArguments() != null) {
            // Any ARG_MODE value other than 1 is treated as mode 2 and reads the song list from
            // ARG_SONGS.
            if (getArguments().getInt(ARG_MODE) == 1) {
                editedPlaylist = getArguments().getParcelable(ARG_PLAYLIST);
                // Songs already in the playlist start as selected, so the title reads, for
                // example, "3 Selected" for a three-song playlist.
                selectedSongs.addAll(editedPlaylist.getSongModels());
                isUpdate = true;
                title.setText(selectedSongs.size() + " Selected");
            } else {
                ArrayList<MaxSongModel> preselectedSongs = getArguments().getParcelableArrayList(ARG_SONGS);
                selectedSongs.addAll(preselectedSongs);
                title.setText(selectedSongs.size() + " Selected");
            }
        }
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter is null until getData finishes, so text typed before then filters
                // nothing.
                if (adapter != null) adapter.filter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed. Switching focusability off and
                // back on drops focus from the field while keeping it tappable, and other actions
                // return false so default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchView.clearFocus();
                    MaxUtil.hideKeyboardFrom(context, searchView);
                    searchView.setFocusableInTouchMode(false);
                    searchView.setFocusable(false);
                    searchView.setFocusableInTouchMode(true);
                    searchView.setFocusable(true);
                    return true;
                }
                return false;
            }
        });
        cancel.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View view) {
                // Cancel hands control back to the activity's own back handling.
                activity.onBackPressed();
            }
        });
        // Created before done is wired, since both the edit path and the create path write through
        // this helper.
        maxDatabaseHelper = new MaxDatabaseHelper(context);

        done.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                // With nothing selected, neither saving nor the naming dialog happens, which also
                // ensures selectedSongs.get(0) below has an element.
                if (selectedSongs.isEmpty()) {
                    Toast.makeText(context, "Select songs to create playlist!", Toast.LENGTH_SHORT).show();
                } else {
                    if (isUpdate) {
                        editedPlaylist.setSongModels(selectedSongs);
                        editedPlaylist.setNo_of_songs(selectedSongs.size());
                        // Path and album id come from the first selected song, so they follow the
                        // order in which songs were picked.
                        editedPlaylist.setPath(selectedSongs.get(0).getData());
                        editedPlaylist.setAlbumId(selectedSongs.get(0).getAlbumid());
                        maxDatabaseHelper.editPlaylist(editedPlaylist);
                        listener.onPlaylistCreated();
                    } else {
                        // The name field is prefilled with the first free "Playlist N". Validators
                        // reject a name that is already in MaxMainActivity.names or is empty, and
                        // they re-run on every edit.
                        EditTextDialog.Builder nameDialogBuilder = new EditTextDialog.Builder(context, R.style.PlaylistName).setHint("Name")
                                .setText(getPlaylistName(1))
                                .addValidator(new MaxPlaylistValidator(MaxMainActivity.names, "Playlist Already Exists"))
                                .addValidator(Validators.notEmpty("Name can't be empty"))
                                .setCustomTitle(R.layout.title_view)
                                .validateOnValueChange(true)
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });

                        nameDialogBuilder.setPositiveButton("Create", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The new name is added to the shared names list first, so later
                                // validation and getPlaylistName treat it as taken.
                                MaxMainActivity.names.add(editTextDialog.getEditText().getText().toString());
                                MaxPlaylistModel newPlaylist = new MaxPlaylistModel(-1, editTextDialog.getEditText().getText().toString(), selectedSongs.size(), selectedSongs, selectedSongs.get(0).getData(), selectedSongs.get(0).getAlbumid());
                                maxDatabaseHelper.createPlaylist(newPlaylist);
                                listener.onPlaylistCreated();
                            }
                        });
                        // The dialog has to be created before the window tweaks below, and its
                        // field assigned, because the positive-button callback reads
                        // editTextDialog.
                        editTextDialog = nameDialogBuilder.create();
                        // A transparent window background lets the custom layout show its own
                        // shape, and the 0.7 dim amount together with FLAG_DIM_BEHIND darkens the
                        // screen behind it.
                        editTextDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        editTextDialog.getWindow().getAttributes().dimAmount = 0.7f;
                        editTextDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        editTextDialog.show();
                    }
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Loading starts only after every listener is in place, so the adapter callbacks find all
        // views ready.
        new getData().execute();
    }

    /**
     * An inner class, so it can fill songs and build the adapter using the fragment's fields and
     * views; onPreExecute and onPostExecute run on the main thread, and doInBackground on a worker
     * thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class getData extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressbar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] requiredValues = new String[]{
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.YEAR,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.DATE_MODIFIED,
            };
            String selection = null;
            // With no selection, every audio row the content resolver returns is loaded, sorted by
            // title A to Z.
            String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
            Cursor audioFiles = context.getContentResolver().query(uri, requiredValues, selection, null, sortOrder);

            // Emptying songs first means a repeated run does not append duplicates.
            if (!songs.isEmpty()) {
                songs.clear();
            }
            Log.e("songsSize", songs.size() + "a");

            if (audioFiles.moveToFirst()) {
                do {
                    String title = audioFiles.getString(audioFiles.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String data = audioFiles.getString(audioFiles.getColumnIndex(MediaStore.Audio.Media.DATA));
                    String display_name = audioFiles.getString(audioFiles.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    String duration = audioFiles.getString(audioFiles.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    String albumid = audioFiles.getString(audioFiles.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    String album = audioFiles.getString(audioFiles.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    String year = audioFiles.getString(audioFiles.getColumnIndex(MediaStore.Audio.Media.YEAR));
                    String artist = audioFiles.getString(audioFiles.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String size = audioFiles.getString(audioFiles.getColumnIndex(MediaStore.Audio.Media.SIZE));
                    String date = audioFiles.getString(audioFiles.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
                    // A null size becomes 0, while the modified date is parsed as returned; the
                    // final false is passed to the constructor, and the selected state is set on
                    // the next line.
                    MaxSongModel song = new MaxSongModel(title, data, display_name, duration, album, albumid, year, artist, size == null ? 0 : Long.parseLong(size), Long.parseLong(date), false);
                    // contains compares with MaxSongModel's equals, so preselected or playlist
                    // songs show as ticked only when they equal the freshly read row.
                    song.setSelected(selectedSongs.contains(song));
                    songs.add(song);
                } while (audioFiles.moveToNext());
            }
            audioFiles.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // The adapter reports ticks and unticks through these callbacks, and each one updates
            // selectedSongs, refreshes the count title and takes focus off the search field.
            adapter = new MaxPlaylistCreatorAdapter(context, songs, new MaxMultiSelectCallbacks() {
                @Override
                public void addToSelect(MaxSongModel song) {
                    selectedSongs.add(song);
                    title.setText(selectedSongs.size() + " Selected");
                    searchView.clearFocus();
                    MaxUtil.hideKeyboardFrom(context, searchView);
                    searchView.setFocusableInTouchMode(false);
                    searchView.setFocusable(false);
                    searchView.setFocusableInTouchMode(true);
                    searchView.setFocusable(true);
                }

                @Override
                public void removeFromSelect(MaxSongModel song) {
                    // List.remove(Object) takes out the first element equal to song, so the count
                    // drops by one even if the object differs from the one added.
                    selectedSongs.remove(song);
                    title.setText(selectedSongs.size() + " Selected");
                    searchView.clearFocus();
                    MaxUtil.hideKeyboardFrom(context, searchView);
                    searchView.setFocusableInTouchMode(false);
                    searchView.setFocusable(false);
                    searchView.setFocusableInTouchMode(true);
                    searchView.setFocusable(true);
                }

                // Left empty, so this screen shows no extra options while songs are selected.
                @Override
                public void showOptions() {

                }

                @Override
                public void hideOptions() {

                }
            }, new MaxOnSearchResult() {
                // Called by the adapter after filtering to swap between the list and the not-found
                // view.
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
            });
            recyclerView.setAdapter(adapter);
            // An empty library shows the not-found view at once, before any search.
            if (songs.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                not_found.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                not_found.setVisibility(View.GONE);
            }
            progressbar.setVisibility(View.GONE);
        }
    }

    /**
     * Counts up from i until a free name turns up; with names holding "Playlist 1" and "Playlist
     * 2", a call with 1 returns "Playlist 3".
     */
    private String getPlaylistName(int i) {
        String name = "Playlist " + i;
        while (MaxMainActivity.names.contains(name)) {
            i++;
            name = "Playlist " + i;
        }
        return name;
    }

    /**
     * Returns false when the press was used to clear an active search, and true when the caller
     * may go on with normal back handling. Setting the text to empty triggers onTextChanged, which
     * refilters the adapter with an empty query.
     */
    public boolean onBackPressed() {
        if (adapter != null && adapter.searched) {
            searchView.setText("");
            searchView.clearFocus();
            searchView.setFocusableInTouchMode(false);
            searchView.setFocusable(false);
            searchView.setFocusableInTouchMode(true);
            searchView.setFocusable(true);
            MaxUtil.hideKeyboardFrom(context, searchView);
            return false;
        } else {
            return true;
        }
    }
}
