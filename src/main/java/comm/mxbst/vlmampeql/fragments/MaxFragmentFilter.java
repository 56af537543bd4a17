/*
 * Finds audio files through MediaStore and lists those that pass a minimum-duration filter, a
 * minimum-size filter or a set of chosen folders. A "scan all" click or an OK result from the
 * folder picker hides the option panels, starts the sweep animation and runs getData. getData
 * reads the limits on the UI thread and queries and filters on a background thread into the shared
 * songs list. It then builds a new adapter over that list, shows either the list or the not-found
 * view, stops the animation and replaces the search panel with the song panel. The host context
 * must implement both callback interfaces, and onBackPressed uses the multi-select state that the
 * adapter callbacks keep.
 */
package comm.mxbst.vlmampeql.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import comm.mxbst.vlmampeql.R;
import comm.mxbst.vlmampeql.activity.MaxFolderSelectionActivity;
import comm.mxbst.vlmampeql.adapter.MaxSongListAdapter;
import comm.mxbst.vlmampeql.interfaces.MaxMultiSelectCallbacks;
import comm.mxbst.vlmampeql.interfaces.MaxOnSearchResult;
import comm.mxbst.vlmampeql.interfaces.MaxOnSingleSongClicked;
import comm.mxbst.vlmampeql.model.MaxSongModel;
import comm.mxbst.vlmampeql.utils.MaxInputFilterMinMax;
import comm.mxbst.vlmampeql.views.MaxSweepView;

import java.io.File;
import java.util.ArrayList;

public class MaxFragmentFilter extends Fragment {
    MaxSweepView maxSweepView;
    View scanAll, chooseFolder, hideable1, hideable2, songView, search_view, not_found;
    Context context;
    AppCompatActivity activity;
    EditText time_edittext, size_edittext;
    ImageView time_checkbox, size_checkbox;
    /**
     * The duration filter starts off and the size filter starts on; each checkbox click flips its
     * flag, and the next scan reads it.
     */
    boolean timeFilterOn = false;
    boolean sizeFilterOn = true;
    MaxSongListAdapter adapter;
    Toolbar toolbar;
    /**
     * The background task clears and refills this one list on every scan, and the adapter made
     * afterwards is given the same list.
     */
    ArrayList<MaxSongModel> songs = new ArrayList<>();
    private MaxOnSingleSongClicked listener;
    RecyclerView recyclerView;
    MaxMultiSelectCallbacks maxMultiSelectCallbacks;

    public MaxFragmentFilter() {
    }

    /**
     * Set true by the adapter's hideOptions callback and false by showOptions; onBackPressed reads
     * it to decide whether to cancel multi-select.
     */
    boolean isSelected = false;

    /**
     * Mirrors the adapter's add and remove selection callbacks before each is forwarded to the
     * host.
     */
    ArrayList<MaxSongModel> multiSelect = new ArrayList<>();

