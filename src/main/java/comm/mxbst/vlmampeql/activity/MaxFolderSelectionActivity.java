/*
 * Lets the user pick one or more folders that contain audio tracks and hands their paths back to
 * the calling screen. On create, a background task queries the device's audio media store, keeps
 * each distinct parent folder of every track, then runs one more query per folder to get its track
 * count and the newest track's album id and path. Those results fill folderList, which the
 * multi-select adapter displays. The adapter's callback adds paths to and removes them from
 * folders. The done action returns that list as "selectedList" with RESULT_OK, while back or up
 * returns RESULT_CANCELED.
 */
package comm.mxbst.vlmampeql.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import comm.mxbst.vlmampeql.InstalledSourceCheck;
import comm.mxbst.vlmampeql.R;
import comm.mxbst.vlmampeql.adapter.MaxMutliSelectFolderAdapter;
import comm.mxbst.vlmampeql.interfaces.MaxFolderMultiSelectCallback;
import comm.mxbst.vlmampeql.model.MaxFolderModel;

import java.io.File;
import java.util.ArrayList;

public class MaxFolderSelectionActivity extends AppCompatActivity {
    Toolbar toolbar;
    /**
     * One entry per folder that yielded at least one track. It is filled on the background thread
     * and read only in onPostExecute, after doInBackground has returned.
     */
    ArrayList<MaxFolderModel> folderList = new ArrayList<>();
    /**
     * Distinct parent folders of every track, in the order first seen while walking tracks newest
     * first.
     */
    ArrayList<File> filesList = new ArrayList<>();
    View not_found;
    /**
     * Paths the adapter reports as selected. It starts empty and is returned unchanged by the done
     * action.
     */
    ArrayList<String> folders = new ArrayList<>();
    RecyclerView recyclerView;
    ProgressBar progressbar;
    MaxMutliSelectFolderAdapter adapter;
    private FrameLayout adContainerView;
    private AdManagerAdView adView;

    /**
     * Must run after setContentView, because it looks up ad_view_container to hold the new banner
     * view.
     */
    private void loadBannerAds() {
        MobileAds.initialize(this);
        adContainerView = findViewById(R.id.ad_view_container);
        adView = new AdManagerAdView(this);
        adView.setAdUnitId(getString(R.string.ad_manager_banner));
        adContainerView.addView(adView);
        loadBanner();
    }

    private void loadBanner() {
        AdManagerAdRequest adRequest =
                new AdManagerAdRequest.Builder().build();

        AdSize adSize = getAdSize();
        // The adaptive size is offered first, with the standard BANNER size as a second accepted
        // size.
        adView.setAdSizes(adSize, AdSize.BANNER);

        adView.loadAd(adRequest);
    }

    /**
     * Converts the screen width from pixels to density-independent units and asks for an anchored
     * adaptive banner of that width. For example, 1080 px at density 2.75 gives 392.7, which the
     * cast truncates to 392.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_selection);
        if (InstalledSourceCheck.showAds) {
            loadBannerAds();
        }
        toolbar = findViewById(R.id.toolbar);
        not_found = findViewById(R.id.not_found);
        recyclerView = findViewById(R.id.recyclerView);
        progressbar = findViewById(R.id.progressbar);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        setSupportActionBar(toolbar);
        final ActionBar bar = getSupportActionBar();
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeAsUpIndicator(R.drawable.search_view_back);
        // Starts the scan only after every view is bound, because onPreExecute and onPostExecute
        // use progressbar, recyclerView and not_found.
        new getData().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done_menu, menu);
        // Takes the first item of done_menu as the done action and tints its icon with the accent
        // color.
        MenuItem done = menu.getItem(0);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.done, null);
        drawable.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        done.setIcon(drawable);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            case R.id.done: {
                // With nothing selected, a toast is shown and the screen stays open.
                if (folders.isEmpty()) {
                    Toast.makeText(this, "Select atleast 1 folder to continue!", Toast.LENGTH_SHORT).show();
                } else {
                    Intent resultIntent = new Intent();
                    resultIntent.putStringArrayListExtra("selectedList", folders);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back and the up arrow both end here, so the caller gets RESULT_CANCELED and no list.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Queries run in doInBackground and touch only the lists. Views are changed only in
     * onPreExecute and onPostExecute.
     */
    private class getData extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("done", "start");
            progressbar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] pathProjection = {MediaStore.Audio.Media.DATA};
            // Newest-first order decides the order of filesList, and so the order of rows in the
            // list.
            Cursor cursor = getContentResolver().query(uri, pathProjection, null, null, MediaStore.Audio.Media.DATE_MODIFIED + " DESC");
            if (cursor.moveToFirst()) {
                do {
                    String trackPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    File file = new File(trackPath);
                    File parentFile = new File(file.getParent());
                    // File.equals compares paths, so each folder is kept once no matter how many
                    // tracks it holds. The check scans the whole list for every track.
                    if (!filesList.contains(parentFile)) {
                        filesList.add(parentFile);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            String[] projection = {MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.YEAR,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.DATE_MODIFIED};

            for (int i = 0; i < filesList.size(); i++) {
                // The LIKE pattern matches every track under this folder's path. The count
                // therefore includes tracks in nested folders too.
                Cursor folderTracks = getContentResolver().query(uri, projection, MediaStore.Audio.Media.DATA + " like ? ", new String[]{filesList.get(i).getPath() + "/%"}, MediaStore.Audio.Media.DATE_MODIFIED + " DESC");
                // A folder whose query returns no rows gets no entry. Otherwise the first row is
                // the most recently modified match, so its album id and path describe the newest
                // track.
                if (folderTracks.moveToFirst()) {
                    String albumId = folderTracks.getString(folderTracks.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    String firstsong = folderTracks.getString(folderTracks.getColumnIndex(MediaStore.Audio.Media.DATA));
                    // The folder's name is passed as both of the first two values. The count is
                    // the number of rows the LIKE query matched.
                    folderList.add(new MaxFolderModel(filesList.get(i).getName(), filesList.get(i).getName(), folderTracks.getCount(), albumId, firstsong, filesList.get(i).getPath()));
                }
                folderTracks.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.e("done", "here");
            progressbar.setVisibility(View.GONE);
            // The adapter is built only after the scan, and its callback is the only code that
            // changes folders.
            adapter = new MaxMutliSelectFolderAdapter(MaxFolderSelectionActivity.this, folderList, new MaxFolderMultiSelectCallback() {
                @Override
                public void addToSelect(String folderPath) {
                    folders.add(folderPath);
                }

                @Override
                public void removeFromSelect(String folderPath) {
                    folders.remove(folderPath);
                }
            });
            // An empty result hides the list and shows the not_found view instead.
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
