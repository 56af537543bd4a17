/*
 * Hosts a four-page tab pager (playlists, tracks, artists, albums) under a toolbar with a search
 * view, plus a banner ad when InstalledSourceCheck.showAds is set. onCreate builds or recovers the
 * four page fragments once, and MainPagerAdapter hands out those same objects, so direct calls
 * such as filter and clearSearch reach the pages on screen. The adapter is attached only once the
 * storage permission is held, through getDataIfHavePermission. It is called from onViewCreated on
 * the first view, from onResume while no adapter is set, or by EasyPermissions after a grant.
 * Search text is sent to the current page by index. A page change records App.lastIndex, clears
 * searches, updates a page history stack and rebuilds the menu.
 */
package comm.mxbst.vlmampeql.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.material.tabs.TabLayout;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import comm.mxbst.vlmampeql.App;
import comm.mxbst.vlmampeql.InstalledSourceCheck;
import comm.mxbst.vlmampeql.R;
import comm.mxbst.vlmampeql.interfaces.MaxOnSingleSongClicked;
import comm.mxbst.vlmampeql.utils.MaxUtil;

import java.util.List;
import java.util.Stack;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/*
 * Main fragment containing 4 view pager views
 * 1. Playlists
 * 2. Tracks
 * 3. Artists
 * 4. Albums
 * */
public class MaxMainFragment extends Fragment {
    private static final int PERMISSION_CODE = 25;
    public static final String ARG_VALUE = "value";
    // adapter for view pager
    MainPagerAdapter viewPagerAdapter;
    // tracks fragment
    MaxTrackFragment trackFragment ;
    // playlist fragment
    MaxPlaylistFragment playlistFragment ;
    //artist
    MaxArtistFragment artistFragment ;
    // album fragment
    MaxAlbumFragment albumFragment ;
    // permissions to be taken
    public static String[] perms = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Assigned each time the view is created and set to null in onDestroy, so it is null before
     * the first view and after destruction; anything reading it must check for null.
     */
    public static EasyPermissions.PermissionCallbacks permissionCallbacks;
    // view pager
    ViewPager viewPager;
    // tab layout
    TabLayout tabLayout;
    // toolbar
    Toolbar toolbar;
    View view;
    /**
     * activity and context are only set in onViewCreated; the listeners, getDataIfHavePermission
     * and the options-menu methods depend on them being set first.
     */
    Activity activity;
    ProgressBar progressbar;
    Context context;
    MaterialSearchView searchView;
    // callback, Activity must implement this class
    MaxOnSingleSongClicked listener;
    // check show search option
    private boolean showOptions = true;
    /**
     * Set on each page change to whether that page has data, so the search item is hidden on an
     * empty list.
     */
    private boolean searchOption = true;
    /**
     * Makes onViewCreated load only for the first view of this instance; later views get their
     * adapter through onResume, which sees it unset on the new pager.
     */
    private boolean firstTime =true;

    /**
     * Factory that stores value in the arguments bundle under ARG_VALUE, so it is restored with the
     * fragment when Android recreates it.
     */
    public static MaxMainFragment getInstance(int value) {
        MaxMainFragment fragment = new MaxMainFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_VALUE, value);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement MaxOnSingleSongClicked: onViewCreated and the folder menu action
        // call listener with no null check.
        if (context instanceof MaxOnSingleSongClicked) {
            listener = (MaxOnSingleSongClicked) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the child manager has restored the pages, and the pager shows them
        // without calling getItem, so the fields take those pages.
        for (Fragment page : getChildFragmentManager().getFragments()) {
            if (page instanceof MaxPlaylistFragment) playlistFragment = (MaxPlaylistFragment) page;
            else if (page instanceof MaxTrackFragment) trackFragment = (MaxTrackFragment) page;
            else if (page instanceof MaxArtistFragment) artistFragment = (MaxArtistFragment) page;
            else if (page instanceof MaxAlbumFragment) albumFragment = (MaxAlbumFragment) page;
        }
        // Otherwise all four pages are created together and only once per instance. The pager
        // adapter returns these same objects, so the filter and clearSearch calls below reach the
        // pages actually on screen.
        if(trackFragment==null){
            Log.e("creating_new","heya");
            // playlistFragment is separate fragment
            playlistFragment = new MaxPlaylistFragment();
            // track fragment
            trackFragment = new MaxTrackFragment();
            // albumFragment is separate fragment
            albumFragment = new MaxAlbumFragment();
            // artistFragment is separate fragment
            artistFragment = new MaxArtistFragment();
        }
        // view pager adapter
        viewPagerAdapter = new MainPagerAdapter(getChildFragmentManager());
    }

    private AdManagerAdView adView;
    private FrameLayout adContainerView;