    /**
     * Attaching fails with a RuntimeException unless the context implements both
     * MaxOnSingleSongClicked and MaxMultiSelectCallbacks.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof MaxOnSingleSongClicked) {
            listener = (MaxOnSingleSongClicked) context;
        } else throw new RuntimeException("Attach MaxOnSingleSongClicked");
        if (context instanceof MaxMultiSelectCallbacks) {
            maxMultiSelectCallbacks = (MaxMultiSelectCallbacks) context;
        } else throw new RuntimeException("Attach MaxMultiSelectCallbacks");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only looks up views here; listeners and filters are set in onViewCreated.
        View v = inflater.inflate(R.layout.fragment_filter, container, false);
        maxSweepView = v.findViewById(R.id.sweepView);
        time_checkbox = v.findViewById(R.id.time_checkbox);
        size_checkbox = v.findViewById(R.id.size_checkbox);
        time_edittext = v.findViewById(R.id.time_edittext);
        size_edittext = v.findViewById(R.id.size_edittext);
        scanAll = v.findViewById(R.id.scanAll);
        chooseFolder = v.findViewById(R.id.chooseFolder);
        hideable1 = v.findViewById(R.id.hideable1);
        hideable2 = v.findViewById(R.id.hideable2);
        songView = v.findViewById(R.id.songView);
        search_view = v.findViewById(R.id.search_view);
        recyclerView = v.findViewById(R.id.recyclerView);
        not_found = v.findViewById(R.id.not_found);
        toolbar = v.findViewById(R.id.toolbar);
        // Without this, onOptionsItemSelected would not get the toolbar's home item.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        // The cast assumes an AppCompatActivity host, which the support action bar calls below
        // need.
        activity = ((AppCompatActivity) getActivity());
        listener.onLoaded(0, false);
        // The toolbar must become the action bar first, so that getSupportActionBar returns a bar
        // whose up arrow can be configured.
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.search_view_back);
        time_checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeFilterOn = !timeFilterOn;
                time_checkbox.setImageResource(timeFilterOn ? R.drawable.ic_checked : R.drawable.checkbox_unselected);
            }
        });
        size_checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sizeFilterOn = !sizeFilterOn;
                size_checkbox.setImageResource(sizeFilterOn ? R.drawable.ic_checked : R.drawable.checkbox_unselected);
            }
        });
        // Duration is entered in seconds, 1 to 500, and size in kilobytes, 1 to 2048; onPreExecute
        // converts both.
        time_edittext.setFilters(new InputFilter[]{new MaxInputFilterMinMax(1, 500)});
        size_edittext.setFilters(new InputFilter[]{new MaxInputFilterMinMax(1, 2048)});
        scanAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maxSweepView.startRotation();
                hideable1.setVisibility(View.GONE);
                hideable2.setVisibility(View.GONE);
                // A null folder list means no folder restriction, so only the time and size
                // filters apply.
                new getData(null).execute();
            }
        });
        chooseFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MaxFolderSelectionActivity.class);
                // Request code 29 must match the check in onActivityResult.
                startActivityForResult(intent, 29);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as a back press on the host activity.
        if (item.getItemId() == android.R.id.home) {
            activity.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 29 starts a scan, and the "selectedList" extra holds
        // folder paths that are compared with each file's parent directory.
        if (requestCode == 29 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> selectedList = data.getStringArrayListExtra("selectedList");
            maxSweepView.startRotation();
            hideable1.setVisibility(View.GONE);
            hideable2.setVisibility(View.GONE);
            new getData(selectedList).execute();
        }
    }

    /**
     * Returns false after cancelling an active multi-select, so the back press is consumed.
     * Returns true when nothing is selected, so the back press may go on.
     */
    public boolean onBackPressed() {
        if (isSelected) {
            adapter.cancelMultiSelect();
            return false;
        } else return true;
    }


    /**
     * Does one scan. onPreExecute and onPostExecute run on the UI thread, and doInBackground does
     * the query and filtering off it.
     */
    private class getData extends AsyncTask<Void, Void, Void> {
        /**
         * Computed on the UI thread before the background query, because that thread must not read
         * the edit texts.
         */
        long timeinMilli, sizeinByte;
        /**
         * Empty unless folders are given; an empty list turns off the folder check.
         */
        ArrayList<String> folders = new ArrayList<>();

        public getData(ArrayList<String> folders) {
            if (folders != null)
                this.folders = folders;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Entering 300 gives 300 × 1024 = 307200 bytes, and entering 30 in the time field
            // gives 30 × 1000 = 30000 ms.
            sizeinByte = Long.parseLong(size_edittext.getText().toString()) * 1024;//1kb
            timeinMilli = Long.parseLong(time_edittext.getText().toString()) * 1000;//1s
        }

