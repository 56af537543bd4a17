/*
 * Lists the folders that hold audio files known to MediaStore, lets the user filter them with a
 * search box, and can show a banner ad. The host must implement MaxOnSingleSongClicked, or
 * attaching fails. Each time a view is created it sets up the toolbar and the search listener. It
 * then either starts the one-time GetData scan or reattaches the adapter that already exists.
 * Search text goes from MaterialSearchView through filter to the adapter, which reports back
 * through MaxOnSearchResult to switch between the list and not_found. hasData, closeSearch and
 * onBackPressed let the host query and steer the search state.
 */
package comm.mxbst.vlmampeql.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import comm.mxbst.vlmampeql.InstalledSourceCheck;
import comm.mxbst.vlmampeql.R;
import comm.mxbst.vlmampeql.adapter.MaxFolderAdapter;
import comm.mxbst.vlmampeql.interfaces.MaxOnSearchResult;
import comm.mxbst.vlmampeql.interfaces.MaxOnSingleSongClicked;
import comm.mxbst.vlmampeql.model.MaxFolderModel;

import java.io.File;
import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 */
public class MaxFolderFragment extends Fragment {

    RecyclerView recyclerView;
    Context context;
    Activity activity;
    MaxFolderAdapter adapter;
    MaxOnSingleSongClicked listener;
    Toolbar toolbar;
    View not_found;
    /**
     * Filled on the background thread by GetData, then handed to the adapter; it lives on the
     * fragment instance and is reused when the view is recreated.
     */
    ArrayList<MaxFolderModel> folderList = new ArrayList<>();
    ProgressBar progressbar;
    TextView title;
    MaterialSearchView searchView;

    private FrameLayout adContainerView;
    private AdManagerAdView adView;
    /**
     * Holds each distinct parent directory of an audio file, in the order first seen in the
     * date-descending scan.
     */
    ArrayList<File> filesList = new ArrayList<>();
    /**
     * Set in GetData.onPreExecute so that a view recreated during the scan does not start a second
     * one.
     */
    boolean loading;


