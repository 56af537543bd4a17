/*
 * Lists the user's playlists from MaxDatabaseHelper in a RecyclerView, with fixed rows for
 * favourites, recently added, recently played and a create button that forward taps to the host.
 * GetData loads the playlists on a background thread, drops the first row and refills the static
 * MaxMainActivity.names list. That list is what the rename dialog checks names against. It then
 * builds an adapter whose callbacks edit, rename, delete and share through the database and the
 * host. playlistCreated reruns the same load.
 */
package comm.mxbst.vlmampeql.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import comm.mxbst.vlmampeql.R;
import comm.mxbst.vlmampeql.activity.MaxMainActivity;
import comm.mxbst.vlmampeql.adapter.MaxPlaylistAdapter;
import comm.mxbst.vlmampeql.database.MaxDatabaseHelper;
import comm.mxbst.vlmampeql.interfaces.MaxMultiSelectCallbacks;
import comm.mxbst.vlmampeql.interfaces.MaxOnSearchResult;
import comm.mxbst.vlmampeql.interfaces.MaxOnSinglePlaylistCallback;
import comm.mxbst.vlmampeql.interfaces.MaxOnSingleSongClicked;
import comm.mxbst.vlmampeql.model.MaxPlaylistModel;
import comm.mxbst.vlmampeql.utils.MaxDebouncedOnClickListener;
import comm.mxbst.vlmampeql.utils.MaxPlaylistValidator;
import comm.mxbst.vlmampeql.utils.MaxUtil;

import de.mrapp.android.dialog.EditTextDialog;
import de.mrapp.android.validation.Validators;

import java.util.ArrayList;

public class MaxPlaylistFragment extends Fragment {

    RecyclerView recyclerView;
    Context context;
    Activity activity;
    View fav,recentlyAdded,recentlyPlayed;
    MaxDatabaseHelper maxDatabaseHelper;
    /**
     * Replaced wholesale by each GetData run; the delete callback removes from it by row position.
     */
    ArrayList<MaxPlaylistModel> playlists;
    MaxPlaylistAdapter adapter;
    EditTextDialog editTextDialog;
    MaxOnSingleSongClicked listener;
    MaxMultiSelectCallbacks maxMultiSelectCallbacks;
    View add;
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement both MaxOnSingleSongClicked and
        // MaxMultiSelectCallbacks, otherwise attaching fails with a RuntimeException.
        if(!(context instanceof MaxOnSingleSongClicked)) throw new RuntimeException("Attach MaxOnSingleSongClicked");
        listener = (MaxOnSingleSongClicked) context;

        if(!(context instanceof MaxMultiSelectCallbacks)) throw new RuntimeException("Attach MaxMultiSelectCallbacks");
        maxMultiSelectCallbacks = (MaxMultiSelectCallbacks) context;
    }

    public MaxPlaylistFragment() {
        // Starts non-null so the list is usable before the first load finishes.
        playlists = new ArrayList<>();
    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);
        recyclerView=view.findViewById(R.id.recyclerView);
        fav=view.findViewById(R.id.fav);
        recentlyAdded=view.findViewById(R.id.recentlyAdded);
        recentlyPlayed=view.findViewById(R.id.recentlyPlayed);
        add=view.findViewById(R.id.add);
        return view;
    }


    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        activity = getActivity();
        // A database helper is made per view, and the load starts before the click listeners are
        // set; the list fills in later, in onPostExecute.
        maxDatabaseHelper = new MaxDatabaseHelper(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        new GetData().execute();
        fav.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                listener.onFavClicked();
            }
        });
        recentlyAdded.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                listener.onRecentlyAddedClicked();
            }
        });
        recentlyPlayed.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                listener.onRecentlyPlayedClicked();
            }
        });
        add.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                listener.onCreatePlaylistClicked();
            }
        });
    }

    private class GetData extends AsyncTask<Void, Void,Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background step; names is emptied so each load
            // rebuilds it without duplicates.
            if(!MaxMainActivity.names.isEmpty())MaxMainActivity.names.clear();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The first row from getPlaylists is neither shown nor put in names, e.g. rows [A, B,
            // C] show as [B, C]; an empty result is left as is.
            playlists=maxDatabaseHelper.getPlaylists();
            if(!playlists.isEmpty())playlists.remove(0);
            for(int i=0;i<playlists.size();i++) MaxMainActivity.names.add(playlists.get(i).getName());
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread after loading; each load builds a new adapter over the fresh
            // list and replaces the old one.
            adapter=new MaxPlaylistAdapter(context, playlists, recyclerView, listener, new MaxOnSearchResult() {
                @Override
                public void ResultFound() {

                }
                @Override
                public void noResultFound() {

                }
            }, new MaxOnSinglePlaylistCallback() {
                @Override
                public void OnEditPressed(int position, MaxPlaylistModel playlist) {
                    listener.onPlaylistEdit(playlist);
                }

                @Override
                public void OnRenamePressed(final int pos, final MaxPlaylistModel playlist) {
                    // The dialog rejects a name already in names or an empty one, and
                    // validateOnValueChange re-checks on every edit.
                    editTextDialog = new EditTextDialog.Builder(context,R.style.PlaylistName)
                            .setHint("Name").setText(playlist.getName())
                            .addValidator(new MaxPlaylistValidator(MaxMainActivity.names,"Playlist Already Exists"))
                            .addValidator(Validators.notEmpty("Name can't be empty"))
                            .setTitle("Create Playlist")
                            .setTitleTypeface(ResourcesCompat.getFont(context,R.font.poppins_medium))
                            .validateOnValueChange(true)
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }).setPositiveButton("Create", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Confirming swaps the old name for the new one in names,
                                    // renames the model in place, saves it and rebinds only that
                                    // row.
                                    MaxMainActivity.names.remove(playlist.getName());
                                    MaxMainActivity.names.add(editTextDialog.getEditText().getText().toString());
                                    playlist.setName(editTextDialog.getEditText().getText().toString());
                                    maxDatabaseHelper.editPlaylist(playlist);
                                    adapter.notifyItemChanged(pos);
                                }
                            }).create();
                    // The dialog window gets a transparent background and a 0.7 dim behind it.
                    editTextDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    editTextDialog.getWindow().getAttributes().dimAmount = 0.7f;
                    editTextDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    editTextDialog.show();
                }
                @Override
                public void OnDeletePressed(final int pos, final MaxPlaylistModel playlist) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context)
                            .setMessage("Do you want to delete this playlist?")
                            .setCancelable(true)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // On Yes the playlist is deleted from the database and from
                                    // names, then removed from the list at pos. The following rows
                                    // are rebound from pos to the last row so their positions
                                    // match the shortened list.
                                    maxDatabaseHelper.deletePlaylist(playlist);
                                    MaxMainActivity.names.remove(playlist.getName());
                                    playlists.remove(pos);
                                    adapter.notifyItemRemoved(pos);
                                    adapter.notifyItemRangeChanged(pos,adapter.getItemCount() - pos);
                                    dialog.dismiss();
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
                @Override
                public void OnSharePressed(int position, MaxPlaylistModel playlist) {
                    // Shares the playlist's song models through MaxUtil.
                    MaxUtil.shareMultipleSongs(context, playlist.getSongModels());
                }
            });
            recyclerView.setAdapter(adapter);
        }
    }

    public void playlistCreated(){
        // Reloads all playlists from the database and rebuilds the adapter, so a new or changed
        // playlist appears.
        new GetData().execute();
    }
}
