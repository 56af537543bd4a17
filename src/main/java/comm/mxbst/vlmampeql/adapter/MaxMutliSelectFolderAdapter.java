/*
 * Shows folders as checkable rows, reusing the song-item layout. Each row shows the folder name,
 * its path and its song count, with a checkbox icon drawn from the model's selected flag. Tapping
 * a row flips that flag, passes the folder path to the multi-select callback and redraws the row.
 * Selection state lives in the caller's model objects, so the adapter and whoever owns the list
 * share it.
 */
package comm.mxbst.vlmampeql.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import io.github.florent37.shapeofview.shapes.RoundRectView;

import comm.mxbst.vlmampeql.R;
import comm.mxbst.vlmampeql.interfaces.MaxFolderMultiSelectCallback;
import comm.mxbst.vlmampeql.model.MaxFolderModel;
import comm.mxbst.vlmampeql.utils.MaxDebouncedOnClickListener;

import java.util.ArrayList;

public class MaxMutliSelectFolderAdapter extends RecyclerView.Adapter<MaxMutliSelectFolderAdapter.MyViewHolder> {
    /**
     * Kept by reference, not copied, so flags set here are visible to the list's owner, and
     * getItemCount follows its current size.
     */
    ArrayList<MaxFolderModel> folderModels;
    Context context;
    MaxFolderMultiSelectCallback callbacks;

    public MaxMutliSelectFolderAdapter(Context context, ArrayList<MaxFolderModel> models, MaxFolderMultiSelectCallback callbacks) {
        this.context = context;
        this.folderModels = models;
        this.callbacks = callbacks;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.single_song_item, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Read once per bind and captured by the click listener below, which acts on this index
        // when the row is tapped.
        final int pos = holder.getAdapterPosition();
        holder.song_title.setText(folderModels.get(pos).getFolderName());
        // For a folder with 12 songs this shows " (Tracks: 12)".
        holder.tracks_size.setText(" (Tracks: " + folderModels.get(pos).getNumberOfSongs() + ")");
        holder.song_artist.setText(folderModels.get(pos).getFolderPath());
        // Drawn from the model flag on every bind, so a recycled row shows the state of its new
        // folder rather than the old one.
        holder.selected.setImageResource(folderModels.get(pos).isSelected() ? R.drawable.ic_checked : R.drawable.checkbox_unselected);
        holder.parent.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                // Toggle selection and report the folder path to the callback
                if (folderModels.get(pos).isSelected()) {
                    // The callback runs before the flag flips, so anything it reads from the model
                    // still shows the folder as selected.
                    callbacks.removeFromSelect(folderModels.get(pos).getFolderPath());
                    folderModels.get(pos).setSelected(false);
                } else {
                    callbacks.addToSelect(folderModels.get(pos).getFolderPath());
                    folderModels.get(pos).setSelected(true);
                }
                // Rebinding this row redraws the checkbox from the updated flag.
                notifyItemChanged(pos);
            }
        });
        // Every row gets the same folder drawable; no per-folder artwork is loaded.
        Glide.with(context).load(R.drawable.ic_folder).into(holder.song_image);
    }

    @Override
    public int getItemCount() {
        return folderModels.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView song_title;
        TextView song_artist;
        TextView tracks_size;
        ImageView more;
        ImageView selected;
        View parent;
        View options;
        ImageView song_image;
        RoundRectView roundRectView;

        public MyViewHolder(View itemView) {
            super(itemView);
            parent = itemView.findViewById(R.id.parent);
            options = itemView.findViewById(R.id.options);
            song_title = itemView.findViewById(R.id.song_title);
            song_artist = itemView.findViewById(R.id.song_artist);
            tracks_size = itemView.findViewById(R.id.tracks_size);
            more = itemView.findViewById(R.id.more);
            selected = itemView.findViewById(R.id.selected);
            song_image = itemView.findViewById(R.id.song_image);
            roundRectView = itemView.findViewById(R.id.rnd_rect);
            // The song layout is adapted for folders: the more button is hidden, and the track
            // count and options views are shown.
            more.setVisibility(View.GONE);
            tracks_size.setVisibility(View.VISIBLE);
            options.setVisibility(View.VISIBLE);
            // Zero radius on all four corners makes the image frame rectangular.
            roundRectView.setBottomLeftRadius(0);
            roundRectView.setBottomRightRadius(0);
            roundRectView.setTopLeftRadius(0);
            roundRectView.setTopRightRadius(0);
            // setPadding takes pixels, so the folder icon is inset by 20 px on each side.
            song_image.setPadding(20, 20, 20, 20);
        }
    }
}
