/*
 * Binds playlists to rows that show the name, the song count and artwork. Row taps go to a click
 * listener, and the per-row menu routes edit, delete, rename and share to a playlist callback,
 * passing the position and the model. Artwork is chosen on each bind: first the picture embedded
 * in the playlist's path, read with MediaMetadataRetriever, then album art loaded by Picasso, then
 * the app logo. filter() rebuilds the shown list from the construction-time snapshot and tells the
 * search-result listener whether anything matched.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import comm.mxbst.vlmampeql.R;
import comm.mxbst.vlmampeql.interfaces.MaxOnSearchResult;
import comm.mxbst.vlmampeql.interfaces.MaxOnSinglePlaylistCallback;
import comm.mxbst.vlmampeql.interfaces.MaxOnSingleSongClicked;
import comm.mxbst.vlmampeql.model.MaxPlaylistModel;
import comm.mxbst.vlmampeql.utils.MaxDebouncedOnClickListener;
import comm.mxbst.vlmampeql.utils.MaxUtil;

import java.util.ArrayList;

/**
 * Shows playlists with a per-row menu. The playlists field is the caller's list and is rewritten
 * in place by filter(). The playlistsCopy field is the source that every filter is drawn from.
 */
public class MaxPlaylistAdapter extends RecyclerView.Adapter<MaxPlaylistAdapter.MyViewHolder> {

    ArrayList<MaxPlaylistModel> playlistsCopy = new ArrayList<>();
    /**
     * This is the caller's own list; filter() clears and refills it, so the owner sees the
     * filtered contents too.
     */
    ArrayList<MaxPlaylistModel> playlists;
    /**
     * Shared across binds and reset to null at the start of each one. Without the reset, a failed
     * read would fall through to the previous row's bytes instead of album art.
     */
    byte[] img;
    Context context;
    MaxOnSingleSongClicked listener;
    /**
     * May be null; the keyboard is only hidden when a view was supplied.
     */
    View editText;
    MaxOnSearchResult searchResultListener;

    MaxOnSinglePlaylistCallback singlePlaylistCallback;

    public MaxPlaylistAdapter(Context context, ArrayList<MaxPlaylistModel> playlists, View editText, MaxOnSingleSongClicked listener, MaxOnSearchResult searchResultListener, MaxOnSinglePlaylistCallback singlePlaylistCallback) {
        this.context = context;
        this.playlists = playlists;
        this.listener = listener;
        this.editText = editText;
        this.searchResultListener = searchResultListener;
        this.singlePlaylistCallback = singlePlaylistCallback;
        // This snapshot is taken only once. Playlists added to the list after construction are absent
        // from playlistsCopy, so the next filter() drops them.
        playlistsCopy.addAll(playlists);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.single_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Captured by both listeners below, which use this index whenever they fire.
        final int pos = holder.getAdapterPosition();
        holder.song_title.setText(playlists.get(pos).getName());
        // A playlist with 3 songs shows "3 Song(s)".
        holder.song_artist.setText(playlists.get(pos).getNo_of_songs() + " Song(s)");
        holder.more.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                PopupMenu popupMenu = new PopupMenu(context, v);
                MenuInflater menuInflater = popupMenu.getMenuInflater();
                // Every branch returns false, including for item IDs outside the four handled
                // here.
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.edit:
                                // Each case passes the captured position and the model stored at
                                // that index when the item is picked.
                                singlePlaylistCallback.OnEditPressed(pos, playlists.get(pos));
                                break;
                            case R.id.delete:
                                singlePlaylistCallback.OnDeletePressed(pos, playlists.get(pos));
                                break;
                            case R.id.rename:
                                singlePlaylistCallback.OnRenamePressed(pos, playlists.get(pos));
                                break;
                            case R.id.share:
                                singlePlaylistCallback.OnSharePressed(pos, playlists.get(pos));
                                break;
                        }
                        return false;
                    }
                });
                menuInflater.inflate(R.menu.playlist_menu, popupMenu.getMenu());
                popupMenu.show();
            }
        });
        img = null;
        try {
            // The retriever is released in finally even if setDataSource throws. Any exception is
            // printed and leaves img null, so the fallbacks below take over.
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(playlists.get(pos).getPath());
                img = mediaMetadataRetriever.getEmbeddedPicture();
            } finally {
                mediaMetadataRetriever.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Prefer embedded artwork, then album art, then the app logo
        if (img != null) {
            // Cancels any Picasso load still pending for this recycled view, so it cannot later
            // overwrite the embedded bitmap set next.
            Picasso.with(context).cancelRequest(holder.song_image);
            holder.song_image.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
        } else {
            if (playlists.get(pos).getAlbumId() != null) {
                // The album id is stored as a string and parsed to a long, then appended to the
                // artwork base URI: id "42" becomes sArtworkUri/42. The logo shows while loading
                // and on error.
                Uri album_art_uri = ContentUris.withAppendedId(MaxUtil.sArtworkUri, Long.parseLong(playlists.get(pos).getAlbumId()));
                Picasso.with(context).load(album_art_uri).placeholder(R.drawable.logo).error(R.drawable.logo).noFade().into(holder.song_image);
            } else {
                // Loading the logo through Picasso, rather than setting it directly, replaces any
                // request still pending for this view.
                Picasso.with(context).load(R.drawable.logo).noFade().into(holder.song_image);
            }
        }
        holder.parent.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                // Hides the search keyboard before handing off, when a search field was given.
                if (editText != null)
                    MaxUtil.hideKeyboardFrom(context, editText);
                listener.onPlaylistClicked(playlists.get(pos));
            }
        });
    }

    /**
     * Rebuilds the shown list from playlistsCopy by case-insensitive name containment, then
     * notifies the search listener and redraws.
     */
    public void filter(String query) {
        ArrayList<MaxPlaylistModel> filtered = new ArrayList<>();
        // TextUtils.isEmpty is true for both null and "", and either one restores every playlist
        // from the snapshot.
        if (!TextUtils.isEmpty(query)) {
            Log.e("copy", String.valueOf(playlistsCopy.size()));
            for (int i = 0; i < playlistsCopy.size(); i++) {
                // Compares lower-cased and upper-cased forms. For example, query "rock" matches
                // "Classic ROCK" because "classic rock" contains "rock".
                if (playlistsCopy.get(i).getName().toLowerCase().contains(query.toLowerCase()) || playlistsCopy.get(i).getName().toUpperCase().contains(query.toUpperCase())) {
                    filtered.add(playlistsCopy.get(i));
                }
            }
        } else {
            filtered.addAll(playlistsCopy);
        }
        // The result callback fires before playlists is replaced, so a listener that reads the
        // adapter still sees the previous contents.
        if (filtered.isEmpty()) {
            searchResultListener.noResultFound();
        } else {
            searchResultListener.ResultFound();
        }
        playlists.clear();
        playlists.addAll(filtered);
        // The whole list content may have changed, so every row is rebound.
        notifyDataSetChanged();
        // The playlists field already holds its own references, so clearing the temporary list
        // does not empty it.
        filtered.clear();
    }

    @Override
    public int getItemCount() {
        return playlists.size();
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
            // The holder's song_title and song_artist fields hold the playlist title and
            // song-count views.
            song_title = itemView.findViewById(R.id.playlist_title);
            song_artist = itemView.findViewById(R.id.playlist_number);
            more = itemView.findViewById(R.id.more);
            selected = itemView.findViewById(R.id.selected);
            song_image = itemView.findViewById(R.id.song_image);
            options = itemView.findViewById(R.id.options);
        }
    }
}