    /**
     * The framework rebuilds fragments through this constructor, so nothing can be passed in here.
     */
    public MaxFolderFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Failing at attach makes a host without the interface crash right away, not at the first
        // callback.
        if (context instanceof MaxOnSingleSongClicked) {
            listener = (MaxOnSingleSongClicked) context;
        } else {
            throw new RuntimeException("Attach MaxOnSingleSongClicked");
        }
    }


    /**
     * Initializes the Mobile Ads SDK and adds the banner view to the container before the request
     * is loaded.
     */
    private void loadBannerAds(final View view) {
        MobileAds.initialize(getActivity());
        adContainerView = view.findViewById(R.id.ad_view_container);

        adView = new AdManagerAdView(getActivity());
        adView.setAdUnitId(getString(R.string.ad_manager_banner));
        adContainerView.addView(adView);
        loadBanner();
    }

    private void loadBanner() {
        AdManagerAdRequest adRequest =
                new AdManagerAdRequest.Builder().build();
        AdSize adSize = getAdSize();
        // The request accepts the adaptive size or the standard 320x50 banner.
        adView.setAdSizes(adSize, AdSize.BANNER);
        adView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Converts pixels to dp; for example, 720 px at density 2.0 gives 360.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_clicked, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        title = view.findViewById(R.id.title);
        toolbar = view.findViewById(R.id.toolbar);
        searchView = view.findViewById(R.id.searchView);
        not_found = view.findViewById(R.id.not_found);
        progressbar = view.findViewById(R.id.progressbar);
        setHasOptionsMenu(true);

        if (InstalledSourceCheck.showAds) {
            loadBannerAds(view);
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        activity = getActivity();
        listener.onLoaded(0, true);
        // The title is set in code because the fragment_clicked layout is shared with other
        // screens.
        title.setText("Folders");
        ((AppCompatActivity) activity).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.search_view_back);
        actionBar.setDisplayShowTitleEnabled(false);
        // The search box starts collapsed before the query listener is attached.
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        }
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // On submit the list is filtered and focus leaves the field; returning true marks
                // the submit as handled. On a text change the list is filtered on every keystroke.
                filter(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filter(newText);
                return false;
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter stays on the fragment instance across view recreation, so the media scan
        // runs only once. Later views reuse the loaded folders and attach the adapter to the new
        // RecyclerView; a view made while the scan still runs gets the adapter when it finishes.
        if (adapter == null) {
            if (!loading) new GetData().execute();
        } else {
            // The existing adapter is pointed at the new RecyclerView through both setAdapter and
            // setView, so it no longer refers to the old view.
            recyclerView.setAdapter(adapter);
            adapter.setView(recyclerView);
            // The empty or non-empty state is recomputed from the cached list, because the new
            // view starts with the layout's default visibility.
            if (folderList.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                not_found.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                not_found.setVisibility(View.GONE);
            }

        }

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem item = menu.getItem(1);
        item.setVisible(false);
        searchView.setMenuItem(menu.getItem(0));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Queries typed before the scan finishes are dropped, because the adapter does not exist yet.
     */
    public void filter(String query) {
        if (adapter != null) {
            adapter.filter(query);
        }
    }

    /**
     * Returns false while loading and whenever the adapter currently reports no rows.
     */
    public boolean hasData() {
        return adapter != null && adapter.getItemCount() > 0;
    }

    public void closeSearch() {
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        }
    }


    /**
     * Returns false when the press was used to close the search, and true when the caller should
     * go on with normal back handling.
     */
    public boolean onBackPressed() {
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Scans MediaStore in two passes on a background thread and hands the resulting folderList to
     * a new adapter on the main thread.
     */
    private class GetData extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
            progressbar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // First pass: only file paths are read, newest first, so filesList lists folders in
            // order of their most recently modified file.
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] pathProjection = {MediaStore.Audio.Media.DATA};
            String order = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";
            Cursor pathCursor = context.getContentResolver().query(uri, pathProjection, null, null, order);
            if (pathCursor.moveToFirst()) {
                do {
                    String path = pathCursor.getString(pathCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    File file = new File(path);
                    File dir = new File(file.getParent());
                    // This removes duplicate directories, so /music/a/x.mp3 and /music/a/y.mp3 add
                    // /music/a only once.
                    if (!filesList.contains(dir)) {
                        filesList.add(dir);
                    }
                } while (pathCursor.moveToNext());
            }
            pathCursor.close();

            String[] projection = {
                    MediaStore.Audio.AudioColumns.TITLE,
                    MediaStore.Audio.AudioColumns.DATA,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.AudioColumns.ALBUM,
                    MediaStore.Audio.AudioColumns.YEAR,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.MediaColumns.SIZE,
                    MediaStore.Audio.Media.DATE_MODIFIED};
            // Sorting each folder query newest first makes the first row that folder's latest
            // file, whose album id and path are stored in the folder model.
            String sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";
                for (int i = 0; i < filesList.size(); i++) {
                    // The LIKE pattern matches any audio path under the directory path. The count
                    // therefore also includes files in subfolders, but "/music/a" does not match
                    // "/music/ab/x.mp3".
                    Cursor folderCursor = context.getContentResolver().query(uri, projection, MediaStore.Audio.Media.DATA + " like ? ", new String[]{filesList.get(i).getPath() + "/%"}, sortOrder);
                    // A directory whose query returns no rows gets no entry.
                    if (folderCursor.moveToFirst()) {
                        String albumId = folderCursor.getString(folderCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                        String data =folderCursor.getString(folderCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        // folderCursor.getCount() is the number of matching files. The directory
                        // name is passed for both of the first two arguments.
                        folderList.add(new MaxFolderModel(filesList.get(i).getName(), filesList.get(i).getName(), folderCursor.getCount(), albumId, data, filesList.get(i).getPath()));
                    }
                    folderCursor.close();
                }

                return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // This runs on the main thread, so the views can be touched. The adapter receives the
            // RecyclerView and callbacks that switch to not_found when a filter matches nothing
            // and back to the list when it does.
            progressbar.setVisibility(View.GONE);
            adapter = new MaxFolderAdapter(context, folderList, recyclerView, listener, new MaxOnSearchResult() {
                @Override
                public void noResultFound() {
                    recyclerView.setVisibility(View.GONE);
                    not_found.setVisibility(View.VISIBLE);
                }

                @Override
                public void ResultFound() {
                    recyclerView.setVisibility(View.VISIBLE);
                    not_found.setVisibility(View.GONE);
                }
            });
            // Before the adapter is attached, the view shows not_found if the scan found no
            // folders.
            if (folderList.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                not_found.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                not_found.setVisibility(View.GONE);
            }
            recyclerView.setAdapter(adapter);
        }
    }
}
