/*
 * Lists songs with a checkbox so the user can pick tracks, passing each pick or un-pick to a
 * multi-select callback as the song model. Artwork comes from the picture embedded in the song
 * file, or else from album art loaded by Picasso. filter() narrows the list by title from a
 * construction-time snapshot, sets the public searched flag, replaces the shown list and then
 * reports whether anything matched. The snapshot holds the same model objects as the shown list,
 * so selection flags survive filtering.
 */
package comm.mxbst.vlmampeql.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import comm.mxbst.vlmampeql.R;
import comm.mxbst.vlmampeql.interfaces.MaxMultiSelectCallbacks;
import comm.mxbst.vlmampeql.interfaces.MaxOnSearchResult;
import comm.mxbst.vlmampeql.model.MaxSongModel;
import comm.mxbst.vlmampeql.utils.MaxDebouncedOnClickListener;
import comm.mxbst.vlmampeql.utils.MaxUtil;

import java.util.ArrayList;

public class MaxPlaylistCreatorAdapter extends RecyclerView.Adapter<MaxPlaylistCreatorAdapter.MyViewHolder> {
    /**
     * Filled once in the constructor with references to the same models as songs. A song checked,
     * filtered out and then shown again therefore keeps its check.
     */
    ArrayList<MaxSongModel> songsCopy = new ArrayList<>();
    /**
     * True only while a non-empty query is applied; filter() resets it to false when the query is
     * empty or null.
     */
    public boolean searched;
    byte[] img;
    private Context context;
    private ArrayList<MaxSongModel> songs;
    private MaxMultiSelectCallbacks callbacks;
    MaxOnSearchResult searchResultListener;

    public MaxPlaylistCreatorAdapter(Context context, ArrayList<MaxSongModel> songs, MaxMultiSelectCallbacks callbacks, MaxOnSearchResult searchResultListener) {
        this.context = context;
        this.songs = songs;
        this.callbacks = callbacks;
        this.searchResultListener = searchResultListener;
        songsCopy.addAll(songs);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.single_playlist_creator_item, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Captured by the click listener, which toggles the song at this index.
        final int pos = holder.getAdapterPosition();
        holder.song_title.setText(songs.get(pos).getTitle());
        holder.song_artist.setText(songs.get(pos).getArtist());
        // Redrawn from the model flag on each bind, so recycled rows show the right state.
        holder.selected.setImageResource(songs.get(pos).isSelected() ? R.drawable.ic_checked : R.drawable.checkbox_unselected);
        // Cleared on every bind so that a failed read falls back to album art instead of reusing
        // the previous row's picture.
        img = null;
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(songs.get(pos).getData());
                img = mediaMetadataRetriever.getEmbeddedPicture();
            } finally {
                mediaMetadataRetriever.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Prefer embedded artwork, otherwise fall back to album art
        if (img != null) {
            // Stops a pending Picasso load for this recycled view from replacing the embedded
            // bitmap.
            Picasso.with(context).cancelRequest(holder.song_image);
            holder.song_image.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
        } else {
            // The album id string is parsed and appended to the artwork base URI, so "7" becomes
            // sArtworkUri/7.
            Uri album_art_uri = ContentUris.withAppendedId(MaxUtil.sArtworkUri, Long.parseLong(songs.get(pos).getAlbumid()));
            Picasso.with(context).load(album_art_uri).placeholder(R.drawable.logo).error(R.drawable.logo).noFade().into(holder.song_image);
        }
        holder.parent.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                // The flag is flipped before the callback runs, so the callback sees the song's
                // new state.
                if (songs.get(pos).isSelected()) {
                    songs.get(pos).setSelected(false);
                    callbacks.removeFromSelect(songs.get(pos));
                    notifyItemChanged(pos);
                } else {
                    songs.get(pos).setSelected(true);
                    callbacks.addToSelect(songs.get(pos));
                    notifyItemChanged(pos);
                }
            }
        });
    }

    public void filter(String query) {
        ArrayList<MaxSongModel> filtered = new ArrayList<>();
        if (!TextUtils.isEmpty(query)) {
            searched = true;
            Log.e("copy", String.valueOf(songsCopy.size()));
            for (int i = 0; i < songsCopy.size(); i++) {
                // Matches titles case-insensitively. For example, query "love" keeps "Endless
                // LOVE".
                if (songsCopy.get(i).getTitle().toLowerCase().contains(query.toLowerCase()) || songsCopy.get(i).getTitle().toUpperCase().contains(query.toUpperCase())) {
                    filtered.add(songsCopy.get(i));
                }
            }
        } else {
            searched = false;
            filtered.addAll(songsCopy);
        }
        // The list is replaced before the result listener fires, so a listener reading the adapter
        // already sees the filtered songs.
        songs.clear();
        songs.addAll(filtered);
        if (filtered.isEmpty()) {
            searchResultListener.noResultFound();
        } else {
            searchResultListener.ResultFound();
        }
        notifyDataSetChanged();
        // Clearing the temporary list leaves songs untouched, because addAll copied its
        // references.
        filtered.clear();
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView song_title;
        TextView song_artist;
        ImageView more;
        ImageView selected;
        View parent;
        ImageView song_image;
        View options;

        public MyViewHolder(View itemView) {
            super(itemView);
            parent = itemView.findViewById(R.id.parent);
            song_title = itemView.findViewById(R.id.song_title);
            song_artist = itemView.findViewById(R.id.song_artist);
            more = itemView.findViewById(R.id.more);
            selected = itemView.findViewById(R.id.selected);
            song_image = itemView.findViewById(R.id.song_image);
            options = itemView.findViewById(R.id.options);

        }
    }
}
