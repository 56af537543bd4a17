/*
 * Shows the user's favourite songs as a list in the shared fragment_clicked layout, with an
 * optional anchored adaptive banner ad. Once the view exists it reports to the host through
 * listener.onLoaded, makes its own toolbar the activity's action bar, and starts getFav. getFav
 * reads the favourites from MaxStorageUtil off the main thread and then builds the adapter. The
 * songs list is shared between this fragment and MaxFavAdapter. Removals from the adapter callback
 * and changes pushed in through onFavToggle both edit it in place, notify the adapter, and switch
 * between the list and the not_found view.
 */
package comm.mxbst.vlmampeql.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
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
import comm.mxbst.vlmampeql.adapter.MaxFavAdapter;
import comm.mxbst.vlmampeql.interfaces.MaxFavCallbacks;
import comm.mxbst.vlmampeql.interfaces.MaxOnSingleSongClicked;
import comm.mxbst.vlmampeql.model.MaxSongModel;
import comm.mxbst.vlmampeql.utils.MaxStorageUtil;

import java.util.ArrayList;

public class MaxFavFragment extends Fragment {

    Context context;
    Activity activity;
    Toolbar toolbar;
    /**
     * Replaced as a whole in getFav.doInBackground; after that, every change edits this same
     * instance, which the adapter also holds.
     */
    ArrayList<MaxSongModel> songs = new ArrayList<>();
    RecyclerView recyclerView;
    MaxOnSingleSongClicked listener;
    MaxStorageUtil storage;
    MaterialSearchView searchView;
    View not_found;
    ProgressBar progressBar;
    /**
     * Stays null until getFav.onPostExecute runs, and onFavToggle uses that as its sign that
     * loading has finished.
     */
    MaxFavAdapter maxFavAdapter;
    TextView title;

    private FrameLayout adContainerView;
    private AdManagerAdView adView;

    /**
     * Initializes the Mobile Ads SDK, then creates the banner and adds it to the container before
     * the request is sent; the ad unit id comes from a string resource.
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
        // The request accepts either the adaptive size or the standard 320x50 banner size.
        adView.setAdSizes(adSize, AdSize.BANNER);
        adView.loadAd(adRequest);
    }

    /**
     * Converts the screen width from pixels to dp, because the adaptive size is requested in dp;
     * for example, 1080 px at density 2.625 gives 411.43, which the cast truncates to 411.
     */
    private AdSize getAdSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only a host that implements MaxOnSingleSongClicked is kept as the listener.
        if (context instanceof MaxOnSingleSongClicked) {
            listener = (MaxOnSingleSongClicked) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clicked, container, false);
        title = view.findViewById(R.id.title);
        recyclerView = view.findViewById(R.id.recyclerView);
        toolbar = view.findViewById(R.id.toolbar);
        searchView = view.findViewById(R.id.searchView);
        not_found = view.findViewById(R.id.not_found);
        progressBar = view.findViewById(R.id.progressbar);
        // The banner is built only when InstalledSourceCheck.showAds is set.
        if (InstalledSourceCheck.showAds) {
            loadBannerAds(view);
        }
        // This is needed so onOptionsItemSelected receives the toolbar's up button.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        activity = getActivity();
        listener.onLoaded(0, true);
        ((AppCompatActivity) activity).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.search_view_back);


        // Storage must exist before the task starts, because doInBackground reads from it.
        storage = new MaxStorageUtil(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        new getFav().execute();

    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up button behaves like the system back button; the item is still passed to super,
        // and its result is returned.
        if (item.getItemId() == android.R.id.home) {
            activity.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the progress bar, loads the favourites on a background thread, then on the main thread
     * builds the adapter, picks list or empty view, and hides the progress bar.
     */
    private class getFav extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            songs = storage.getFav();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            maxFavAdapter = new MaxFavAdapter(context, songs, listener, new MaxFavCallbacks() {
                @Override
                public void onFavRemove(MaxSongModel maxSongModel, int position) {
                    // The song is removed from storage first and then from the in-memory list. The
                    // range-changed call rebinds every row after the removed one, so their stored
                    // positions stay right. For example, with 5 songs, removing position 1 leaves
                    // 4, so rows 1 to 3 are rebound. The host is then told through onFavRemoved.
                    storage.removeFav(maxSongModel);
                    songs.remove(position);
                    maxFavAdapter.notifyItemRemoved(position);
                    maxFavAdapter.notifyItemRangeChanged(position, maxFavAdapter.getItemCount() - position);
                    listener.onFavRemoved(maxSongModel);
                    if (songs.isEmpty()) {
                        not_found.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                }
            });
            if (songs.isEmpty()) {
                not_found.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                not_found.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            recyclerView.setAdapter(maxFavAdapter);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Has no effect before the first load finishes. Adding appends the song and notifies its
     * index, so a list of 3 notifies index 3. Removing finds the song with indexOf, which relies
     * on MaxSongModel's equals.
     */
    public void onFavToggle(MaxSongModel model, boolean fav) {
        if (maxFavAdapter != null) {
            if (fav) {
                songs.add(model);
                maxFavAdapter.notifyItemInserted(songs.size() - 1);
            } else {
                int pos = songs.indexOf(model);
                songs.remove(pos);
                maxFavAdapter.notifyItemRemoved(pos);
                maxFavAdapter.notifyItemRangeChanged(pos, maxFavAdapter.getItemCount() - pos);
            }
            if (songs.isEmpty()) {
                not_found.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                not_found.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }
}
