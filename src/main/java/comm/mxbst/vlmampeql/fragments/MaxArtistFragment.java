/*
 * Lists the artists in the device's shared audio library in a RecyclerView, with a song count and
 * an album count for each artist, a progress bar while loading and a not-found view when the list
 * is empty. onAttach takes the host as the click listener, onCreateView finds the views, and
 * onViewCreated starts the GetData task unless an adapter exists or a load has already begun.
 * GetData builds artistList off the main thread, running one extra query per distinct artist. It
 * then creates, on the main thread, the adapter that filter, hasData and clearSearch delegate to.
 * The loading flag and artistList are shared between that task and the fragment's lifecycle
 * methods.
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
import comm.mxbst.vlmampeql.adapter.MaxArtistAdapter;
import comm.mxbst.vlmampeql.interfaces.MaxOnSearchResult;
import comm.mxbst.vlmampeql.interfaces.MaxOnSingleSongClicked;
import comm.mxbst.vlmampeql.model.MaxArtistModel;
import comm.mxbst.vlmampeql.utils.MaxUtil;

import java.util.ArrayList;

public class MaxArtistFragment extends Fragment {
    View not_found;
    RecyclerView recyclerView;
    MaxArtistAdapter adapter;
    Context context;
    MaxOnSingleSongClicked listener;
    ProgressBar progressbar;
    Activity activity;
    /**
     * Set when GetData starts. onViewCreated checks it so that a view recreated mid-load does not
     * start a second task over the same list.
     */
    boolean loading;

    /**
     * Written by the background step, read by the adapter, and kept across view recreation.
     */
    ArrayList<MaxArtistModel> artistList = new ArrayList<>();
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement MaxOnSingleSongClicked because it is passed to the adapter; any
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
        context = getContext();
        activity = getActivity();
        // A null adapter means no load has finished yet; one still running fills this view when it
        // ends. Otherwise the existing list is shown again without requerying.
        if (adapter == null) {
            if (!loading) new GetData().execute();
        }else {
            recyclerView.setAdapter(adapter);
            // The adapter is given the new RecyclerView, since the one it was built with came from
            // an earlier onCreateView.
            adapter.setView(recyclerView);
            if (!artistList.isEmpty()) {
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
            loading = true;
            progressbar.setVisibility(View.VISIBLE);
        }
        @Override
        protected Void doInBackground(Void... voids) {
            ContentResolver songResolver = context.getContentResolver();
            Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // One row per track; the loop below folds these rows into one entry per artist.
            String projection[] = {MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ARTIST_ID};
            // Sorting by artist id keeps each artist's tracks next to each other, so the first row
            // seen for an artist is its first track in that order.
            Cursor musicCursor = songResolver.query(musicUri, projection, null, null, MediaStore.Audio.Media.ARTIST_ID + " ASC");
            // Clears the results of any earlier run so that a repeated load does not add to the
            // old entries.
            if (!artistList.isEmpty()) {
                artistList.clear();
            }
            Log.e("songsSize", artistList.size() + "a");
            if (musicCursor != null) {
                if (musicCursor.moveToFirst()) {
                    do {
                        String artist = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                        // The album id from the artist's first row.
                        String albumId = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                        String artistId = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                        // Rows with a null artist id are skipped, so they add no artist and count
                        // toward no song total.
                        if (artistId != null){
                            // Every entry starts with a song count of 1, for the row that creates
                            // it.
                            MaxArtistModel newArtist = new MaxArtistModel(artist, albumId, 1, artistId);
                            // contains uses MaxArtistModel's equals. The album query runs only on
                            // the first row of each artist, which costs one extra query per artist
                            // rather than one per track.
                            if (!artistList.contains(newArtist)) {
                                Cursor albumCursor = MaxUtil.makeAlbumForArtistCursor(context, artistId);
                                // The album count is the row count of the cursor MaxUtil returns
                                // for this artist id. Closing that cursor right away stops one
                                // cursor per artist from staying open.
                                int albumCount = albumCursor.getCount();
                                albumCursor.close();
                                Log.e("albums",albumCount+","+artist);
                                newArtist.setAlbumNumber(albumCount);
                                artistList.add(newArtist);
                            }else{
                                int index = artistList.indexOf(newArtist);
                                // For example, an artist with four tracks gets 1 on its first row
                                // and three increments after it, ending at 4.
                                artistList.get(index).setNumber(artistList.get(index).getNumber()+1);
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
            // Runs on the main thread after the query, so the adapter sees only the finished list.
            // The callback swaps the list and the not-found view as a search hits or misses.
            adapter = new MaxArtistAdapter(context, artistList,recyclerView,listener, new MaxOnSearchResult() {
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
            if (artistList.isEmpty()){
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
