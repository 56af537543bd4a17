/*
 * Lists the device's audio files from MediaStore in a RecyclerView, with a Play All button, a
 * switch between a list and a three-column grid, a sort popup, search filtering and multi-select.
 * onAttach requires the host to implement three callback interfaces. onViewCreated wires the
 * controls. Then, on the first pass, it starts GetData, which fills songs on a background thread
 * and builds MaxSongListAdapter on the main thread. On later passes it reattaches the adapter it
 * already has. The adapter reports search results and selection changes through two anonymous
 * callbacks, which update the empty view, the count text, isSelected and multiSelect, and pass the
 * events on to the host.
 */
package comm.mxbst.vlmampeql.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import comm.mxbst.vlmampeql.R;
import comm.mxbst.vlmampeql.adapter.MaxSongListAdapter;
import comm.mxbst.vlmampeql.interfaces.MaxMultiSelectCallbacks;
import comm.mxbst.vlmampeql.interfaces.MaxOnAlbumOptionsClicked;
import comm.mxbst.vlmampeql.interfaces.MaxOnSearchResult;
import comm.mxbst.vlmampeql.interfaces.MaxOnSingleSongClicked;
import comm.mxbst.vlmampeql.model.MaxSongModel;

import java.util.ArrayList;

public class MaxTrackFragment extends Fragment {

    /**
     * Root of the inflated layout. Inside onViewCreated the parameter of the same name hides this
     * field.
     */
    View view;

    RecyclerView recyclerView;
    View not_found,track_playAll;
    MaxSongListAdapter adapter;

    ProgressBar progressbar;
    Context context;
    Activity activity;

    /**
     * Filled by GetData and passed to the adapter. The Play All button and the count text both
     * read this list.
     */
    ArrayList<MaxSongModel> songs = new ArrayList<>();
    MaxOnSingleSongClicked listener;
    /**
     * Set when the adapter calls hideOptions and cleared when it calls showOptions.
     * closeMultiSelect and onBackPressed cancel multi-select only while it is set.
     */
    boolean isSelected = false;
    MaxMultiSelectCallbacks maxMultiSelectCallbacks;
    /**
     * Follows the adapter's selection: each model is added on addToSelect, and remove drops the
     * first equal element on removeFromSelect.
     */
    ArrayList<MaxSongModel> multiSelect = new ArrayList<>();
    ImageView transform,sort;
    private MaxOnAlbumOptionsClicked albumOptionsListener;
    TextView playAllText;
    /**
     * True for the one-column list, false for the grid. It is kept across view recreation, so the
     * layout can be rebuilt to match.
     */
    boolean isList = true;
    /**
     * Set when GetData starts, so a view recreated before the adapter exists does not start a
     * second query.
     */
    boolean loading;

