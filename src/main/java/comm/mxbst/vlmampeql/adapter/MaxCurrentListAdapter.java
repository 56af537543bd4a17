/*
 * Shows the play queue as a list that can be dragged and swiped, built on the DragDropSwipeAdapter
 * library, which holds dataSet. currentIndex marks the row now playing. That row shows an
 * animation in place of the drag handle, cannot be swiped away and ignores taps. isPlaying decides
 * whether the animation runs or pauses. setCurrentIndex and setPlayPause each store the new state
 * and rebind every row. Artwork comes from the song file's embedded picture if it has one, or else
 * from the album artwork URI through Picasso.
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

import com.airbnb.lottie.LottieAnimationView;
import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeAdapter;
import com.squareup.picasso.Picasso;

import comm.mxbst.vlmampeql.R;
import comm.mxbst.vlmampeql.interfaces.MaxQueueItemClickListener;
import comm.mxbst.vlmampeql.model.MaxSongModel;
import comm.mxbst.vlmampeql.utils.MaxDebouncedOnClickListener;
import comm.mxbst.vlmampeql.utils.MaxUtil;

import java.util.ArrayList;

public class MaxCurrentListAdapter extends DragDropSwipeAdapter<MaxSongModel, MaxCurrentListAdapter.MyViewHolder> {
    Context context;
    ArrayList<MaxSongModel> dataSet;
    /**
     * Position of the playing song; binding, canBeSwiped and the click handler all compare against
     * it.
     */
    int currentIndex;
    MaxQueueItemClickListener listener;
    /**
     * Scratch buffer for one row's embedded picture, reset at the start of each bind.
     */
    byte[] img;
    /**
     * Drives the animation on the current row; it starts false until setPlayPause is called.
     */
    boolean isPlaying;

    public MaxCurrentListAdapter(Context context, int curIndex, ArrayList<MaxSongModel> dataSet, MaxQueueItemClickListener listener) {
        // The library keeps the list given here as its data set; dataSet points to the same list.
        super(dataSet);
        this.context = context;
        this.dataSet = dataSet;
        this.currentIndex = curIndex;
        this.listener = listener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.single_song_current_list, parent, false));
    }

    @Override
    protected MyViewHolder getViewHolder(@NonNull View itemView) {
        return new MyViewHolder(itemView);
    }

    @Override
    protected View getViewToTouchToStartDraggingItem(MaxSongModel item, MyViewHolder viewHolder, int position) {
        // Dragging starts only from the handle, which binding hides on the current row, so that
        // row cannot be dragged.
        return viewHolder.move;
    }

    @Override
    protected boolean canBeSwiped(MaxSongModel item, MyViewHolder viewHolder, int position) {
        // Every row except the playing one can be swiped away.
        return position != currentIndex;
    }

    @Override
    protected void onBindViewHolder(MaxSongModel item, final MyViewHolder viewHolder, int position) {
        final int pos = viewHolder.getAdapterPosition();
        viewHolder.title.setText(item.getTitle());
        viewHolder.artist.setText(item.getArtist());

        // e.g. with currentIndex 2, row 2 shows the animation with no handle, and rows 0, 1 and 3
        // show the handle with no animation.
        if (pos == currentIndex) {
            viewHolder.lottieAnimationView.setVisibility(View.VISIBLE);
            if (isPlaying)
                viewHolder.lottieAnimationView.playAnimation();
            else viewHolder.lottieAnimationView.pauseAnimation();
            viewHolder.move.setVisibility(View.GONE);
        } else {
            viewHolder.lottieAnimationView.setVisibility(View.GONE);
            viewHolder.move.setVisibility(View.VISIBLE);
        }


        // Cleared first so that a file without a picture does not reuse the previous row's image.
        img = null;
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                // Any failure here, such as an unreadable path, is caught below and leaves img
                // null, so the album artwork path is used.
                mmr.setDataSource(item.getData());
                img = mmr.getEmbeddedPicture();
            } finally {
                // release runs whether or not reading succeeded, freeing the retriever each time.
                mmr.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (img != null) {
            // Cancels any Picasso load still pending for this recycled view, so it cannot
            // overwrite the decoded bitmap.
            Picasso.with(context).cancelRequest(viewHolder.imageView);
            viewHolder.imageView.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
        } else {
            // Album id must parse as a long; the logo covers both loading and failure.
            Uri uri = ContentUris.withAppendedId(
                    MaxUtil.sArtworkUri, Long.parseLong(item.getAlbumid()));
            Picasso.with(context)
                    .load(uri)
                    .placeholder(R.drawable.logo)
                    .error(R.drawable.logo)
                    .noFade()
                    .into(viewHolder.imageView);
        }

        viewHolder.parent.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View view) {
                // A tap on the playing row does nothing; any other row reports its bound position.
                if (pos != currentIndex)
                    listener.onItemClick(view, pos);
            }
        });
    }

    public class MyViewHolder extends DragDropSwipeAdapter.ViewHolder {
        ImageView imageView, move;
        View parent;
        TextView title, artist;
        LottieAnimationView lottieAnimationView;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.song_image);
            title = itemView.findViewById(R.id.song_title);
            artist = itemView.findViewById(R.id.song_artist);
            move = itemView.findViewById(R.id.move);
            parent = itemView.findViewById(R.id.parent);
            lottieAnimationView = itemView.findViewById(R.id.lottieAnimationView);

        }
    }

    /**
     * Rebinds all rows, because both the old and the new current row change how they look.
     */
    public void setCurrentIndex(int index) {
        this.currentIndex = index;
        notifyDataSetChanged();
    }

    /**
     * Rebinds all rows so the current row's animation plays or pauses to match.
     */
    public void setPlayPause(boolean isPlaying) {
        this.isPlaying = isPlaying;
        notifyDataSetChanged();
    }
}
