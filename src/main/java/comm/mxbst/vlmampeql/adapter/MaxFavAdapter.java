/*
 * Lists favourite songs with title, artist, a selection mark and artwork. A tap on a row goes to
 * callbacks.OnSingleSongClicked. A tap on the more icon asks favCallbacks to remove the song,
 * passing its position. The adapter never changes songs itself, so the caller must update the list
 * and notify the adapter after a removal. Artwork is read from the file's embedded picture, or
 * else loaded from the album artwork URI.
 */
package comm.mxbst.vlmampeql.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import comm.mxbst.vlmampeql.R;
import comm.mxbst.vlmampeql.interfaces.MaxFavCallbacks;
import comm.mxbst.vlmampeql.interfaces.MaxOnSingleSongClicked;
import comm.mxbst.vlmampeql.model.MaxSongModel;
import comm.mxbst.vlmampeql.utils.MaxDebouncedOnClickListener;
import comm.mxbst.vlmampeql.utils.MaxUtil;

import java.util.ArrayList;

public class MaxFavAdapter extends RecyclerView.Adapter<MaxFavAdapter.MyViewHolder> {
    private ArrayList<MaxSongModel> songs;
    private Context context;
    /**
     * Holds only the embedded picture of the row being bound, and is reset on each bind.
     */
    byte[] img;
    private MaxOnSingleSongClicked callbacks;
    /**
     * Receives removal requests; the adapter leaves the actual removal to it.
     */
    MaxFavCallbacks favCallbacks;

    public MaxFavAdapter(Context context, ArrayList<MaxSongModel> songs, MaxOnSingleSongClicked callbacks, MaxFavCallbacks favCallbacks) {
        this.context = context;
        this.songs = songs;
        this.callbacks = callbacks;
        this.favCallbacks = favCallbacks;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.single_fav_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        final int pos = holder.getAdapterPosition();
        holder.song_title.setText(songs.get(pos).getTitle());
        holder.song_artist.setText(songs.get(pos).getArtist());
        // The mark reflects isSelected on the model at bind time; nothing here toggles it.
        holder.selected.setImageResource(songs.get(pos).isSelected() ? R.drawable.ic_checked : R.drawable.checkbox_unselected);

        // Reset so that a song without a picture does not show the previous row's bytes.
        img = null;
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                // A missing or unreadable file throws, is caught and printed, and leaves img null.
                mmr.setDataSource(songs.get(pos).getData());
                img = mmr.getEmbeddedPicture();
            } finally {
                // The retriever is released even when setDataSource throws.
                mmr.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (img != null) {
            // Stops any earlier Picasso load into this recycled view before showing the embedded
            // bitmap.
            Picasso.with(context).cancelRequest(holder.song_image);
            holder.song_image.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
        } else {
            // The album id must be numeric for parseLong; the logo shows while loading and on
            // error.
            Uri uri = ContentUris.withAppendedId(
                    MaxUtil.sArtworkUri, Long.parseLong(songs.get(pos).getAlbumid()));
            Picasso.with(context)
                    .load(uri)
                    .placeholder(R.drawable.logo)
                    .error(R.drawable.logo)
                    .noFade()
                    .into(holder.song_image);
        }
        holder.parent.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View view) {
                // Sends the song at the position captured during this bind.
                callbacks.OnSingleSongClicked(songs.get(pos));
            }
        });

        holder.more.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View view) {
                // Passes both the song and its position so the callback can remove it and update
                // the row.
                favCallbacks.onFavRemove(songs.get(pos), pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        View parent;
        View options;
        TextView song_title, song_artist;
        ImageView song_image, more, selected;

        public MyViewHolder(@NonNull View itemView) {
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
