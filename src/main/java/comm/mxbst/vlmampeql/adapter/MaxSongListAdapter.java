/*
 * Backs a RecyclerView of songs in which every row is shown either as a list row or as a grid
 * cell, chosen by one style value. Each row fills its text and artwork from the song. Taps and
 * popup-menu choices go to the single-song listener. A long press switches the whole list into a
 * multi-select mode, and each selection change is reported through the multi-select callbacks. The
 * filter and sort methods rewrite the shown list in place: filter rebuilds it from the snapshot
 * taken at construction, sort reorders what is currently shown, and both then redraw every row.
 */
package comm.mxbst.vlmampeql.adapter;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import comm.mxbst.vlmampeql.R;
import comm.mxbst.vlmampeql.interfaces.MaxMultiSelectCallbacks;
import comm.mxbst.vlmampeql.interfaces.MaxOnSearchResult;
import comm.mxbst.vlmampeql.interfaces.MaxOnSingleSongClicked;
import comm.mxbst.vlmampeql.model.MaxSongModel;
import comm.mxbst.vlmampeql.utils.MaxDebouncedOnClickListener;
import comm.mxbst.vlmampeql.utils.MaxStorageUtil;
import comm.mxbst.vlmampeql.utils.MaxUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MaxSongListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    MaxOnSingleSongClicked listener;
    MaxOnSearchResult searchResultListener;
    ArrayList<MaxSongModel> songs;
    /**
     * Holds the embedded artwork bytes of the row being bound. It is shared across binds and reset
     * to null before each extraction, so a previous row's picture is never reused.
     */
    byte[] img;
    /**
     * True while a non-empty filter query is applied and false after an empty or null query; only
     * filter sets it, and it is public so it can be read from outside the adapter.
     */
    public boolean searched;
    /**
     * Snapshot of the songs given to the constructor. Filter always searches this copy rather than
     * the shown list, so clearing a query restores every song even though songs itself has been
     * cleared and refilled.
     */
    ArrayList<MaxSongModel> songsCopy = new ArrayList<>();
    View editText;
    MaxMultiSelectCallbacks multiSelectCallbacks;
    /**
     * Multi-select mode flag. A long press on any row turns it on; it turns off when the selected
     * count falls back to zero or when cancelMultiSelect runs.
     */
    boolean isMultiSelect = false;
    /**
     * Count of songs marked selected in multi-select mode. The click handlers adjust it one step
     * at a time instead of recounting, so it has to stay in step with the selected flags on the
     * models.
     */
    int selectedSize = 0;
    /**
     * Id of the playlist being shown, or -1 when the list is not a playlist. In list rows it
     * decides whether the add_to_playlist action adds the song or removes it from this playlist.
     */
    int playlistId;
    /**
     * Layout style used by every row: 0 selects the list layout and any other value selects the
     * grid layout.
     */
    private int currentStyle = 0;

    /**
     * Builds an adapter for a list that is not a playlist, so playlistId is -1. The given list is
     * the one shown and later mutated by filter and sort, while its contents are copied into
     * songsCopy here.
     */
    public MaxSongListAdapter(Context context, ArrayList<MaxSongModel> songs, View editText, MaxOnSingleSongClicked listener,
                              MaxOnSearchResult searchResultListener, MaxMultiSelectCallbacks multiSelectCallbacks) {
        this.context = context;
        this.songs = songs;
        this.listener = listener;
        this.editText = editText;
        this.searchResultListener = searchResultListener;
        this.multiSelectCallbacks = multiSelectCallbacks;
        songsCopy.addAll(songs);
        this.playlistId = -1;
    }

    /**
     * Same as the other constructor, but bound to a playlist id, so list rows offer removal from
     * that playlist.
     */
    public MaxSongListAdapter(Context context, ArrayList<MaxSongModel> songs, View editText, MaxOnSingleSongClicked listener,
                              MaxOnSearchResult searchResultListener, MaxMultiSelectCallbacks multiSelectCallbacks,
                              int playlistId) {
        this.context = context;
        this.songs = songs;
        this.listener = listener;
        this.editText = editText;
        this.searchResultListener = searchResultListener;
        this.multiSelectCallbacks = multiSelectCallbacks;
        this.playlistId = playlistId;
        songsCopy.addAll(songs);
    }

    /**
     * Every position returns the same type, so changing the style through setCurrentStyle switches
     * all rows together.
     */
    @Override
    public int getItemViewType(int position) {
        return currentStyle;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return viewType == 0 ?
                new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.single_song_item, parent, false)) :
                new MyViewHolderGrid(LayoutInflater.from(context).inflate(R.layout.single_song_item_grid, parent, false));
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The handlers set up below close over this index rather than over a song object, so they
        // read songs.get(pos) at the moment of the click.
        int pos = holder.getAdapterPosition();

        if (holder instanceof MyViewHolder) {
            MyViewHolder myViewHolder = ((MyViewHolder) holder);
            myViewHolder.song_title.setText(songs.get(pos).getTitle());
            myViewHolder.song_artist.setText(songs.get(pos).getArtist());
            // In multi-select mode the overflow button is hidden and the checkbox area is shown;
            // the checkbox image follows the model's selected flag.
            myViewHolder.more.setVisibility(isMultiSelect ? View.GONE : View.VISIBLE);
            myViewHolder.options.setVisibility(isMultiSelect ? View.VISIBLE : View.GONE);
            myViewHolder.selected.setImageResource(songs.get(pos).isSelected() ? R.drawable.ic_checked : R.drawable.checkbox_unselected);
            myViewHolder.more.setOnClickListener(new MaxDebouncedOnClickListener() {
                @Override
                public void onClicked(View v) {
                    // The popup is built on a wrapper context so that the menu takes the
                    // DarkPopup1 style.
                    Context wrapper = new ContextThemeWrapper(context, R.style.DarkPopup1);
                    PopupMenu popupMenu = new PopupMenu(wrapper, v);
                    MenuInflater inflater = popupMenu.getMenuInflater();

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Each action passes the song to the listener; returning false leaves
                            // the menu click unconsumed by this handler.
                            switch (menuItem.getItemId()) {
                                case R.id.add_to_playlist:
                                    // With -1 there is no playlist, so the song is offered for
                                    // adding; otherwise it is removed from the current playlist,
                                    // together with its position.
                                    if (playlistId == -1)
                                        listener.onAddtoPlaylist(songs.get(pos));
                                    else
                                        listener.removeFromPlaylist(songs.get(pos), playlistId, pos);
                                    break;
                                case R.id.add_to_fav:
                                    listener.onFavouriteToggle(pos, songs.get(pos));
                                    break;
                                case R.id.add_to_Queue:
                                    listener.onAddtoQueue(songs.get(pos));
                                    break;
                                case R.id.play_next:
                                    listener.onPlayNextClicked(songs.get(pos));
                                    break;
                                case R.id.share:
                                    listener.shareSingleSong(songs.get(pos));
                                    break;

                            }
                            return false;
                        }
                    });
                    // Titles are changed after inflation by item index, so single_song_options
                    // must keep the favourite entry at index 3 and the playlist entry at index 2.
                    inflater.inflate(R.menu.single_song_options, popupMenu.getMenu());
                    Menu menu = popupMenu.getMenu();
                    // The favourite label is looked up in storage each time the menu opens, so it
                    // reflects toggles made after the row was bound.
                    menu.getItem(3).setTitle(new MaxStorageUtil(context).isFav(songs.get(pos)) ?
                            "Remove from Favorite" : "Add to Favorite");
                    menu.getItem(2).setTitle(playlistId != -1 ? "Remove from Playlist" : "Add to Playlist");
                    popupMenu.show();
                }
            });

            // Embedded artwork is read synchronously from the song's file on every bind. Any
            // failure, such as an unreadable path, is logged and leaves img null, which selects
            // the album-art fallback. The retriever is released in finally even when extraction
            // throws.
            img = null;
            try {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(songs.get(pos).getData());
                    img = mmr.getEmbeddedPicture();
                } finally {
                    mmr.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (img != null) {
                // Any pending Picasso load for this recycled view is cancelled first; otherwise a
                // load started for an earlier bind could finish later and replace the embedded
                // picture.
                Picasso.with(context).cancelRequest(myViewHolder.song_image);
                myViewHolder.song_image.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
            } else {
                // The fallback URI is the shared artwork base with the album id appended; for
                // example, album id 42 gives the base URI followed by /42. The album id string
                // must parse as a long, or Long.parseLong throws here.
                Uri uri = ContentUris.withAppendedId(MaxUtil.sArtworkUri, Long.parseLong(songs.get(pos).getAlbumid()));

                // The logo is shown while the image loads and also when loading fails.
                Picasso.with(context).load(uri).placeholder(R.drawable.logo).error(R.drawable.logo).noFade().into(myViewHolder.song_image);
            }
            myViewHolder.parent.setOnClickListener(new MaxDebouncedOnClickListener() {
                @Override
                public void onClicked(View v) {
                    // If a search field was given, its soft keyboard is hidden before the tap is
                    // handled.
                    if (editText != null)
                        MaxUtil.hideKeyboardFrom(context, editText);
                    // In multi-select mode a tap toggles selection. Deselecting lowers the count;
                    // at zero it leaves the mode and redraws all rows so their overflow buttons
                    // return. Selecting raises the count and redraws only this row. Outside the
                    // mode, the song goes to OnSingleSongClicked.
                    if (isMultiSelect) {
                        if (songs.get(pos).isSelected()) {
                            songs.get(pos).setSelected(false);
                            multiSelectCallbacks.removeFromSelect(songs.get(pos));
                            notifyItemChanged(pos);
                            selectedSize--;
                            // For example, with one song selected, tapping it drops selectedSize
                            // from 1 to 0, which ends multi-select and calls showOptions.
                            if (selectedSize == 0) {
                                isMultiSelect = false;
                                notifyDataSetChanged();
                                multiSelectCallbacks.showOptions();
                            }
                        } else {
                            songs.get(pos).setSelected(true);
                            multiSelectCallbacks.addToSelect(songs.get(pos));
                            notifyItemChanged(pos);
                            selectedSize++;
                        }
                    } else {
                        listener.OnSingleSongClicked(songs.get(pos));
                    }
                }
            });
            myViewHolder.parent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press only starts multi-select. While the mode is already on, it
                    // returns false, leaving the event unconsumed and changing nothing. Starting
                    // the mode marks the pressed song as the first selection and redraws every row
                    // so checkboxes replace the overflow buttons.
                    if (!isMultiSelect) {
                        isMultiSelect = true;
                        multiSelectCallbacks.hideOptions();
                        songs.get(pos).setSelected(true);
                        multiSelectCallbacks.addToSelect(songs.get(pos));
                        selectedSize++;
                        notifyDataSetChanged();
                        return true;
                    }
                    return false;
                }
            });
        } else if (holder instanceof MyViewHolderGrid) {
            MyViewHolderGrid myViewHolder = ((MyViewHolderGrid) holder);
            myViewHolder.song_title.setText(songs.get(pos).getTitle());
            myViewHolder.song_artist.setText(songs.get(pos).getArtist());
            myViewHolder.more.setVisibility(isMultiSelect ? View.GONE : View.VISIBLE);
            // Grid cells have no checkbox area; the selected marker is visible only for selected
            // songs, and only while in multi-select mode.
            myViewHolder.selected.setVisibility(isMultiSelect ? (songs.get(pos).isSelected() ? View.VISIBLE : View.GONE) : View.GONE);
            myViewHolder.more.setOnClickListener(new MaxDebouncedOnClickListener() {
                @Override
                public void onClicked(View v) {
                    Context wrapper = new ContextThemeWrapper(context, R.style.DarkPopup1);
                    PopupMenu popupMenu = new PopupMenu(wrapper, v);
                    MenuInflater inflater = popupMenu.getMenuInflater();

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case R.id.add_to_playlist:
                                    // The grid menu always passes the song to onAddtoPlaylist,
                                    // whatever playlistId holds.
                                    listener.onAddtoPlaylist(songs.get(pos));
                                    break;
                                case R.id.add_to_fav:
                                    listener.onFavouriteToggle(pos, songs.get(pos));
                                    break;
                                case R.id.add_to_Queue:
                                    listener.onAddtoQueue(songs.get(pos));
                                    break;
                                case R.id.play_next:
                                    listener.onPlayNextClicked(songs.get(pos));
                                    break;
                                case R.id.share:
                                    listener.shareSingleSong(songs.get(pos));
                                    break;

                            }
                            return false;
                        }
                    });
                    inflater.inflate(R.menu.single_song_options, popupMenu.getMenu());
                    Menu menu = popupMenu.getMenu();
                    // Only the favourite title is changed here; the playlist entry keeps the title
                    // it was inflated with.
                    menu.getItem(3).setTitle(new MaxStorageUtil(context).isFav(songs.get(pos)) ?
                            "Remove from Favorite" : "Add to Favorite");
                    popupMenu.show();
                }
            });

            // Artwork is extracted and falls back exactly as in list rows, reusing the shared img
            // field.
            img = null;
            try {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(songs.get(pos).getData());
                    img = mmr.getEmbeddedPicture();
                } finally {
                    mmr.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (img != null) {
                Picasso.with(context).cancelRequest(myViewHolder.song_image);
                myViewHolder.song_image.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
            } else {
                Uri uri = ContentUris.withAppendedId(MaxUtil.sArtworkUri, Long.parseLong(songs.get(pos).getAlbumid()));

                Picasso.with(context).load(uri).placeholder(R.drawable.logo).error(R.drawable.logo).noFade().into(myViewHolder.song_image);
            }
            // Tap and long-press handling matches list rows and shares the same mode flag and
            // selected count.
            myViewHolder.parent.setOnClickListener(new MaxDebouncedOnClickListener() {
                @Override
                public void onClicked(View v) {
                    if (editText != null)
                        MaxUtil.hideKeyboardFrom(context, editText);
                    if (isMultiSelect) {
                        if (songs.get(pos).isSelected()) {
                            songs.get(pos).setSelected(false);
                            multiSelectCallbacks.removeFromSelect(songs.get(pos));
                            notifyItemChanged(pos);
                            selectedSize--;
                            if (selectedSize == 0) {
                                isMultiSelect = false;
                                notifyDataSetChanged();
                                multiSelectCallbacks.showOptions();
                            }
                        } else {
                            songs.get(pos).setSelected(true);
                            multiSelectCallbacks.addToSelect(songs.get(pos));
                            notifyItemChanged(pos);
                            selectedSize++;
                        }
                    } else {
                        listener.OnSingleSongClicked(songs.get(pos));
                    }
                }
            });
            myViewHolder.parent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!isMultiSelect) {
                        isMultiSelect = true;
                        multiSelectCallbacks.hideOptions();
                        songs.get(pos).setSelected(true);
                        multiSelectCallbacks.addToSelect(songs.get(pos));
                        selectedSize++;
                        notifyDataSetChanged();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * A full redraw is needed so that every row is created again with the new view type.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setCurrentStyle(int currentStyle) {
        this.currentStyle = currentStyle;
        notifyDataSetChanged();
    }

    /**
     * Clears the selected flag on each song currently shown and resets the count to zero. It then
     * redraws all rows and tells the callbacks to show their options again.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void cancelMultiSelect() {
        for (int i = 0; i < songs.size(); ++i) {
            songs.get(i).setSelected(false);
        }
        isMultiSelect = false;
        selectedSize = 0;
        notifyDataSetChanged();
        multiSelectCallbacks.showOptions();
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**
     * A song matches when its lower-cased title contains the lower-cased query; for example, "lo"
     * matches "Hello". An empty or null query puts back every song from songsCopy and clears
     * searched.
     */
    @SuppressLint({"DefaultLocale", "NotifyDataSetChanged"})
    public void filter(String query) {
        ArrayList<MaxSongModel> filtered = new ArrayList<>();
        if (!TextUtils.isEmpty(query)) {
            searched = true;
            Log.e("copy", String.valueOf(songsCopy.size()));
            for (int i = 0; i < songsCopy.size(); i++) {
                if (songsCopy.get(i).getTitle().toLowerCase().contains(query.toLowerCase()) ||
                        songsCopy.get(i).getTitle().toUpperCase().contains(query))
                    filtered.add(songsCopy.get(i));
            }
        } else {
            searched = false;
            filtered.addAll(songsCopy);
        }
        // songs is the list object that was passed in, so refilling it in place also changes the
        // caller's list.
        songs.clear();
        songs.addAll(filtered);
        // The result listener is told whether any song matched before the redraw happens.
        if (filtered.isEmpty())
            searchResultListener.noResultFound();
        else
            searchResultListener.ResultFound();
        notifyDataSetChanged();
        // Clearing the temporary list does not affect songs, which holds its own references after
        // addAll.
        filtered.clear();
    }

    // 0/1: title ascending/descending, 2/3: size ascending/descending,
    // 4: date ascending, anything else: date descending
    @SuppressLint("NotifyDataSetChanged")
    public void sort(int sort) {
        // Sorts the shown list in place and leaves songsCopy untouched, so a later filter returns
        // songs in their construction order. Titles are compared with String.compareTo, which is
        // case-sensitive. For example, code 2 orders sizes 300, 100, 200 as 100, 200, 300.
        Collections.sort(songs, new Comparator<MaxSongModel>() {
            @Override
            public int compare(MaxSongModel o1, MaxSongModel o2) {
                switch (sort) {
                    case 2: {
                        return Long.compare(o1.getSize(), o2.getSize());
                    }
                    case 3: {
                        return Long.compare(o2.getSize(), o1.getSize());
                    }
                    case 1: {
                        return o2.getTitle().compareTo(o1.getTitle());
                    }
                    case 4: {
                        return Long.compare(o1.getDate(), o2.getDate());
                    }
                    case 0: {
                        return o1.getTitle().compareTo(o2.getTitle());
                    }

                }
                // Any code outside 0 to 4 falls through to date descending.
                return Long.compare(o2.getDate(), o1.getDate());
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Replaces the view whose keyboard row taps hide; passing null stops taps from hiding the
     * keyboard.
     */
    public void setView(View editText) {
        this.editText = editText;
    }

    /**
     * Views of the list layout; options is the checkbox area shown in multi-select mode, and
     * selected is the checkbox image.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        View parent, options;

        TextView song_title, song_artist;

        ImageView more, selected, song_image;

        public MyViewHolder(@NonNull View view) {
            super(view);
            parent = view.findViewById(R.id.parent);

            song_title = view.findViewById(R.id.song_title);
            song_artist = view.findViewById(R.id.song_artist);
            more = view.findViewById(R.id.more);
            selected = view.findViewById(R.id.selected);
            song_image = view.findViewById(R.id.song_image);
            options = view.findViewById(R.id.options);
        }
    }

    /**
     * Views of the grid cell; here selected is a marker view that is shown or hidden rather than
     * given a new image.
     */
    public class MyViewHolderGrid extends RecyclerView.ViewHolder {
        View parent, selected;

        TextView song_title, song_artist;

        ImageView more, song_image;

        public MyViewHolderGrid(@NonNull View view) {
            super(view);
            parent = view.findViewById(R.id.parent);

            song_title = view.findViewById(R.id.song_title);
            song_artist = view.findViewById(R.id.song_artist);
            more = view.findViewById(R.id.more);
            selected = view.findViewById(R.id.selected);
            song_image = view.findViewById(R.id.song_image);
        }
    }
}