    PopupMenu popup;
    /**
     * Position in the sort menu of the item to highlight. It starts at 0, and it is used as a menu
     * position, so sort_menu must list its items in the same order as the switch in the click
     * listener.
     */
    private int menuIndex;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Each of the three interfaces is required, and attaching to a host that lacks any of them
        // throws straight away.
        if (context instanceof MaxOnSingleSongClicked){
            listener = (MaxOnSingleSongClicked) context;
        }else {
            throw new RuntimeException("Attach MaxOnSingleSongClicked");
        }
        if (context instanceof MaxMultiSelectCallbacks){
            maxMultiSelectCallbacks = (MaxMultiSelectCallbacks) context;
        }else {
            throw new RuntimeException("Attach MaxMultiSelectCallbacks");
        }
        if (context instanceof MaxOnAlbumOptionsClicked){
            albumOptionsListener = (MaxOnAlbumOptionsClicked) context;
        }else {
            throw new RuntimeException("Attach MaxOnAlbumOptionsClicked");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        view = inflater.inflate(R.layout.fragment_track,container,false);

        recyclerView = view.findViewById(R.id.recyclerView);
        not_found =  view.findViewById(R.id.not_found);
        progressbar =  view.findViewById(R.id.progressbar);
        track_playAll  = view.findViewById(R.id.track_playAll);
        transform  = view.findViewById(R.id.transform);
        sort  = view.findViewById(R.id.sort);
        playAllText  = view.findViewById(R.id.playAllText);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = getContext();
        activity = getActivity();

        track_playAll.setVisibility(View.VISIBLE);

        Log.e("onViewCreated","discover");

        track_playAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while the list is empty does nothing.
                if (!songs.isEmpty()){
                    albumOptionsListener.onPlayAll(songs);
                }
            }
        });

        transform.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The layout manager and the adapter style change together: style 0 is a
                // one-column list, style 1 a three-column grid. A tap before the songs have
                // loaded is dropped.
                if (adapter == null) return;
                if (isList){
                    recyclerView.setLayoutManager(new GridLayoutManager(context,3));
                    adapter.setCurrentStyle(1);
                    isList = false;
                }else {
                    recyclerView.setLayoutManager(new LinearLayoutManager(context));
                    adapter.setCurrentStyle(0);
                    isList = true;
                }
            }
        });

        // The popup is rebuilt with each new view, and the last chosen sort item is accented again
        // through menuIndex.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.DarkPopup1);
        popup = new PopupMenu(wrapper, sort);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.sort_menu, popup.getMenu());
        Menu menu = popup.getMenu();
        SpannableString s = new SpannableString(menu.getItem(menuIndex).getTitle());
        s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorAccent)), 0, s.length(), 0);
        menu.getItem(menuIndex).setTitle(s);
        sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item listener is set again on every tap, just before the popup is shown.
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // A choice made before the songs have loaded is dropped.
                        if (adapter == null) return false;
                        switch (menuItem.getItemId()) {
                            case R.id.name_asd:
                                adapter.sort(0);
                                menuIndex = 0;
                                break;
                            case R.id.name_des:
                                adapter.sort(1);
                                menuIndex = 1;
                                break;
                            case R.id.size_asd:
                                adapter.sort(2);
                                menuIndex = 2;
                                break;
                            case R.id.size_des:
                                adapter.sort(3);
                                menuIndex = 3;
                                break;
                            case R.id.date_asd:
                                adapter.sort(4);
                                menuIndex = 4;
                                break;
                            case R.id.date_des:
                                adapter.sort(5);
                                menuIndex = 5;
                                break;
                        }
                        // Every title is first reset to white and then the chosen one is accented,
                        // so only one item is highlighted. For example, choosing size descending
                        // calls adapter.sort(3), sets menuIndex to 3, whitens all six titles and
                        // accents that item.
                        Menu menu = popup.getMenu();
                        for (int i=0;i<menu.size();i++){
                            SpannableString s = new SpannableString(menu.getItem(i).getTitle());
                            s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
                            menu.getItem(i).setTitle(s);
                        }

                        SpannableString s = new SpannableString(menuItem.getTitle());
                        s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorAccent)), 0, s.length(), 0);
                        menuItem.setTitle(s);
                        return false;
                    }
                });
                popup.show();
            }
        });

        // The adapter survives view recreation, so the MediaStore query runs only the first time,
        // and a query still running fills this view when it ends. Later the existing adapter and
        // songs are attached to the new RecyclerView, and the empty state and count are restored
        // without querying again.
        if (adapter == null){
            // The first build always uses the list layout, which matches isList starting as true.
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            if (!loading) new GetData().execute();
        }else {
            // setView points the kept adapter at the new RecyclerView instance.
            recyclerView.setLayoutManager(isList ? new LinearLayoutManager(context) : new GridLayoutManager(context, 3));
            recyclerView.setAdapter(adapter);
            adapter.setView(recyclerView);
            if (songs.isEmpty()){
                recyclerView.setVisibility(View.GONE);
                not_found.setVisibility(View.VISIBLE);
            }else {
                recyclerView.setVisibility(View.VISIBLE);
                not_found.setVisibility(View.GONE);
            }
            playAllText.setText("Play All ("+songs.size()+")");
        }
    }

    /**
     * An AsyncTask: onPreExecute and onPostExecute run on the main thread, and doInBackground runs
     * on a worker thread between them.
     */
    private class GetData extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
            progressbar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // No selection is passed, so every audio row in external storage is read. The query
            // sorts by title in ascending order, so the list starts out alphabetical.
            Uri musicUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection = { MediaStore.Audio.Media.TITLE,MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.ALBUM_ID,MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.YEAR,MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.SIZE,MediaStore.Audio.Media.DATE_MODIFIED};

            String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";

            Cursor musicCursor = context.getContentResolver().query(musicUri,projection, null, null, sortOrder);

            // Clearing first stops a rerun from adding the same rows twice.
            if (!songs.isEmpty()){
                songs.clear();
            }

            // moveToFirst returns false on an empty result, which leaves songs empty so that
            // onPostExecute shows not_found.
            if(musicCursor.moveToFirst()){
                do {
                    // Columns are read as strings, and numeric columns such as SIZE come back as
                    // their decimal text.
                    String title = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String data = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    String displayName = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    String duration = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    String albumId = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    String album = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    String year = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.YEAR));
                    String artist = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String size = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                    String dateModified = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));

                    // Rows with no album id are skipped, and a missing SIZE is read as 0. Otherwise
                    // SIZE and DATE_MODIFIED must be numeric strings, because Long.parseLong throws
                    // on null or non-numeric text.
                    if (albumId != null){


                        // For example, a SIZE of "4194304" becomes 4194304L, and a null SIZE
                        // becomes 0.
                        MaxSongModel model = new MaxSongModel(title, data, displayName,
                                duration, album, albumId, year, artist, size == null ? 0 : Long.parseLong(size), Long.parseLong(dateModified), false);
                        songs.add(model);
                    }
                } while (musicCursor.moveToNext());
            }
            // The cursor is closed only after every row has been copied into models.
            musicCursor.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressbar.setVisibility(View.GONE);

            // The adapter receives the same songs list that the count text reads.
            adapter = new MaxSongListAdapter(context,songs, recyclerView, listener, new MaxOnSearchResult() {
                @Override
                public void noResultFound() {
                    // A search with no matches hides the list and shows not_found.
                    playAllText.setText("Play All ("+songs.size()+")");
                    recyclerView.setVisibility(View.GONE);
                    not_found.setVisibility(View.VISIBLE);
                }

                @Override
                public void ResultFound() {
                    playAllText.setText("Play All ("+songs.size()+")");
                    recyclerView.setVisibility(View.VISIBLE);
                    not_found.setVisibility(View.GONE);
                }
            }, new MaxMultiSelectCallbacks() {
                @Override
                public void showOptions() {
                    // showOptions and hideOptions update isSelected before they forward the event
                    // to the host.
                    isSelected = false;
                    maxMultiSelectCallbacks.showOptions();
                }

                @Override
                public void hideOptions() {
                    isSelected = true;
                    maxMultiSelectCallbacks.hideOptions();
                }

                @Override
                public void addToSelect(MaxSongModel model) {
                    // The local multiSelect list is updated first, and then the host gets the same
                    // model.
                    multiSelect.add(model);
                    maxMultiSelectCallbacks.addToSelect(model);
                }

                @Override
                public void removeFromSelect(MaxSongModel model) {
                    multiSelect.remove(model);
                    maxMultiSelectCallbacks.removeFromSelect(model);
                }
            });

            // For example, 42 loaded songs give the text "Play All (42)".
            playAllText.setText("Play All ("+songs.size()+")");

            if (songs.isEmpty()){
                recyclerView.setVisibility(View.GONE);
                not_found.setVisibility(View.VISIBLE);
            }else {
                recyclerView.setVisibility(View.VISIBLE);
                not_found.setVisibility(View.GONE);
            }

            // The adapter is attached only once the visibility of the list and the empty view has
            // been decided.
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * A query that arrives before the songs have loaded is ignored.
     */
    public void filter(String query){
        if (adapter != null){
            adapter.filter(query);
        }
    }

    /**
     * Does nothing before loading or while no selection is active.
     */
    public void closeMultiSelect(){
        if (adapter != null){
            if (isSelected){
                adapter.cancelMultiSelect();
            }
        }
    }

    /**
     * True only once the adapter exists and reports at least one item.
     */
    public boolean hasData(){
        return adapter != null && adapter.getItemCount() > 0;
    }

    /**
     * Resets the list with an empty query, but only if the adapter reports that a search has been
     * applied.
     */
    public void clearSearch() {
        if (adapter != null){
            if (adapter.searched){
                adapter.filter("");
            }
        }
    }

    /**
     * Returns false after cancelling multi-select and true otherwise, so the host can tell whether
     * this press was used up here.
     */
    public boolean onBackPressed() {
        if (isSelected){
            adapter.cancelMultiSelect();
            return false;
        }else {
            return true;
        }
    }
}
