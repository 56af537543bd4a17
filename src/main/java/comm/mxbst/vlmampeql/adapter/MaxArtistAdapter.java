/*
 * Binds artist rows showing the name, the album and song counts and album artwork, and hands taps
 * to listener.onArtistClicked after hiding the keyboard for editText, if set. filter matches names
 * in either letter case against the snapshot, reports whether anything matched, then refills
 * artists and redraws all rows. setView replaces the keyboard target.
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
import comm.mxbst.vlmampeql.model.MaxArtistModel;
import comm.mxbst.vlmampeql.utils.MaxDebouncedOnClickListener;
import comm.mxbst.vlmampeql.utils.MaxUtil;

import java.util.ArrayList;

/**
 * Lists artists and filters them by name. artists is the caller's list and is rewritten in
 * place by filter. artistCopy keeps the full set that every search starts from.
 */
public class MaxArtistAdapter extends RecyclerView.Adapter<MaxArtistAdapter.MyViewHolder> {

    Context context;
    ArrayList<MaxArtistModel> artists;
    ArrayList<MaxArtistModel> artistCopy = new ArrayList<>();
    /**
     * View passed to MaxUtil.hideKeyboardFrom on a tap; null skips hiding the keyboard.
     */
    View editText;
    MaxOnSingleSongClicked listener;
    MaxOnSearchResult searchResultListener;
    /**
     * True after a filter with a non-empty query, false after an empty or null one.
     */
    public boolean searched;

    public MaxArtistAdapter(Context context, ArrayList<MaxArtistModel> artists, View editText, MaxOnSingleSongClicked listener, MaxOnSearchResult searchResultListener) {
        this.context = context;
        this.artists = artists;
        this.editText = editText;
        this.listener = listener;
        this.searchResultListener = searchResultListener;
        // Copies the references once, so filter never sees artists added to the caller's list
        // later.
        artistCopy.addAll(artists);
    }

    @NonNull
    @Override
    public MaxArtistAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MaxArtistAdapter.MyViewHolder(LayoutInflater.from(context).inflate(R.layout.single_artist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MaxArtistAdapter.MyViewHolder holder, int position) {
        final int pos = holder.getAdapterPosition();
        holder.artist_name.setText(artists.get(pos).getArtistName());

        // The format string's first value is the album count and its second is the song count, in
        // that order.
        holder.artist_detail.setText(String.format(context.getString(R.string.arist_placeholder), artists.get(pos).getAlbumNumber(), artists.get(pos).getNumber()));
        // getAlbum_id must hold a decimal number, or parseLong throws; the logo stays when no
        // artwork loads.
        Uri uri = ContentUris.withAppendedId(
                MaxUtil.sArtworkUri, Long.parseLong(artists.get(pos).getAlbum_id()));
        Picasso.with(context)
                .load(uri)
                .placeholder(R.drawable.logo)
                .error(R.drawable.logo)
                .noFade()
                .into(holder.imageView);

        holder.parent.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View view) {
                if (editText != null)
                    MaxUtil.hideKeyboardFrom(context, editText);
                // Uses the position captured when the row was bound.
                listener.onArtistClicked(artists.get(pos));
            }
        });
    }

    public void filter(String query) {
        ArrayList<MaxArtistModel> filtered = new ArrayList<>();
        // Null and "" both take the else branch and bring back every artist.
        if (!TextUtils.isEmpty(query)) {
            searched = true;
            Log.e("copy", String.valueOf(artistCopy.size()));
            for (int i = 0; i < artistCopy.size(); i++) {
                // Matching works case-insensitively, e.g. "BEA" matches "Beach House" because both
                // lowercase to contain "bea".
                if (artistCopy.get(i).getArtistName().toLowerCase().contains(query.toLowerCase()) ||
                        artistCopy.get(i).getArtistName().toUpperCase().contains(query.toUpperCase())) {
                    filtered.add(artistCopy.get(i));
                }
            }
        } else {
            searched = false;
            filtered.addAll(artistCopy);
        }
        // The listener hears the outcome before artists changes.
        if (filtered.isEmpty()) {
            searchResultListener.noResultFound();
        } else searchResultListener.ResultFound();
        // artists is the list getItemCount and binding read, so it is refilled in place before the
        // redraw.
        artists.clear();
        artists.addAll(filtered);
        notifyDataSetChanged();
        // filtered is only a scratch list; artists already holds its own copies of the references.
        filtered.clear();
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    /**
     * Holds the row views looked up once, so binding does not call findViewById again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        View parent;
        ImageView imageView;
        TextView artist_name, artist_detail;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            parent = itemView.findViewById(R.id.parent);
            artist_name = itemView.findViewById(R.id.artist_name);
            artist_detail = itemView.findViewById(R.id.artist_detail);
            imageView = itemView.findViewById(R.id.imageView);
        }
    }

    /**
     * Changes the view used to hide the keyboard on later taps.
     */
    public void setView(View view) {
        this.editText = view;
    }
}
