/*
 * Shows albums in a RecyclerView and narrows them by a name search. The constructor copies the
 * caller's list into albumCopy. filter rebuilds the caller's list, albums, in place from that
 * copy, tells searchResultListener whether anything matched, and redraws every row.
 * onCreateViewHolder picks one of two row layouts by layoutType. onBindViewHolder fills a row and
 * sends taps to listener, first hiding the keyboard through editText when it is set, which setView
 * can change later.
 */
package comm.mxbst.vlmampeql.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import comm.mxbst.vlmampeql.R;
import comm.mxbst.vlmampeql.interfaces.MaxOnSearchResult;
import comm.mxbst.vlmampeql.interfaces.MaxOnSingleSongClicked;
import comm.mxbst.vlmampeql.model.MaxAlbumModel;
import comm.mxbst.vlmampeql.utils.MaxDebouncedOnClickListener;
import comm.mxbst.vlmampeql.utils.MaxUtil;

import java.util.ArrayList;

public class MaxAlbumAdapter extends RecyclerView.Adapter<MaxAlbumAdapter.MyViewHolder> {
    // 0 inflates the album layout, 1 the artist album layout
    private final int layoutType;
    Context context;
    /**
     * The caller's own list: rows are read from it and filter clears and refills it, so the caller
     * sees each filter result in the same object.
     */
    ArrayList<MaxAlbumModel> albums;
    /**
     * Snapshot taken in the constructor. filter reads only this list, so an album added to albums
     * after construction is dropped by the next filter.
     */
    ArrayList<MaxAlbumModel> albumCopy = new ArrayList<>();
    /**
     * View handed to MaxUtil.hideKeyboardFrom when a row is tapped; null skips that step.
     */
    View editText;
    MaxOnSingleSongClicked listener;
    MaxOnSearchResult searchResultListener;
    /**
     * Set to true by a filter with a non-empty query and to false by an empty or null one.
     */
    public boolean searched;

    public MaxAlbumAdapter(Context context, ArrayList<MaxAlbumModel> albums, View editText, MaxOnSingleSongClicked listener, MaxOnSearchResult searchResultListener) {
        this.context = context;
        this.albums = albums;
        this.editText = editText;
        this.listener = listener;
        this.searchResultListener = searchResultListener;
        for (int i = 0; i < albums.size(); i++) {
            albumCopy.add(albums.get(i));
        }
        layoutType = 0;
    }

    /**
     * Same as the first constructor, but rows use the artist album layout; selected is not stored.
     */
    public MaxAlbumAdapter(Context context, ArrayList<MaxAlbumModel> albums, int selected, View editText, MaxOnSingleSongClicked listener, MaxOnSearchResult searchResultListener) {
        this.context = context;
        this.albums = albums;
        this.editText = editText;
        this.listener = listener;
        this.searchResultListener = searchResultListener;
        for (int i = 0; i < albums.size(); i++) {
            albumCopy.add(albums.get(i));
        }
        this.layoutType = 1;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (layoutType == 0)
            return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.single_album_item, parent, false));
        else {
            return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.single_artist_album_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        // The position is read once here and reused by the click handler created below.
        final int pos = holder.getAdapterPosition();
        holder.album_name.setText(albums.get(pos).getName());
        // Second line shows the song count, e.g. an album with 12 songs reads "Songs(12)".
        holder.album_artist.setText("Songs(" + albums.get(pos).getNumberOfSongs() + ")");
        // The album id must be a decimal string, or parseLong throws; it is appended as the last
        // path segment of the artwork base URI.
        Uri uri = ContentUris.withAppendedId(
                MaxUtil.sArtworkUri, Long.parseLong(albums.get(pos).getAlbumId()));
        // The logo stays as placeholder and also replaces any image that fails to load.
        Picasso.with(context)
                .load(uri)
                .placeholder(R.drawable.logo)
                .error(R.drawable.logo)
                .noFade()
                .into(holder.album_image);

        holder.parent.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View view) {
                if (editText != null)
                    MaxUtil.hideKeyboardFrom(context, editText);
                // Passes the album at the position captured during binding.
                listener.OnSingleAlbumClick(albums.get(pos));
            }
        });
    }

    public void filter(String query) {
        ArrayList<MaxAlbumModel> filtered = new ArrayList<>();
        // TextUtils.isEmpty is true for both null and "", so either one restores the full
        // snapshot.
        if (!TextUtils.isEmpty(query)) {
            searched = true;
            Log.e("copy", String.valueOf(albumCopy.size()));
            for (int i = 0; i < albumCopy.size(); i++) {
                // A name matches if it contains the query once both are lowercased, or once both
                // are uppercased; e.g. "love" matches "Lovesong" through the lowercase test.
                if (albumCopy.get(i).getName().toLowerCase().contains(query.toLowerCase()) ||
                        albumCopy.get(i).getName().toUpperCase().contains(query.toUpperCase())) {
                    filtered.add(albumCopy.get(i));
                }
            }
        } else {
            searched = false;
            filtered.addAll(albumCopy);
        }
        // The result is reported before albums is rewritten, so the listener runs while the old
        // rows are still in the list.
        if (filtered.isEmpty()) {
            searchResultListener.noResultFound();
        } else searchResultListener.ResultFound();
        // Cleared and refilled rather than reassigned, so the caller's reference stays current;
        // clearing filtered afterwards does not touch albums.
        albums.clear();
        albums.addAll(filtered);
        notifyDataSetChanged();
        filtered.clear();
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView album_name, album_artist;
        ImageView album_image;
        View parent;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            album_image = itemView.findViewById(R.id.album_image);
            album_name = itemView.findViewById(R.id.album_name);
            album_artist = itemView.findViewById(R.id.album_artist);
            parent = itemView.findViewById(R.id.parent);
        }
    }

    /**
     * Replaces the keyboard target used by later taps, including taps on rows already bound.
     */
    public void setView(View view) {
        this.editText = view;
    }
}
