/*
 * Lists the albums in the device's shared audio library in a RecyclerView, showing a progress bar
 * while loading and a not-found view when the list is empty. onAttach takes the host as the click
 * listener and onCreateView finds the three views. onViewCreated then either starts the background
 * GetData load or, when an adapter already exists from an earlier view, puts that adapter on the
 * new RecyclerView. GetData fills the albums field off the main thread, then builds the adapter on
 * the main thread. filter, hasData and clearSearch all delegate to that adapter, so they do
 * nothing useful until the first load has finished.
 */
package comm.mxbst.vlmampeql.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import comm.mxbst.vlmampeql.R;
import comm.mxbst.vlmampeql.adapter.MaxAlbumAdapter;
import comm.mxbst.vlmampeql.interfaces.MaxOnSearchResult;
import comm.mxbst.vlmampeql.interfaces.MaxOnSingleSongClicked;
import comm.mxbst.vlmampeql.model.MaxAlbumModel;

import java.util.ArrayList;

public class MaxAlbumFragment extends Fragment {
    View not_found;
    RecyclerView recyclerView;
    MaxAlbumAdapter adapter;
    Context context;
    MaxOnSingleSongClicked listener;
    ProgressBar progressbar;
    Activity activity;

    /**
     * Filled by GetData's background step and kept across view recreation, so a returning view can
     * show the same list without a new query.
     */
    ArrayList<MaxAlbumModel> albums = new ArrayList<>();
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement MaxOnSingleSongClicked because it is handed to the adapter; any
        // other host makes attaching fail at once.
        if (context instanceof MaxOnSingleSongClicked) {
            listener = (MaxOnSingleSongClicked) context;
        } else {
            throw new RuntimeException("Attach MaxOnSingleSongClicked");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_track, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        not_found = view.findViewById(R.id.not_found);
        progressbar = view.findViewById(R.id.progressbar);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e("onViewCreated","discover");
        context = getContext();
        activity = getActivity();
        // A null adapter means no load has finished. Otherwise the existing adapter and list are
        // reused, and the views are shown to match whether the list holds any albums.
        if (adapter == null) {
            new GetData().execute();
        }else {
            recyclerView.setAdapter(adapter);
            // The adapter is given the new RecyclerView, since the one it was built with came from
            // an earlier onCreateView.
            adapter.setView(recyclerView);
            if (!albums.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
                not_found.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                not_found.setVisibility(View.VISIBLE);
            }
        }
    }
    public void filter(String query){
        if (adapter != null) adapter.filter(query);
    }

    public boolean hasData(){
        return adapter != null && adapter.getItemCount() > 0;
    }

    public void clearSearch(){
        // Calls filter with an empty query only when the adapter's searched flag is set, so
        // nothing happens before the adapter exists or before any search.
        if(adapter != null && adapter.searched) adapter.filter("");
    }

    private class GetData extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            progressbar.setVisibility(View.VISIBLE);
        }
        @Override
        protected Void doInBackground(Void... voids) {
            ContentResolver songResolver = context.getContentResolver();
            Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Each row is one track, so an album appears once per song, and the loop below folds
            // those rows into one entry per album. Sorting by title does not keep an album's rows
            // together, which is why each row is checked against the whole list.
            String projection[] = {MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID};
            Cursor musicCursor = songResolver.query(musicUri, projection, null, null, MediaStore.Audio.Media.TITLE + " ASC");
            // Clears the results of any earlier run so that a repeated load does not add to the
            // old entries.
            if (!albums.isEmpty()) {
                albums.clear();
            }
            Log.e("songsSize", albums.size() + "a");
            if (musicCursor != null) {
                if (musicCursor.moveToFirst()) {
                    do {
                        String albumID = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                        String album = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                        String artist_name = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                        String artistID = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                        // Rows with a null artist id are left out, so their songs count toward no
                        // album.
                        if (artistID != null){
                            MaxAlbumModel newAlbum = new MaxAlbumModel(album, albumID, artist_name);
                            // Matching goes through MaxAlbumModel's equals, with one linear search
                            // per row. For example, three tracks of one album create one new
                            // entry, followed by two calls to increaseNoOfSongs.
                            if (!albums.contains(newAlbum)) {
                                albums.add(newAlbum);
                            }else{
                                int index = albums.indexOf(newAlbum);

                                // Same album seen again: count one more song
                                albums.get(index).increaseNoOfSongs();
                            }
                        }
                    } while (musicCursor.moveToNext());
                }
                musicCursor.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            progressbar.setVisibility(View.GONE);
            // Runs on the main thread after the query, so the adapter is built only from the
            // finished list. The callback lets the adapter switch between the list and the
            // not-found view as a search hits or misses.
            adapter = new MaxAlbumAdapter(context, albums,recyclerView,listener, new MaxOnSearchResult() {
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
            // Handles an empty library, which the search callback alone would not report.
            if (albums.isEmpty()){
                recyclerView.setVisibility(View.GONE);
                not_found.setVisibility(View.VISIBLE);
            }else {
                recyclerView.setVisibility(View.VISIBLE);
                not_found.setVisibility(View.GONE);
            }
            recyclerView.setAdapter(adapter);
        }
    }
}