    /**
     * Initialises the ads SDK, creates the ad view with the unit id from resources, places it in
     * the layout container, then requests the first banner.
     */
    private void loadBannerAds(View view){
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this.getActivity());
        adContainerView = view.findViewById(R.id.ad_view_container);
        adView = new AdManagerAdView(this.getActivity());
        adView.setAdUnitId(getString(R.string.ad_manager_banner));
        adContainerView.addView(adView);
        loadBanner();
    }

    private void loadBanner() {

        AdManagerAdRequest adRequest =
                new AdManagerAdRequest.Builder().build();

        AdSize adSize = getAdSize();
        // The adaptive size and the standard BANNER are both offered as accepted sizes for the ad.
        adView.setAdSizes(adSize, AdSize.BANNER);

        adView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The width is converted from pixels to density-independent units and truncated, e.g. 1080
        // px at density 2.75 gives 392.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                this.getActivity(), adWidth);
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main, container, false);
        toolbar = view.findViewById(R.id.toolbar);
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewPager);
        searchView = view.findViewById(R.id.searchView);
        // progress bar
        progressbar = view.findViewById(R.id.progressbar);
        // to handle options menu search
        setHasOptionsMenu(true);
        if(InstalledSourceCheck.showAds)loadBannerAds(view);
        // stack which stores previous index of viewPager e.g (0,1,2,3 ...)
        pageHistory = new Stack<>();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        context = getContext();
        // Called on every view creation, so each rebuild of the view reports to the host again.
        listener.onLoaded(0,true);
        // update status bar color
        activity.getWindow().setStatusBarColor(context.getResources().getColor(R.color.colorPrimaryDark));
        // restore tab position
        if(viewPagerAdapter!=null)tabLayout.selectTab(tabLayout.getTabAt(App.lastIndex),true);
        // set toolbar
        ((AppCompatActivity) activity).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        // show back button
        actionBar.setDisplayHomeAsUpEnabled(true);
        // set back button icon
        actionBar.setHomeAsUpIndicator(R.drawable.search_view_back);
        // hide title
        actionBar.setDisplayShowTitleEnabled(false);
        // query listener to handle search events
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Page indexes match MainPagerAdapter.getItem: 1 tracks, 2 artists, 3 albums. Page
                // 0 (playlists) has no case, so a query there filters nothing; the search item is
                // hidden on page 0 anyway.
                int currentPage = viewPager.getCurrentItem();
                // filter query based on current view
                switch (currentPage) {
                    case 1:
                        trackFragment.filter(query);
                        break;
                    case 2:
                        artistFragment.filter(query);
                        break;
                    case 3:
                        albumFragment.filter(query);
                        break;
                }
                searchView.clearFocus();
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                int currentPage = viewPager.getCurrentItem();
                // filter query based on current view
                switch (currentPage){
                    case 1:
                        trackFragment.filter(newText);
                        break;
                    case 2:
                        artistFragment.filter(newText);
                        break;
                    case 3:
                        albumFragment.filter(newText);
                        break;
                }
                Log.e("value",viewPager.getCurrentItem()+"");
                return false;
            }
        });
        // when page is scrolled, close keyboard and search
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled fires repeatedly during a swipe, so the keyboard is hidden and
                // the search closed on every step; closeSearch is guarded so it only runs while
                // search is open.
                MaxUtil.hideKeyboardFrom(context,viewPager);
                if(searchView.isSearchOpen())searchView.closeSearch();
            }

            @Override
            public void onPageSelected(int position) {
                // Stored globally so a later instance restores this tab and onCreateOptionsMenu
                // can hide search on page 0.
                App.lastIndex=position;
                progressbar.setVisibility(View.GONE);
                // Every page's search is cleared and track multi-select closed, so a filter or
                // selection does not linger on a page left behind.
                trackFragment.closeMultiSelect();
                trackFragment.clearSearch();
                albumFragment.clearSearch();
                artistFragment.clearSearch();
                // Page 0 resets the history to just [0]; other pages keep 0 at the bottom and move
                // a revisited page to the top. E.g. selecting 1, 3, 1 gives [0,1], then [0,1,3],
                // then 1 is removed and pushed again, giving [0,3,1].
                if(position==0){
                    pageHistory.clear();pageHistory.push(0);
                }else{
                    if(pageHistory.empty())pageHistory.push(0);
                    if(pageHistory.contains(position)){
                        // indexOf yields an int, so remove(int) removes by position. Passing
                        // position itself would remove the element at that index.
                        pageHistory.remove(pageHistory.indexOf(position));
                        pageHistory.push(position);
                    } else pageHistory.push(position);
                }
                // searchOption is not updated on page 0 and keeps its last value; the
                // App.lastIndex check in onCreateOptionsMenu hides search there regardless.
                switch (position){
                    case 1: searchOption=trackFragment.hasData();break;
                    case 2: searchOption=artistFragment.hasData();break;
                    case 3: searchOption=albumFragment.hasData();break;
                }
                // Rebuilding the menu reruns onCreateOptionsMenu with the new index and
                // searchOption.
                activity.invalidateOptionsMenu();
            }
            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        /*
         * Callbacks to handle permission error
         * */
        permissionCallbacks=new EasyPermissions.PermissionCallbacks() {
            @Override
            public void onPermissionsGranted(int requestCode,List<String> perms) {
                // Proceeds only when the granted list is as long as the required list; with the
                // single permission in perms, any grant of it qualifies.
                if(perms.size() == MaxMainFragment.perms.length)getDataIfHavePermission();
            }
            @Override
            public void onPermissionsDenied(int requestCode, List<String> perms) {
                Log.e("onPermissionsDenied","hello");
                // A permanent denial opens the app settings dialog; any other denial asks again,
                // so the request repeats until granted or permanently denied.
                if(EasyPermissions.somePermissionPermanentlyDenied(activity,perms))
                    new AppSettingsDialog.Builder(activity).build().show();
                else {
                    Log.e("onPermissionsDenied","hello else");
                    EasyPermissions.requestPermissions(activity, "Grant permission to use app!", PERMISSION_CODE, MaxMainFragment.perms);
                }
            }
            @Override
            public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

            }
        };
        // firstTime is cleared after the first call, so later views load through onResume instead.
        if(firstTime){
            getDataIfHavePermission();
            firstTime =false;
        }
    }

    /**
     * With the annotation, EasyPermissions invokes this method again once every permission
     * requested under PERMISSION_CODE is granted.
     */
    @AfterPermissionGranted(PERMISSION_CODE)
    private void getDataIfHavePermission() {
        // Attaching the adapter is what creates the pages; tabs are built from the adapter's
        // titles, and a limit of 4 with 4 pages keeps every page attached instead of being
        // destroyed off screen.
        if (EasyPermissions.hasPermissions(context, perms)) {
            viewPager.setAdapter(viewPagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
            viewPager.setOffscreenPageLimit(4);
        } else {
            // Without the permission nothing is attached; the pager stays empty until a grant
            // brings control back here.
            EasyPermissions.requestPermissions(activity, "Please grant permission to use app!", PERMISSION_CODE, perms);
        }
    }

    /**
     * Reloads the playlist page from the database; does nothing if the page has not been made yet.
     */
    public void playlistCreated() {
        if(playlistFragment!=null)playlistFragment.playlistCreated();
    }

    private Stack<Integer> pageHistory;

    /**
     * Returns false when the press was used here (closing search first, else ending multi-select
     * on the tracks page) and true when the caller should go on with its own back handling.
     */
    public boolean onBackPressed() {
        if(searchView.isSearchOpen()){
            searchView.closeSearch();
            return false;
        }
        if(viewPager.getCurrentItem() == 1 && trackFragment.isSelected){
            trackFragment.closeMultiSelect();
            return false;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // No adapter means the pager was never attached, either because permission is missing or
        // because a new view was built. The spinner is shown when returning to a non-zero tab, and
        // onPageSelected hides it. The load runs after 10 ms through a Handler on this thread's
        // looper.
        if(viewPager.getAdapter()==null){
            // to handle first time
            if(App.lastIndex != 0)progressbar.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getDataIfHavePermission();
                }
            },10);
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static callbacks hold this fragment and its activity, so they are dropped with it.
        permissionCallbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item 0 is the search item handed to the search view and item 1 follows showOptions.
        // Search shows only when options are on, the page is not 0 and the page has data; e.g. on
        // artists (index 2) with no artists it stays hidden.
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem item = menu.getItem(0);
        menu.getItem(1).setVisible(showOptions);
        item.setVisible(showOptions && App.lastIndex!=0 && searchOption);
        searchView.setMenuItem(item);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The home arrow is routed to the activity's back handling; the folder item goes to the
        // host listener. Both fall through to super for the return value.
        if (item.getItemId() == android.R.id.home) {
            activity.onBackPressed();
        } else if(item.getItemId() == R.id.action_folder) {
            listener.launchFolderFragment();
        }
        return super.onOptionsItemSelected(item);
    }

    public void updatePlaylist() {
        if(playlistFragment!=null)playlistFragment.playlistCreated();
    }

    // Adapter for view pager
    private class MainPagerAdapter extends FragmentPagerAdapter {
        public MainPagerAdapter(@NonNull FragmentManager fm) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Returns the fields from onCreate, not new instances, so the pager and the search and
            // page listeners work on the same objects; positions must stay in step with those
            // switches.
            switch (position) {
                case 0:
                    return playlistFragment;
                case 1:
                    return trackFragment;
                case 2:
                    return artistFragment;
                case 3:
                    return albumFragment;
            }
            // Cannot be reached while getCount returns 4.
            return new MaxTrackFragment();
        }
        @Override
        public int getCount() {
            return 4;
        }
        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // The default title serves position 2, the only index not in the switch.
            String title = "Artists";
            switch (position) {
                case 0:
                    title = "Playlists";break;
                case 1:
                    title = "Songs";break;
                case 3:
                    title = "Albums";break;
            }
            return title;
        }
    }

    public void closeMultiSelect(){
        // Only acts while the tracks page is showing.
        if(viewPager.getCurrentItem()==1)trackFragment.closeMultiSelect();
    }

    public void showOptions() {
        showOptions=true;
        // Rebuilding the menu applies the new showOptions value at once; the same holds in
        // hideOptions.
        activity.invalidateOptionsMenu();
    }

    public void hideOptions() {
        showOptions=false;
        activity.invalidateOptionsMenu();
    }
}