        @Override
        protected Void doInBackground(Void... voids) {

            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            String[] projection = new String[]{
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.YEAR,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.DATE_MODIFIED,

            };
            // Get all audio from media content
            Cursor mCursor = context.getContentResolver().query(uri, projection, null, null, MediaStore.Audio.Media.TITLE + " ASC" );

            // Clears results from any earlier scan so a repeated scan does not duplicate songs.
            if (!songs.isEmpty()) {
                songs.clear();
            }
            Log.e("songsSize", songs.size() + "a");
            // A null or empty cursor leaves songs empty, and onPostExecute then shows the
            // not-found view.
            if (mCursor != null && mCursor.getCount() > 0) {
                if (mCursor.moveToFirst()) {
                    do {
                        // Columns are looked up by name, which works because every column read
                        // here is in the projection.
                        String title = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        String fileName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                        String duration = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                        String albumId = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                        String album = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                        String year = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.YEAR));
                        String artist = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                        String size = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                        // Rows with no album id are skipped without any filter being checked.
                        if (albumId != null) {
                            boolean allowed = true;

                            // Duration is in milliseconds and is checked only when the time
                            // checkbox is on; it starts off, while the size filter starts on. A
                            // missing duration or size does not pass its filter.
                            if (timeFilterOn && (duration == null || Long.parseLong(duration) < timeinMilli)) {
                                allowed = false;
                            }
                            // Runs only if the duration check passed. With the size filter on at
                            // 300 KB, a 250000-byte file is below 307200 and is dropped.
                            if (allowed && sizeFilterOn && (size == null || Long.parseLong(size) < sizeinByte)) {
                                allowed = false;
                            }
                            // A folder selection overrides the time and size filters
                            if (!folders.isEmpty()) {
                                // Parent paths must match exactly: a file at /sdcard/Music/a.mp3
                                // passes only if "/sdcard/Music" is in the list.
                                allowed = folders.contains(new File(path).getParent());
                            }
                            if (allowed) {
                                // A missing size is stored as 0; with the size filter on, such
                                // rows never get this far.
                                MaxSongModel audioModel = new MaxSongModel(title, path, fileName, duration, album, albumId, year, artist, size == null ? 0 : Long.parseLong(size));
                                songs.add(audioModel);
                            }

                        }
                    } while (mCursor.moveToNext());
                }
            }
            // Closes the cursor once all rows have been read.
            if (mCursor != null) mCursor.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.e("data", songs.size() + "");

            // A new adapter is built for every scan. Its search callback switches between the list
            // and the not-found view, and its multi-select callbacks update local state before
            // forwarding to the host.
            adapter = new MaxSongListAdapter(context, songs, recyclerView, listener, new MaxOnSearchResult() {
                @Override
                public void noResultFound() {
                    not_found.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }

                @Override
                public void ResultFound() {
                    not_found.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }, new MaxMultiSelectCallbacks() {
                @Override
                public void showOptions() {
                    // Clearing the flag lets onBackPressed return true again.
                    isSelected = false;
                    maxMultiSelectCallbacks.showOptions();
                }

                @Override
                public void hideOptions() {
                    isSelected = true;
                    maxMultiSelectCallbacks.hideOptions();
                }

                @Override
                public void addToSelect(MaxSongModel songModel) {
                    // Keeps the local selection in step with the host's selection.
                    multiSelect.add(songModel);
                    maxMultiSelectCallbacks.addToSelect(songModel);
                }

                @Override
                public void removeFromSelect(MaxSongModel songModel) {
                    multiSelect.remove(songModel);
                    maxMultiSelectCallbacks.removeFromSelect(songModel);
                }
            });
            // Sets the first visibility from the scan result; later search callbacks from the
            // adapter may change it.
            if (songs.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                not_found.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                not_found.setVisibility(View.GONE);
            }
            recyclerView.setAdapter(adapter);

            // The scan is done: the animation stops and the song panel replaces the search panel,
            // while the hidden option panels stay gone.
            maxSweepView.pauseRotation();
            search_view.setVisibility(View.GONE);
            songView.setVisibility(View.VISIBLE);
        }
    }
}
