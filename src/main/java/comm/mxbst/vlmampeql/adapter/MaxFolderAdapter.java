/*
 * Lists music folders by name, path and song count and lets the user search them by name. The
 * constructor copies the caller's list into folderCopy. filter rebuilds the caller's list from
 * that copy, tells searchResultListener whether anything matched, and redraws. Rows reuse the
 * single song layout, which the view holder changes once per row: square corners, a padded folder
 * icon, the song count shown and the more button hidden. Taps hide the keyboard for editText when
 * it is set, then go to listener.onFolderClicked.
 */
package comm.mxbst.vlmampeql.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import io.github.florent37.shapeofview.shapes.RoundRectView;

import comm.mxbst.vlmampeql.R;
import comm.mxbst.vlmampeql.interfaces.MaxOnSearchResult;
import comm.mxbst.vlmampeql.interfaces.MaxOnSingleSongClicked;
import comm.mxbst.vlmampeql.model.MaxFolderModel;
import comm.mxbst.vlmampeql.utils.MaxDebouncedOnClickListener;
import comm.mxbst.vlmampeql.utils.MaxUtil;

import java.util.ArrayList;

public class MaxFolderAdapter extends RecyclerView.Adapter<MaxFolderAdapter.MyViewHolder> {
    Context context;
    /**
     * The caller's list: rows are read from it and filter replaces its contents in place.
     */
    ArrayList<MaxFolderModel> folders;
    /**
     * Snapshot from construction that every filter starts from; later additions to folders are not
     * searched.
     */
    ArrayList<MaxFolderModel> folderCopy = new ArrayList<>();
    MaxOnSingleSongClicked listener;
    MaxOnSearchResult searchResultListener;
    /**
     * View passed to MaxUtil.hideKeyboardFrom on a tap; null skips that step, and setView can
     * replace it.
     */
    View editText;
    byte[] img;

    public MaxFolderAdapter(Context context, ArrayList<MaxFolderModel> folders, View editText, MaxOnSingleSongClicked listener, MaxOnSearchResult searchResultListener) {
        this.context = context;
        this.folders = folders;
        this.editText = editText;
        this.listener = listener;
        this.searchResultListener = searchResultListener;
        folderCopy.addAll(folders);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Uses the song row layout; the view holder adapts it for folders.
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.single_song_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        final int pos = holder.getAdapterPosition();
        holder.song_title.setText(folders.get(pos).getFolderName());
        // e.g. a folder with 8 songs shows " (Songs: 8)" next to its name.
        holder.tracks_size.setText(" (Songs: " + folders.get(pos).getNumberOfSongs() + ")");
        // The artist line of the reused layout shows the folder path instead.
        holder.song_artist.setText(folders.get(pos).getFolderPath());

        holder.parent.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View view) {
                if (editText != null)
                    MaxUtil.hideKeyboardFrom(context, editText);
                // Sends the folder at the position captured during binding.
                listener.onFolderClicked(folders.get(pos));
            }
        });
        // Every row shows the same bundled folder icon, loaded through Glide.
        Glide.with(context)
                .load(R.drawable.ic_folder)
                .into(holder.song_image);
    }

    public void filter(String query) {
        ArrayList<MaxFolderModel> filtered = new ArrayList<>();
        // Unlike the album and artist adapters, no searched flag is kept; null or "" restores the
        // full snapshot.
        if (!TextUtils.isEmpty(query)) {
            Log.e("copy", String.valueOf(folderCopy.size()));
            for (int i = 0; i < folderCopy.size(); i++) {
                // A name matches when it contains the query in either letter case, e.g. "DOWN"
                // matches "Downloads".
                if (folderCopy.get(i).getFolderName().toLowerCase().contains(query.toLowerCase()) ||
                        folderCopy.get(i).getFolderName().toUpperCase().contains(query.toUpperCase())) {
                    filtered.add(folderCopy.get(i));
                }
            }
        } else {
            filtered.addAll(folderCopy);
        }
        // The result is reported before folders is rewritten.
        if (filtered.isEmpty()) {
            searchResultListener.noResultFound();
        } else searchResultListener.ResultFound();
        // Cleared and refilled in place so the caller's reference keeps showing the current
        // result.
        folders.clear();
        folders.addAll(filtered);
        notifyDataSetChanged();
        filtered.clear();
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        View parent;
        TextView song_title, song_artist, tracks_size;
        ImageView song_image, more, selected;
        RoundRectView roundRectView;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            parent = itemView.findViewById(R.id.parent);
            song_title = itemView.findViewById(R.id.song_title);
            song_artist = itemView.findViewById(R.id.song_artist);
            tracks_size = itemView.findViewById(R.id.tracks_size);
            more = itemView.findViewById(R.id.more);
            selected = itemView.findViewById(R.id.selected);
            song_image = itemView.findViewById(R.id.song_image);
            roundRectView = itemView.findViewById(R.id.rnd_rect);

            // Done once per view holder instead of in every bind, since these settings are the
            // same for all folder rows.
            more.setVisibility(View.GONE);
            tracks_size.setVisibility(View.VISIBLE);

            // Zero radii give the image square corners.
            roundRectView.setBottomLeftRadius(0);
            roundRectView.setBottomRightRadius(0);
            roundRectView.setTopLeftRadius(0);
            roundRectView.setTopRightRadius(0);

            // setPadding takes pixels, so the icon's inset depends on screen density.
            song_image.setPadding(20, 20, 20, 20);

        }
    }

    /**
     * Replaces the keyboard target used by later taps.
     */
    public void setView(View view) {
        this.editText = view;
    }
}
