/*
 * Hosts every screen of the app in one fragment container, together with a now-playing bottom
 * sheet that has a compact peek strip, a queue sheet with a drag-and-swipe list, a navigation
 * drawer and a multi-select action bar. Playback is driven through MaxMediaPlayerService: when it
 * is not bound the activity writes the queue and index to MaxStorageUtil, then starts and binds
 * the service through App.serviceConnection; when it is bound the activity sends action intents,
 * the PlayNewAudio broadcast, or setDatas calls. The service reports song changes and play state
 * back through broadcastReceiver, which refreshes the sheet, the seek bar and the MaxTrialFragment
 * screen. The queue is stored in two orders, plain and shuffled, and the SHUFFLE1 preference picks
 * the active one; songModels and the static adapter mirror it. Loading the queue waits for the
 * first layout of the peek view, because collapsing the sheet needs that view's measured height. A
 * 100 ms progress loop then runs until onDestroy.
 */
package comm.mxbst.vlmampeql.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeRecyclerView;
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemDragListener;
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemSwipeListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import comm.mxbst.vlmampeql.App;
import comm.mxbst.vlmampeql.InstalledSourceCheck;
import comm.mxbst.vlmampeql.R;
import comm.mxbst.vlmampeql.adapter.MaxCurrentListAdapter;
import comm.mxbst.vlmampeql.database.MaxDatabaseHelper;
import comm.mxbst.vlmampeql.fragments.MaxArtistSongListFragment;
import comm.mxbst.vlmampeql.fragments.MaxBoosterFragment;
import comm.mxbst.vlmampeql.fragments.MaxCreatePlaylistFragment;
import comm.mxbst.vlmampeql.fragments.MaxFavFragment;
import comm.mxbst.vlmampeql.fragments.MaxFolderFragment;
import comm.mxbst.vlmampeql.fragments.MaxFragmentFilter;
import comm.mxbst.vlmampeql.fragments.MaxMainFragment;
import comm.mxbst.vlmampeql.fragments.MaxPrivacyFragment;
import comm.mxbst.vlmampeql.fragments.MaxRecentFragment;
import comm.mxbst.vlmampeql.fragments.MaxTrialFragment;
import comm.mxbst.vlmampeql.interfaces.MaxMultiSelectCallbacks;
import comm.mxbst.vlmampeql.interfaces.MaxOnAlbumOptionsClicked;
import comm.mxbst.vlmampeql.interfaces.MaxOnSingleSongClicked;
import comm.mxbst.vlmampeql.interfaces.MaxQueueItemClickListener;
import comm.mxbst.vlmampeql.model.MaxAlbumModel;
import comm.mxbst.vlmampeql.model.MaxArtistModel;
import comm.mxbst.vlmampeql.model.MaxFolderModel;
import comm.mxbst.vlmampeql.model.MaxPlaylistModel;
import comm.mxbst.vlmampeql.model.MaxSongModel;
import comm.mxbst.vlmampeql.service.MaxMediaPlayerService;
import comm.mxbst.vlmampeql.service.MaxVolumeBoosterService;
import comm.mxbst.vlmampeql.utils.MaxAppRater;
import comm.mxbst.vlmampeql.utils.MaxDebouncedOnClickListener;
import comm.mxbst.vlmampeql.utils.MaxStorageUtil;
import comm.mxbst.vlmampeql.utils.MaxUtil;
import comm.mxbst.vlmampeql.views.MaxLockedBottomSheetBehaviour;

import de.mrapp.android.dialog.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The interface methods below are the callbacks this activity serves.
 * EasyPermissions.PermissionCallbacks receives RECORD_AUDIO results, which
 * onRequestPermissionsResult forwards only for RECORD_AUDIO_PERMISSION.
 */
public class MaxMainActivity extends AppCompatActivity implements MaxOnSingleSongClicked,
        MaxMultiSelectCallbacks,
        MaxOnAlbumOptionsClicked, MaxQueueItemClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * Songs picked in multi-select mode. addToSelect and removeFromSelect grow and shrink it,
     * showOptions clears it, and the four multi-select buttons act on it.
     */
    private ArrayList<MaxSongModel> multiSelectSongs = new ArrayList<>();
    DragDropSwipeRecyclerView current_list;
    View queue_bottom_sheet;
    BottomSheetBehavior queue_behaviour;
    ImageView repeat;
    MaterialButton clear;
    View fav_multi_select, delete_multi_select, share_multi_select, more_multi_select;
    ImageView fav_multi_select_img;
    /**
     * Static queue adapter. It is assigned only in the first global layout pass, so every queue
     * method here that calls it relies on that pass having run.
     */
    public static MaxCurrentListAdapter adapter;
    /**
     * In-memory copy of the queue in the active order. Most operations replace it with a fresh
     * list read from storage or from the adapter, rather than editing it in place.
     */
    ArrayList<MaxSongModel> songModels = new ArrayList<>();
    MaxStorageUtil storage;
    /**
     * Request code that marks RECORD_AUDIO requests. onRequestPermissionsResult uses it to decide
     * whether results go to this activity or to MaxTrialFragment.
     */
    private static final int RECORD_AUDIO_PERMISSION = 102;
    public static final String[] audioPermission = {Manifest.permission.RECORD_AUDIO};
    View parent;
    BottomSheetBehavior now_playing;
    /**
     * Created on the main thread during construction, so every delayed post here, including the
     * progress loop, runs on the UI thread.
     */
    Handler handler = new Handler();
    View now_playing_layout;
    View peekView1;
    ImageView play_image1;
    /**
     * Public static link to the bound service. The activity reads it to push queue changes with
     * setDatas, and nulls it after stopping the service on clear and in onDestroy.
     */
    public static MaxMediaPlayerService player;
    /**
     * Decides, in every playback method, between starting and binding a new service and talking to
     * the running one. The activity resets it to false when it unbinds.
     */
    public static boolean serviceBound = false;
    LinearLayout bottom_sheet_body, peekView;
    MediaPlayer mediaplayer;
    /**
     * Last play state reported by the SONG_ACTION1 broadcast. performPlayPause reads it to choose
     * between sending pause and sending play.
     */
    boolean isPlaying = false;
    TextView peek_name, peek_artist, bottom_sheet_song_title, bottom_sheet_song_artist, player_start_time, player_end_time;
    ImageView peek_image, peek_play_bg;
    ImageView shuffle, prev, play_image, next, peek_play, peek_next, peek_prev;
    SeekBar bottom_sheet_seekbar;
    /**
     * Position of the current song in songModels. -1 means there is none, which the first layout
     * pass checks before it shows the sheet.
     */
    public static int index = 0;
    SharedPreferences sharedPreferences;
    ProgressBar progressbar;
    MaxSongModel currentSong;
    ImageView bottom_sheet_image, bottom_sheet_back, bottom_sheet_more, bottom_sheet_fav_img;
    View peek_bg;
    View multi_select_options;
    MaxDatabaseHelper maxDatabaseHelper;
    ArrayList<MaxPlaylistModel> playlists = new ArrayList<>();
    MaterialDialog playlistDialog;
    /**
     * -1 means the peek view has not been measured yet. The first layout pass stores the real
     * height and runs the one-time queue setup, and collapseBottomSheet later restores this
     * height.
     */
    private int peekHeight = -1;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Index of the drawer item to mark as checked. selectNavMenu compares each of the first four
     * items against it.
     */
    private int navSelected = 0;
    private byte[] img;
    View touchIntercepter;
    MaxTrialFragment trialFragment;
    MaxMainFragment mainFragment;
    View song_list;
    /**
     * Value returned by storage.deleteFromList after a swipe-delete in shuffle mode. The Undo
     * action hands it to storage.restoreAudio. It starts at -1.
     */
    private int deletedFromIndex = -1;
    /**
     * The service's MediaPlayer, fetched again 100 ms after each song-change broadcast. The seek
     * bar listener and calculateProgress read position and duration from it.
     */
    public static MediaPlayer serviceMediaPlayer;
    public static ArrayList<String> names = new ArrayList<>();
    public static int audioSessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing the translucent flag and making the status bar transparent on Lollipop and
        // later, together with the layout flags below, lets content draw behind the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_main);

        final InstalledSourceCheck check = new InstalledSourceCheck();
        check.checkFirstRun(this);

        // Stable fullscreen layout with sticky immersive mode. The same flags are set again in
        // onResume, onConfigurationChanged and onWindowFocusChanged, because the system can reset
        // them.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        mediaplayer = new MediaPlayer();

        mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // If RECORD_AUDIO is already granted, startBooster starts the booster service and, 50 ms
        // later, shows MaxTrialFragment. Otherwise it asks for the permission, and
        // onPermissionsGranted calls it again once the user grants it.
        startBooster();

        mainFragment = new MaxMainFragment();
        storage = new MaxStorageUtil(this);
        peekView = findViewById(R.id.peekView);
        now_playing_layout = findViewById(R.id.now_playing);
        bottom_sheet_body = findViewById(R.id.bottom_sheet_body);
        bottom_sheet_seekbar = findViewById(R.id.bottom_sheet_seekbar);
        peek_name = findViewById(R.id.peek_name);
        peek_artist = findViewById(R.id.peek_artist);
        bottom_sheet_song_title = findViewById(R.id.bottom_sheet_song_title);
        bottom_sheet_song_artist = findViewById(R.id.bottom_sheet_song_artist);
        shuffle = findViewById(R.id.shuffle);
        prev = findViewById(R.id.prev);
        play_image = findViewById(R.id.play_image);
        play_image1 = findViewById(R.id.play_image1);
        next = findViewById(R.id.next);
        repeat = findViewById(R.id.repeat);
        peek_play = findViewById(R.id.peek_play);
        peek_next = findViewById(R.id.peek_next);
        peek_prev = findViewById(R.id.peek_prev);
        peek_image = findViewById(R.id.peek_image);
        progressbar = findViewById(R.id.progressbar);
        bottom_sheet_image = findViewById(R.id.bottom_sheet_image);
        bottom_sheet_back = findViewById(R.id.bottom_sheet_back);
        bottom_sheet_more = findViewById(R.id.bottom_sheet_more);
        bottom_sheet_fav_img = findViewById(R.id.bottom_sheet_fav_img);
        parent = findViewById(R.id.parent);
        current_list = findViewById(R.id.current_list);
        queue_bottom_sheet = findViewById(R.id.queue_bottom_sheet);
        clear = findViewById(R.id.clear);
        multi_select_options = findViewById(R.id.multi_select_options);
        fav_multi_select = findViewById(R.id.fav_multi_select);
        delete_multi_select = findViewById(R.id.delete_multi_select);
        share_multi_select = findViewById(R.id.share_multi_select);
        more_multi_select = findViewById(R.id.more_multi_select);
        fav_multi_select_img = findViewById(R.id.fav_multi_select_img);
        song_list = findViewById(R.id.song_list);
        touchIntercepter = findViewById(R.id.touchIntercepter);
        peekView1 = findViewById(R.id.peekView1);
        peek_bg = findViewById(R.id.peek_bg);
        player_start_time = findViewById(R.id.player_start_time);
        player_end_time = findViewById(R.id.player_end_time);
        peek_play_bg = findViewById(R.id.peek_play_bg);
        drawerLayout = findViewById(R.id.drawerLayout);
        navigationView = findViewById(R.id.navigationView);


        maxDatabaseHelper = new MaxDatabaseHelper(this);

        // Private preferences that hold the SHUFFLE1 flag and the REPEAT1 state, both read and
        // written throughout this class.
        sharedPreferences = getSharedPreferences("MaxMySharedPref", Context.MODE_PRIVATE);

        // The two service actions handled by broadcastReceiver: play-state changes and song
        // changes.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("comm.mxbst.vlmampeql.SONG_ACTION1");
        intentFilter.addAction("comm.mxbst.vlmampeql.ACTION_SONG_CHANGE1");
        // This receiver is unregistered in onDestroy. Since Android 13 it must say who may reach it:
        // only the app's own service broadcasts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, intentFilter);
        }

        // The queue sheet starts hidden with a zero peek height, so it appears only when song_list
        // expands it.
        now_playing = BottomSheetBehavior.from(now_playing_layout);
        queue_behaviour = BottomSheetBehavior.from(queue_bottom_sheet);
        queue_behaviour.setState(BottomSheetBehavior.STATE_HIDDEN);
        queue_behaviour.setFitToContents(true);
        queue_behaviour.setPeekHeight(0);
        // Locked closed so the drawer cannot be swiped open. openDrawer opens it from code,
        // onDrawerOpened unlocks it so the user can swipe it shut, and onDrawerClosed locks it
        // again.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // Asking the decor view to apply insets again makes the layout re-measure them now
                // that the status bar is no longer translucent. On the MaxTrialFragment screen,
                // the status bar then gets the dark primary color of the theme at
                // trialFragment.theme.
                getWindow().getDecorView().requestApplyInsets();
                if (getFragment() instanceof MaxTrialFragment) {
                    getWindow().setStatusBarColor(App.maxThemeModels.get(trialFragment.theme).getColorPrimaryDark());
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // Handles drawer taps. It returns false so NavigationView does not mark the tapped item;
        // selectNavMenu does that from navSelected, which is 0 for home and 3 for privacy.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.home: {
                        navSelected = 0;
                        changeFragment(trialFragment);
                        selectNavMenu();
                    }
                    break;
                    case R.id.privacy:
                        onPrivacyClicked();
                        break;
                    case R.id.scan:
                        launchFolderSearch();
                        break;
                    case R.id.rate_us:
                        MaxAppRater.showRateDialog(MaxMainActivity.this,
                                R.layout.rate_us,
                                R.id.never,
                                R.id.remindme,
                                R.id.rate_now,
                                true);
                        break;
                    case R.id.share_app:
                        // Builds a plain-text share intent and opens a chooser. Any exception
                        // while starting it is caught, so the drawer still closes afterwards.
                        try {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(
                                    Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                            String appPackageName = "comm.mxbst.vlmampeql";
                            String shareMessage = "\nLet me recommend you this application\n\n";
                            shareMessage = shareMessage + "https://play.google.com/store/apps/details?id=" + appPackageName + "\n\n";
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            startActivity(Intent.createChooser(shareIntent, "choose one"));
                        } catch (Exception e) {
                            e.toString();
                        }
                        break;

                }
                drawerLayout.closeDrawer(Gravity.LEFT, true);
                return false;
            }
        });

        song_list.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                queue_behaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // When the now-playing sheet is fully open it paints the status bar and shows
        // touchIntercepter over the content. Collapsing hides touchIntercepter again and restores
        // the theme color when the booster screen is showing.
        now_playing.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

                switch (newState) {
                    case BottomSheetBehavior.STATE_EXPANDED: {

                        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                        touchIntercepter.setVisibility(View.VISIBLE);

                        break;
                    }

                    case BottomSheetBehavior.STATE_COLLAPSED: {
                        if (getFragment() instanceof MaxBoosterFragment) {
                            getWindow().setStatusBarColor(App.maxThemeModels.get(trialFragment.theme).getColorPrimaryDark());
                        }

                        touchIntercepter.setVisibility(View.GONE);
                    }

                    break;
                }
            }

            // Offset from the previous onSlide call. Comparing it with the new offset tells
            // whether the sheet is closing or opening.
            double lastSlide = 0;

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                Log.e("slide", slideOffset + "," + lastSlide);
                // While closing, the peek strip fades in as 1 - offset and the body fades out as
                // offset; at offset 0.3 that gives 0.7 and 0.3. While opening, both fade twice as
                // fast; at 0.3 that gives 0.4 and 0.6, and at 0.5 the body is fully opaque. The
                // strip is hidden past 0.5 when opening and shown again below 0.5 when closing.
                if (lastSlide - slideOffset > 0) {
                    if (slideOffset < 0.5) {
                        peekView.setVisibility(View.VISIBLE);
                    }
                    Log.e("here", "1");
                    peekView.setAlpha(1 - slideOffset);
                    bottom_sheet_body.setAlpha(slideOffset);
                } else {
                    if (slideOffset > 0.5) {
                        peekView.setVisibility(View.GONE);
                    }
                    Log.e("here", "2");
                    peekView.setAlpha(1 - (2 * slideOffset));
                    bottom_sheet_body.setAlpha(2 * slideOffset);
                }
                lastSlide = slideOffset;


            }
        });

        fav_multi_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If storage reports the whole selection as favourite, all of it is removed from
                // favourites; otherwise all of it is stored. The bar icon follows the new state,
                // and so does the sheet icon when the playing song is part of the selection.
                int favState = 0;
                if (storage.isFav(multiSelectSongs)) {

                    storage.removeFav(multiSelectSongs);
                    fav_multi_select_img.setImageResource(R.drawable.ic_favourite);
                    favState = 0;
                } else {
                    storage.storeFav(multiSelectSongs);
                    fav_multi_select_img.setImageResource(R.drawable.ic_favourite_fill);
                    favState = 1;
                }

                if (multiSelectSongs.contains(currentSong)) {
                    bottom_sheet_fav_img.setImageResource(favState == 0 ? R.drawable.ic_favourite : R.drawable.ic_favourite_fill);
                }

            }
        });

        // Opens a chooser that adds the selected songs to an existing playlist or starts a new one
        // with them. The multi-select bar is closed as soon as the dialog is shown.
        delete_multi_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A copy: closeMultiSelect below clears multiSelectSongs before a choice is made.
                final ArrayList<MaxSongModel> selected = new ArrayList<>(multiSelectSongs);
                playlists = maxDatabaseHelper.getPlaylists();
                // The first playlist is never offered, so the names array has size() - 1 slots and
                // a tap on position which maps back to which + 1. With three playlists, the names
                // come from entries 1 and 2, and which 0 edits entry 1. getPlaylists must return
                // at least one entry.
                String[] playlistNames = new String[playlists.size() - 1];
                for (int i = 1; i < playlists.size(); i++) {
                    playlistNames[i - 1] = playlists.get(i).getName();
                }

                MaterialDialog.Builder builder = new MaterialDialog.Builder(MaxMainActivity.this, R.style.PlaylistName);
                builder.setTitle("Choose Playlist");
                builder.setTitleTypeface(ResourcesCompat.getFont(MaxMainActivity.this, R.font.poppins_medium));
                builder.setItems(playlistNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Removing the songs and then adding them again moves any already present
                        // to the end, so each appears once. Playlist [A, B] plus selection [B, C]
                        // gives [A, B, C], and the stored song count becomes 3.
                        ArrayList<MaxSongModel> songModels = playlists.get(which + 1).getSongModels();
                        songModels.removeAll(selected);
                        songModels.addAll(selected);
                        playlists.get(which + 1).setSongModels(songModels);
                        playlists.get(which + 1).setNo_of_songs(songModels.size());
                        maxDatabaseHelper.editPlaylist(playlists.get(which + 1));
                        playlistDialog.dismiss();
                        Toast.makeText(MaxMainActivity.this, "Successfully added to playlist!", Toast.LENGTH_SHORT).show();
                        // Refreshes the main screen's playlist section if that screen is showing,
                        // so the new count appears there.
                        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof MaxMainFragment) {
                            ((MaxMainFragment) getSupportFragmentManager().findFragmentById(R.id.container)).updatePlaylist();
                        }
                        closeMultiSelect();

                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        playlistDialog.dismiss();

                    }
                });

                // Collapses an open now-playing sheet first so the create-playlist screen is not
                // covered, then opens that screen preloaded with the copied selection.
                builder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (now_playing.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                            collapseBottomSheet();
                        }

                        changeFragment(MaxCreatePlaylistFragment.getInstance(selected));
                        playlistDialog.dismiss();

                    }
                });

                playlistDialog = builder.create();
                // Dims the screen behind the dialog to 70 percent and colors the dialog window's
                // status bar to match the open sheet.
                playlistDialog.getWindow().getAttributes().dimAmount = 0.7f;
                playlistDialog.getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                playlistDialog.show();
                closeMultiSelect();
            }
        });

        share_multi_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaxUtil.shareMultipleSongs(MaxMainActivity.this, multiSelectSongs);
                closeMultiSelect();
            }
        });

        more_multi_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add to queue and Play all both work on new lists (onAddtoQueue and playSongs
                // copy), so clearing the selection right after each of them does not affect the
                // queued songs. The handler returns false for every item.
                PopupMenu popupMenu = new PopupMenu(MaxMainActivity.this, v);
                MenuInflater inflater = popupMenu.getMenuInflater();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {
                            case R.id.add_to_Queue:
                                onAddtoQueue(multiSelectSongs);
                                closeMultiSelect();
                                break;

                            case R.id.play_all:
                                onPlayAll(multiSelectSongs);
                                closeMultiSelect();
                                break;
                        }
                        return false;
                    }
                });
                inflater.inflate(R.menu.menu_list_options, popupMenu.getMenu());
                popupMenu.show();
            }
        });


        // Global layout listeners fire on every layout pass. The peekHeight guard makes this body
        // run only once, on the first pass where the strip has been measured.
        peekView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (peekHeight == -1) {

                    peekHeight = peekView.getHeight();


                    // In shuffle mode the playing song is found by comparing file paths (getData)
                    // with the stored current song. If nothing matches, index keeps its earlier
                    // value.
                    if (sharedPreferences.getBoolean("SHUFFLE1", false)) {
                        Log.e("sharedPrefrence", "heya");
                        songModels = storage.getSuffledSongs();
                        MaxSongModel storedCurrent = storage.getCurrent();
                        for (int i = 0; i < songModels.size(); i++) {
                            if (storedCurrent.getData().equals(songModels.get(i).getData())) {
                                index = i;
                                break;
                            }
                        }

                    } else {
                        Log.e("sharedPrefrence", "hey");
                        // Without shuffle, both the list and the index come straight from storage.
                        songModels = storage.loadAudio();
                        index = storage.loadAudioIndex();
                    }


                    adapter = new MaxCurrentListAdapter(MaxMainActivity.this, index, songModels, MaxMainActivity.this);

                    // With an empty queue or no index the sheet is collapsed to zero height.
                    // Otherwise the current song fills the sheet, the sheet collapses to the
                    // measured peek height, and the booster screen and the large artwork are
                    // updated.
                    if (songModels.isEmpty() || index == -1) {
                        hideBottomSheet();
                    } else {
                        currentSong = songModels.get(index);
                        changeBottomSheetData(songModels.get(index));
                        collapseBottomSheet();
                        if (trialFragment != null)
                            trialFragment.setSong(currentSong);
                        setUpBottomSheetImage();
                    }

                    // The list can be reordered by vertical dragging. Swiped rows keep full
                    // opacity while they move.
                    current_list.setLayoutManager(new LinearLayoutManager(MaxMainActivity.this));
                    current_list.setAdapter(adapter);
                    current_list.setOrientation(DragDropSwipeRecyclerView.ListOrientation.VERTICAL_LIST_WITH_VERTICAL_DRAGGING);
                    current_list.setReduceItemAlphaOnSwiping(false);

                    // Right-to-left removes the row and offers Undo. Left-to-right toggles the
                    // favourite and leaves the row in place. Any other direction returns false.
                    current_list.setSwipeListener(new OnItemSwipeListener<MaxSongModel>() {
                        @Override
                        public boolean onItemSwiped(int position, SwipeDirection direction, MaxSongModel item) {

                            // One-element array so the delayed runnables below can write the index
                            // they find while the variable stays effectively final.
                            final int[] playingIndex = {-1};

                            Log.e("swiped", "here");
                            if (direction == SwipeDirection.RIGHT_TO_LEFT) {
                                // The snackbar is built before the row is removed. Its Undo action
                                // puts the item back at the same position and, 500 ms later,
                                // rebuilds the queue from the adapter.
                                Snackbar.make(parent, "Song removed from List", Snackbar.LENGTH_LONG)
                                        .setAction("Undo", new MaxDebouncedOnClickListener() {
                                            @Override
                                            public void onClicked(View v) {

                                                adapter.insertItem(position, item);

                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {

                                                            adapter.notifyDataSetChanged();
                                                            // The undo rebuild finds the playing song by file
                                                            // path, keeping the last match, then pushes the list
                                                            // to a bound player and stores it in the active
                                                            // order. Any exception is logged, so a failed lookup
                                                            // leaves the list as the adapter shows it.
                                                            songModels = new ArrayList<>(adapter.getDataSet());
                                                            playingIndex[0] = -1;
                                                            for (int i = 0; i < songModels.size(); i++) {
                                                                if (songModels.get(i).getData().equals(currentSong.getData())) {
                                                                    playingIndex[0] = i;
                                                                }
                                                            }

                                                            if (serviceBound) {
                                                                player.setDatas(songModels, playingIndex[0]);
                                                            }

                                                            if (!sharedPreferences.getBoolean("SHUFFLE1", false)) {

                                                                storage.storeAudioIndex(playingIndex[0]);
                                                                storage.storeAudio(songModels);

                                                            } else {
                                                                storage.storeCurrent(songModels.get(playingIndex[0]));
                                                                storage.storeSuffledSongs(songModels);
                                                                // In shuffle mode the undo also hands the restored
                                                                // song and the index saved at deletion to
                                                                // storage.restoreAudio.
                                                                storage.restoreAudio(songModels.get(playingIndex[0]), deletedFromIndex);
                                                            }
                                                            index = playingIndex[0];
                                                            adapter.setCurrentIndex(index);

                                                        } catch (Exception e) {
                                                            Log.e("exception", "" + e.getMessage());
                                                        }
                                                    }
                                                }, 500);

                                            }
                                        }).show();
                                // The adapter drops the row at once. The rebuild of songModels,
                                // the index, the player and storage runs 100 ms later on a fresh
                                // Handler.
                                adapter.removeItem(position);
                                adapter.notifyDataSetChanged();

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        songModels = new ArrayList<>(adapter.getDataSet());
                                        playingIndex[0] = -1;
                                        for (int i = 0; i < songModels.size(); i++) {
                                            // The playing song is found by equals. If it was the
                                            // song swiped away, playingIndex stays -1 and then falls back
                                            // to 0.
                                            if (songModels.get(i).equals(currentSong)) {
                                                playingIndex[0] = i;
                                            }
                                        }

                                        if (playingIndex[0] < 0) {
                                            playingIndex[0] = 0;
                                        }

                                        // The rebuilt list is pushed to a bound player with the
                                        // corrected index, then written to the plain or the
                                        // shuffled slot depending on SHUFFLE1.
                                        adapter.setCurrentIndex(playingIndex[0]);

                                        if (serviceBound) {
                                            player.setDatas(songModels, playingIndex[0]);
                                        }

                                        if (!sharedPreferences.getBoolean("SHUFFLE1", false)) {

                                            storage.storeAudioIndex(playingIndex[0]);
                                            storage.storeAudio(songModels);

                                        } else {

                                            storage.storeCurrent(songModels.get(playingIndex[0]));
                                            storage.storeSuffledSongs(songModels);
                                            // storage.deleteFromList is passed the song at playingIndex.
                                            // Its result is kept in deletedFromIndex for a later
                                            // undo.
                                            deletedFromIndex = storage.deleteFromList(songModels.get(playingIndex[0]));
                                        }

                                        index = playingIndex[0];
                                    }
                                }, 100);
                                // This runs before the delayed rebuild, so it marks the previous
                                // index. The runnable sets the corrected one through its own
                                // setCurrentIndex call.
                                adapter.setCurrentIndex(index);

                                return true;

                            } else if (direction == SwipeDirection.LEFT_TO_RIGHT) {
                                // notifyDataSetChanged redraws the swiped row in place, then the
                                // favourite is toggled. Position -1 is passed because no list
                                // position is needed.
                                adapter.notifyDataSetChanged();
                                onFavouriteToggle(-1, item);
                                return true;
                            }
                            return false;
                        }

                    });


                    current_list.setDragListener(new OnItemDragListener<MaxSongModel>() {
                        @Override
                        public void onItemDragged(int previousPosition, int newPosition, MaxSongModel item) {
                            Log.e("dragged", "dragging");
                        }

                        @Override
                        public void onItemDropped(int initialPosition, int finalPosition, MaxSongModel item) {

                            adapter.notifyDataSetChanged();
                            songModels = new ArrayList<>(adapter.getDataSet());

                            int playingIndex = -1;
                            for (int i = 0; i < songModels.size(); i++) {
                                if (songModels.get(i).equals(currentSong)) {
                                    playingIndex = i;
                                }
                            }


                            if (serviceBound) {
                                player.setDatas(songModels, playingIndex);

                            }

                            if (!sharedPreferences.getBoolean("SHUFFLE1", false)) {

                                storage.storeAudioIndex(playingIndex);
                                storage.storeAudio(songModels);

                            } else {

                                storage.storeCurrent(songModels.get(playingIndex));
                                storage.storeSuffledSongs(songModels);

                            }

                            index = playingIndex;
                            adapter.setCurrentIndex(index);
                        }
                    });

                    // Starts the 100 ms progress loop once, after the queue and adapter exist.
                    // onDestroy removes it.
                    handler.postDelayed(calculateProgress, 100);
                }
            }
        });


        //favourite
        bottom_sheet_fav_img.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {

                // Toggles the favourite state of the song now playing, through the same path as a
                // swipe.
                onFavouriteToggle(-1, currentSong);

            }
        });


        // While the queue sheet is open, the now-playing sheet cannot be swiped if it uses
        // MaxLockedBottomSheetBehaviour. It becomes swipeable again when the queue is hidden or
        // collapsed.
        queue_behaviour.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    if (now_playing instanceof MaxLockedBottomSheetBehaviour) {
                        ((MaxLockedBottomSheetBehaviour) now_playing).setSwipeable(false);
                    }
                } else if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    if (now_playing instanceof MaxLockedBottomSheetBehaviour) {
                        ((MaxLockedBottomSheetBehaviour) now_playing).setSwipeable(true);
                    }
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    ((MaxLockedBottomSheetBehaviour) now_playing).setSwipeable(true);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        peekView1.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                // Tapping the strip expands the sheet, unless it is already expanded.
                if (now_playing.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    openBottomSheet();
                }
            }
        });

        // Both the large and the small play buttons go through performPlayPause, so they behave
        // the same.
        play_image1.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                performPlayPause();
            }
        });

        peek_play.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                performPlayPause();
            }
        });

        bottom_sheet_back.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                collapseBottomSheet();
            }
        });

        bottom_sheet_more.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {

                // The overflow menu acts on the song now playing: it adds it to a playlist or
                // shares it. The listener returns false for every item.
                PopupMenu popupMenu = new PopupMenu(MaxMainActivity.this, v);
                MenuInflater inflater = popupMenu.getMenuInflater();

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {
                            case R.id.add_to_playlist:
                                onAddtoPlaylist(currentSong);
                                break;

                            case R.id.share:
                                MaxUtil.shareSong(MaxMainActivity.this, currentSong);
                                break;
                        }
                        return false;
                    }
                });

                inflater.inflate(R.menu.bottom_sheet_menu, popupMenu.getMenu());
                popupMenu.show();

            }
        });

        // Clearing empties the stored queue, hides both sheets, turns shuffle off and drops the
        // current song, also from the booster screen's strip. A running player service is unbound and stopped, and the static player
        // fields are reset, so the next play starts a new service.
        clear.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(MaxMainActivity.this);
                builder.setMessage("Do you want to clear whole list?")
                        .setCancelable(true)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                storage.clearCachedAudioPlaylist();
                                queue_behaviour.setState(BottomSheetBehavior.STATE_HIDDEN);

                                hideBottomSheet();

                                songModels.clear();
                                sharedPreferences.edit().putBoolean("SHUFFLE1", false).apply();

                                currentSong = null;
                                if (trialFragment != null) {
                                    trialFragment.setSong(null);
                                    trialFragment.setPlayPause(false);
                                }

                                dialog.dismiss();
                                if (player != null) {
                                    if (serviceMediaPlayer != null) {
                                        // The service's player is reset before the unbind, so the
                                        // sound stops right away rather than when the service
                                        // finishes stopping.
                                        serviceMediaPlayer.reset();
                                    }

                                    getApplicationContext().unbindService(App.serviceConnection);
                                    //service is active
                                    player.stopSelf();
                                    serviceBound = false;
                                    player = null;

                                }

                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                            }
                        });
                builder.show();

            }
        });

        // Restores the repeat icon from the stored REPEAT1 value. Accent color means on, white
        // means off, and the repeat-once drawable marks single-song repeat. Any other value leaves
        // the icon from the layout.
        String repeatstate = sharedPreferences.getString("REPEAT1","REPEAT_NONE");
        switch (repeatstate) {
            case "REPEAT_ALL1":
                repeat.setImageResource(R.drawable.ic_repeat);
                repeat.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                break;
            case "REPEAT_NONE":
                repeat.setImageResource(R.drawable.ic_repeat);
                repeat.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                break;
            case "REPEAT_ONE1":
                repeat.setImageResource(R.drawable.repeat_once);
                repeat.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                break;
        }

        bottom_sheet_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Seeks only on user drags. calculateProgress sets progress with fromUser false,
                // so its updates never seek back into the player. Progress is in milliseconds,
                // because the max is set from the song duration.
                if (fromUser && serviceMediaPlayer != null) {
                    serviceMediaPlayer.seekTo(progress);
                    if (player != null) {
                        player.updateMediaSession(isPlaying);
                        player.setSongPosition(progress);
                    }

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        shuffle.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                // Turning shuffle on asks storage for a new shuffled order; turning it off reloads
                // the plain order. The playing song is then located with indexOf, which gives -1
                // when it is absent or currentSong is null, and that index goes to the adapter and
                // a bound player.
                if (!sharedPreferences.getBoolean("SHUFFLE1", false)) {

                    songModels = storage.createNewShuffle();
                    sharedPreferences.edit().putBoolean("SHUFFLE1", true).apply();
                    shuffle.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);

                } else {

                    songModels = storage.loadAudio();
                    sharedPreferences.edit().putBoolean("SHUFFLE1", false).apply();
                    shuffle.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                }

                int listIndex = songModels.indexOf(currentSong);

                adapter.setDataSet(songModels);

                if (serviceBound) {
                    player.setDatas(songModels, listIndex);
                }

                index = listIndex;
                adapter.setCurrentIndex(index);

            }
        });

        // The large previous and next buttons share goPrev and goNext with the peek strip's
        // buttons.
        prev.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                goPrev();
            }
        });

        next.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                goNext();
            }
        });

        repeat.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {

                // Each tap moves REPEAT1 one step: none, then all, then one, then none again. The
                // toast and icon follow the step. An unknown stored value writes nothing.
                String repeatstate = sharedPreferences.getString("REPEAT1","REPEAT_NONE");
                SharedPreferences.Editor editor = sharedPreferences.edit();

                switch (repeatstate) {
                    case "REPEAT_ALL1":
                        editor.putString("REPEAT1","REPEAT_ONE1");
                        Toast.makeText(MaxMainActivity.this, "Repeat one", Toast.LENGTH_SHORT).show();
                        repeat.setImageResource(R.drawable.repeat_once);
                        repeat.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                        break;
                    case "REPEAT_NONE":
                        editor.putString("REPEAT1","REPEAT_ALL1");
                        Toast.makeText(MaxMainActivity.this, "Repeat all", Toast.LENGTH_SHORT).show();
                        repeat.setImageResource(R.drawable.ic_repeat);
                        repeat.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                        break;
                    case "REPEAT_ONE1":
                        editor.putString("REPEAT1","REPEAT_NONE");
                        Toast.makeText(MaxMainActivity.this, "Repeat none", Toast.LENGTH_SHORT).show();
                        repeat.setImageResource(R.drawable.ic_repeat);
                        repeat.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                        break;
                }
                editor.apply();
            }
        });

        peek_next.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                goNext();
            }
        });

        peek_prev.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                goPrev();
            }
        });

    }

    /**
     * Starts the booster service and binds it through the application context with
     * App.boosterConnection. The booster screen is shown 50 ms later and gets the current song if
     * one is already known, since the first layout pass may set it earlier.
     */
    private void startBooster() {
        if (EasyPermissions.hasPermissions(MaxMainActivity.this, audioPermission)) {

            Intent recordAudioIntent = new Intent(App.appContext, MaxVolumeBoosterService.class);
            App.appContext.startService(recordAudioIntent);
            App.appContext.bindService(recordAudioIntent, App.boosterConnection, Context.BIND_AUTO_CREATE);

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    trialFragment = new MaxTrialFragment();
                    changeFragment(trialFragment);
                    if (currentSong != null)
                        trialFragment.setSong(currentSong);
                }
            }, 50);
        } else {
            // Without RECORD_AUDIO no screen is shown yet. The result comes back through
            // onRequestPermissionsResult to onPermissionsGranted or onPermissionsDenied.
            EasyPermissions.requestPermissions(MaxMainActivity.this, "Please grant permission to use app!", RECORD_AUDIO_PERMISSION,
                    audioPermission);
        }
    }

    private void selectNavMenu() {
        // Checks exactly one of the first four drawer items, the one at navSelected, and unchecks
        // the rest. The menu must have at least four items.
        for (int i = 0; i < 4; i++) {
            navigationView.getMenu().getItem(i).setChecked(i == navSelected);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Key presses go to the booster screen alone. When that screen does not exist yet, the
        // method returns false.
        return trialFragment != null && trialFragment.onKeyDown(keyCode, event);

    }

    private void closeMultiSelect() {
        // Asks the visible list screen to leave multi-select mode. For the main screen it calls
        // the mainFragment field, so that field must be the instance in the container, which
        // openSongs ensures.
        Fragment fragment = getFragment();
        if (fragment instanceof MaxMainFragment)
            mainFragment.closeMultiSelect();
        else if (fragment instanceof MaxRecentFragment)
            ((MaxRecentFragment) fragment).closeMultiSelect();
        else if (fragment instanceof MaxArtistSongListFragment)
            ((MaxArtistSongListFragment) fragment).closeMultiSelect();
    }

    private void changeBottomSheetData(MaxSongModel songModel) {

        // Fills the sheet and the peek strip with the song's texts and artwork.
        bottom_sheet_song_title.setText(songModel.getTitle());
        bottom_sheet_song_artist.setText(songModel.getArtist());

        peek_name.setText(songModel.getTitle());
        peek_artist.setText(songModel.getArtist());

        byte[] img = null;

        try {
            // Embedded artwork is read from the file and the retriever is released in finally even
            // when reading fails. Failures are printed and leave img null.
            MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
            try {
                metaRetriver.setDataSource(songModel.getData());
                img = metaRetriver.getEmbeddedPicture();
            } finally {
                metaRetriver.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (img != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
            peek_image.setImageBitmap(bitmap);
        } else {
            // Without embedded art, the album art URI is built from MaxUtil.sArtworkUri plus the
            // numeric album id. Picasso loads it and shows the logo while loading or on error.
            Uri uri = ContentUris.withAppendedId(MaxUtil.sArtworkUri, Long.parseLong(songModel.getAlbumid()));
            Picasso.with(this)
                    .load(uri)
                    .placeholder(R.drawable.logo)
                    .error(R.drawable.logo)
                    .noFade()
                    .into(peek_image);
        }

        // A TextView must be selected for marquee ellipsizing to scroll, so both title views are
        // selected here.
        bottom_sheet_song_title.setSelected(true);
        peek_name.setSelected(true);
        peek_name.setEnabled(true);

        bottom_sheet_fav_img.setImageResource(storage.isFav(songModel) ? R.drawable.ic_favourite_fill : R.drawable.ic_favourite);

        // Collapses to the peek strip only when the sheet is not expanded and neither the filter
        // screen nor the booster screen is showing. An open sheet stays open, and those two
        // screens keep their current peek state.
        if (now_playing.getState() != BottomSheetBehavior.STATE_EXPANDED &&
                !(getFragment() instanceof MaxFragmentFilter) && !(getFragment() instanceof MaxTrialFragment)) {
            collapseBottomSheet();
        }
    }


    /**
     * Loads the large artwork for songModels at index, the same way changeBottomSheetData loads
     * the small one, so index must be valid in songModels. The bytes are kept in the img field.
     */
    public void setUpBottomSheetImage() {

        //getting image
        img = null;
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(songModels.get(index).getData());
                img = mmr.getEmbeddedPicture();
            } finally {
                mmr.release();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (img != null) {

            bottom_sheet_image.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));

        } else {

            Uri uri = ContentUris.withAppendedId(MaxUtil.sArtworkUri, Long.parseLong(songModels.get(index).getAlbumid()));
            Picasso.with(this)
                    .load(uri)
                    .placeholder(R.drawable.logo)
                    .error(R.drawable.logo)
                    .noFade()
                    .into(bottom_sheet_image);

        }
    }

    private void setPlayPause(boolean playing) {
        // Shows the play icon while paused and the pause icon while playing, on both the sheet and
        // the peek strip.
        play_image.setImageResource(!playing ? R.drawable.play : R.drawable.pause);
        peek_play.setImageResource(!playing ? R.drawable.play : R.drawable.pause);
    }

    @Override
    public void performPlayPause() {
        // Not bound: starts the service, as a foreground service from Android O on, with the seek
        // bar position as the start point, and binds it through App.serviceConnection.
        if (!serviceBound) {
            Log.e("button", "here 4");
            Intent playerIntent = new Intent(getApplicationContext(), MaxMediaPlayerService.class);
            playerIntent.putExtra("comm.mxbst.vlmampeql.SONG_POSITION1", bottom_sheet_seekbar.getProgress());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(playerIntent);
            } else {
                startService(playerIntent);
            }
            //bind activity to service
            getApplicationContext().bindService(playerIntent, App.serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Log.e("button", "here");
            // Bound with data loaded: pauses when playing, otherwise resumes from the seek bar
            // position. If the player reports the end of the list, the stored index is reset to 0
            // and PlayNewAudio restarts from the first song. In that case the intent started below
            // carries no action.
            if (player.isDataLoaded()) {

                Intent playIntent = new Intent(App.appContext, MaxMediaPlayerService.class);
                if (isPlaying) {
                    Log.e("button", "here 2");
                    playIntent.setAction("comm.mxbst.vlmampeql.ACTION_PAUSE");

                } else {
                    if (player.isLastReached()) {
                        Log.e("lastReaced", "yes");
                        storage.storeAudioIndex(0);
                        sendBroadcast(new Intent("comm.mxbst.vlmampeql.PlayNewAudio"));

                    } else {
                        playIntent.setAction("comm.mxbst.vlmampeql.ACTION_PLAY");
                        playIntent.putExtra("comm.mxbst.vlmampeql.SONG_POSITION1", bottom_sheet_seekbar.getProgress());

                    }
                }


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(playIntent);
                } else {
                    startService(playIntent);
                }

            } else {
                Log.e("button", "here 3");
                // Bound but the player has no data yet, so PlayNewAudio is broadcast to make it
                // load the stored queue.
                sendBroadcast(new Intent("comm.mxbst.vlmampeql.PlayNewAudio"));
            }
        }
    }

    @Override
    public void goPrev() {

        if (!serviceBound) {

            // Not bound: the stored index steps back and wraps from the first song to the last.
            // With 5 songs, index 0 becomes 4. Then the service is started and bound.
            if (storage.loadAudioIndex() > 0) {
                storage.storeAudioIndex(storage.loadAudioIndex() - 1);
            } else {
                storage.storeAudioIndex(storage.loadAudio().size() - 1);
            }

            Log.e("button", "here 4");
            Intent playerIntent = new Intent(getApplicationContext(), MaxMediaPlayerService.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(playerIntent);
            } else {
                startService(playerIntent);
            }
            //bind activity to service
            getApplicationContext().bindService(playerIntent, App.serviceConnection, Context.BIND_AUTO_CREATE);
        } else {

            // Bound: the running service receives the previous-track action directly.
            Intent playbackAction = new Intent(this, MaxMediaPlayerService.class);
            playbackAction.setAction("comm.mxbst.vlmampeql.ACTION_PREVIOUS");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(playbackAction);
            } else {
                startService(playbackAction);
            }

        }

    }

    @Override
    public void goNext() {

        if (!serviceBound) {
            Log.e("button", "here 4");

            // Not bound: the stored index steps forward and wraps from the last song to the first.
            // With 5 songs, index 4 becomes 0. Then the service is started and bound.
            if (storage.loadAudioIndex() < storage.loadAudio().size() - 1) {
                storage.storeAudioIndex(storage.loadAudioIndex() + 1);

            } else {

                storage.storeAudioIndex(0);
            }

            Intent playerIntent = new Intent(getApplicationContext(), MaxMediaPlayerService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(playerIntent);
            } else {
                startService(playerIntent);
            }
            //bind activity to service
            getApplicationContext().bindService(playerIntent, App.serviceConnection, Context.BIND_AUTO_CREATE);
        } else {

            Intent playbackAction = new Intent(this, MaxMediaPlayerService.class);
            playbackAction.setAction("comm.mxbst.vlmampeql.ACTION_NEXT");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(playbackAction);
            } else {
                startService(playbackAction);
            }

        }

    }

    private void changeFragment(Fragment fragment) {
        // Each screen change replaces the container and goes on the back stack, so the back
        // button's default handling returns to the previous screen.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack("")
                .commit();
    }

    private Fragment getFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    public void showOptions() {
        // Leaves multi-select mode: the selection is emptied, the action bar is hidden, and the
        // main screen, if showing, restores its own options.
        multiSelectSongs.clear();
        multi_select_options.setVisibility(View.GONE);

        if (getFragment() instanceof MaxMainFragment)
            mainFragment.showOptions();
    }

    @Override
    public void hideOptions() {
        // Enters multi-select mode by showing the action bar and hiding the main screen's own
        // options.
        multi_select_options.setVisibility(View.VISIBLE);
        if (getFragment() instanceof MaxMainFragment)
            mainFragment.hideOptions();
    }

    @Override
    public void addToSelect(MaxSongModel songModel) {
        multiSelectSongs.add(songModel);
        // The heart icon shows whether storage counts the whole current selection as favourite, so
        // it can change with each song added or removed.
        fav_multi_select_img.setImageResource(storage.isFav(multiSelectSongs) ? R.drawable.ic_favourite_fill : R.drawable.ic_favourite);
    }

    @Override
    public void removeFromSelect(MaxSongModel songModel) {
        multiSelectSongs.remove(songModel);
        fav_multi_select_img.setImageResource(storage.isFav(multiSelectSongs) ? R.drawable.ic_favourite_fill : R.drawable.ic_favourite);
    }

    @Override
    public void onPlayAll(ArrayList<MaxSongModel> models) {
        playSongs(models);
    }

    private void playSongs(ArrayList<MaxSongModel> models) {

        // Both branches make the given songs the whole queue, written to the plain and the
        // shuffled slot with index 0 and the first song as current. models must not be empty. Not
        // bound: starts and binds the service. Bound: PlayNewAudio switches the running player to
        // the new queue.
        if (!serviceBound) {
            songModels = new ArrayList<>(models);
            storage.storeAudio(songModels);
            storage.storeAudioIndex(0);
            storage.storeSuffledSongs(songModels);
            storage.storeCurrent(songModels.get(0));

            Intent intent = new Intent(getApplicationContext(), MaxMediaPlayerService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            adapter.setDataSet(songModels);
            adapter.notifyDataSetChanged();
            getApplicationContext().bindService(intent, App.serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            songModels = new ArrayList<>(models);
            storage.storeAudio(songModels);
            storage.storeAudioIndex(0);
            storage.storeSuffledSongs(songModels);
            storage.storeCurrent(songModels.get(0));
            adapter.setDataSet(songModels);
            adapter.notifyDataSetChanged();
            sendBroadcast(new Intent("comm.mxbst.vlmampeql.PlayNewAudio"));
        }


    }

    @Override
    public void onAddtoQueue(ArrayList<MaxSongModel> models) {
        // A copy is passed because mergeIntoQueue removes entries from the incoming list,
        // which would otherwise change the caller's selection.
        addToQueue(new ArrayList<>(models), 0);
    }

    private void addToQueue(ArrayList<MaxSongModel> models, int position) {

        if (!serviceBound) {

            // The plain stored order always gets the new songs. The shuffled order gets them too,
            // but only while shuffle is on. The adapter shows whichever list was written last, so
            // the screen matches the active mode, and the stored index follows the playing song
            // in it.
            songModels = storage.loadAudio();
            if (songModels == null) songModels = new ArrayList<>();

            songModels = mergeIntoQueue(songModels, models);
            storage.storeAudio(songModels);

            if (sharedPreferences.getBoolean("SHUFFLE1", false)) {

                songModels = storage.getSuffledSongs();
                if (songModels == null) songModels = new ArrayList<>();

                songModels = mergeIntoQueue(songModels, models);
                storage.storeSuffledSongs(songModels);

            }
            // indexOf gives -1 when the playing song is not in the list, for example after the
            // queue was cleared. With [A, B] playing B and [C] added, the list becomes [A, B, C]
            // and the stored index is 1.
            storage.storeAudioIndex(songModels.indexOf(currentSong));

            adapter.setDataSet(songModels);
            adapter.notifyDataSetChanged();
        } else {
            songModels = storage.loadAudio();
            if (songModels == null) songModels = new ArrayList<>();

            songModels = mergeIntoQueue(songModels, models);
            storage.storeAudio(songModels);

            if (sharedPreferences.getBoolean("SHUFFLE1", false)) {

                songModels = storage.getSuffledSongs();
                if (songModels == null) songModels = new ArrayList<>();

                songModels = mergeIntoQueue(songModels, models);
                storage.storeSuffledSongs(songModels);

            }
            storage.storeAudioIndex(songModels.indexOf(currentSong));

            adapter.setDataSet(songModels);
            adapter.notifyDataSetChanged();

        }

    }

    /**
     * Merges incoming onto the end of queue and returns queue. Both lists are
     * changed in place. An incoming song that is already queued is removed from its old spot, so
     * it ends up once, at the end. The song now playing is the exception: it keeps its place in
     * the queue and is dropped from the incoming list instead. Example: queue [A, B, C] with B
     * playing and incoming [B, C, D] gives [A, B, C, D]. C moves to the end, B stays at index 1
     * and D is appended.
     */
    private ArrayList<MaxSongModel> mergeIntoQueue(ArrayList<MaxSongModel> queue, ArrayList<MaxSongModel> incoming) {

        int playingPosition = -1;

        for (int i = 0; i < incoming.size(); i++) {

            if (queue.contains(incoming.get(i))) {
                if (!incoming.get(i).equals(currentSong))
                    queue.remove(incoming.get(i));
                else {
                    playingPosition = i;

                }
            }
        }

        // playingPosition is the incoming position of the playing song. It is removed only after the loop,
        // because removing inside the loop would shift the positions still being walked. If that
        // song occurs more than once in incoming, only its last position is dropped.
        if (playingPosition != -1) {

            incoming.remove(playingPosition);

        }
        queue.addAll(incoming);
        return queue;
    }

    @Override
    public void OnSingleSongClicked(MaxSongModel songModel) {
        playSingleSong(songModel);
    }

    private void playSingleSong(MaxSongModel songModel) {

        Log.e("service123", "play Single Song");
        // Tapping the song already playing only shows a toast. Any other song moves to the end of
        // the plain list and becomes the stored index. With [A, B, C] and A tapped, the list is
        // [B, C, A] and the index is 2. In shuffle mode the shuffled list is changed the same way
        // and its last song becomes current.
        if (songModel.equals(this.currentSong)) {
            Toast.makeText(this, "Song already Playing!", Toast.LENGTH_SHORT).show();
        } else {
            if (!serviceBound) {
                Log.e("service123", "not bound");
                songModels = storage.loadAudio();
                if (songModels == null) songModels = new ArrayList<>();
                songModels.remove(songModel);
                songModels.add(songModel);
                int audioIndex = songModels.size() - 1;

                storage.storeAudio(songModels);
                storage.storeAudioIndex(audioIndex);

                if (sharedPreferences.getBoolean("SHUFFLE1", false)) {

                    songModels = storage.getSuffledSongs();
                    if (songModels == null) songModels = new ArrayList<>();
                    songModels.remove(songModel);
                    songModels.add(songModel);
                    audioIndex = songModels.size() - 1;

                    storage.storeSuffledSongs(songModels);
                    storage.storeCurrent(songModels.get(audioIndex));
                }

                adapter.setDataSet(songModels);
                adapter.notifyDataSetChanged();

                Intent intent = new Intent(getApplicationContext(), MaxMediaPlayerService.class);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }

                // Binding after the start makes the new service pick up the queue and index just
                // stored.
                getApplicationContext().bindService(intent, App.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                Log.e("service123", "bound");
                songModels = storage.loadAudio();
                if (songModels == null) songModels = new ArrayList<>();
                songModels.remove(songModel);
                songModels.add(songModel);
                int audioIndex = songModels.size() - 1;

                storage.storeAudio(songModels);
                storage.storeAudioIndex(audioIndex);

                if (sharedPreferences.getBoolean("SHUFFLE1", false)) {

                    songModels = storage.getSuffledSongs();
                    if (songModels == null) songModels = new ArrayList<>();
                    songModels.remove(songModel);
                    songModels.add(songModel);
                    audioIndex = songModels.size() - 1;

                    storage.storeSuffledSongs(songModels);
                    storage.storeCurrent(songModels.get(audioIndex));
                }

                adapter.setDataSet(songModels);
                adapter.notifyDataSetChanged();
                // Resets the saved position to 0 before PlayNewAudio, so the tapped song starts
                // from the beginning instead of where the previous one stopped.
                if (player != null) {
                    player.setSongPosition(0);
                }
                sendBroadcast(new Intent("comm.mxbst.vlmampeql.PlayNewAudio"));

            }
        }


    }

    @Override
    public void onAddtoPlaylist(MaxSongModel songModel) {
        // Single-song version of the multi-select chooser. The first playlist is skipped the same
        // way, and the song is moved to the end of the chosen playlist if it is already there.
        playlists = maxDatabaseHelper.getPlaylists();
        String[] playlistNames = new String[playlists.size() - 1];
        for (int i = 1; i < playlists.size(); i++) {
            playlistNames[i - 1] = playlists.get(i).getName();
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this, R.style.PlaylistName);
        builder.setTitle("Choose Playlist");
        builder.setTitleTypeface(ResourcesCompat.getFont(this, R.font.poppins_medium));
        builder.setItems(playlistNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                ArrayList<MaxSongModel> songModels = playlists.get(which + 1).getSongModels();
                songModels.remove(songModel);
                songModels.add(songModel);
                playlists.get(which + 1).setSongModels(songModels);
                playlists.get(which + 1).setNo_of_songs(songModels.size());
                maxDatabaseHelper.editPlaylist(playlists.get(which + 1));
                playlistDialog.dismiss();
                Toast.makeText(MaxMainActivity.this, "Successfully added to playlist!", Toast.LENGTH_SHORT).show();

                if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof MaxMainFragment) {
                    ((MaxMainFragment) getSupportFragmentManager().findFragmentById(R.id.container)).updatePlaylist();
                }

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                playlistDialog.dismiss();

            }
        });

        // Opens the create-playlist screen with just this song, after collapsing an open
        // now-playing sheet.
        builder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (now_playing.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    collapseBottomSheet();
                }

                ArrayList<MaxSongModel> songs = new ArrayList<>();
                songs.add(songModel);
                changeFragment(MaxCreatePlaylistFragment.getInstance(songs));

            }
        });

        playlistDialog = builder.create();
        playlistDialog.getWindow().getAttributes().dimAmount = 0.7f;
        playlistDialog.getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        playlistDialog.show();
    }

    /**
     * Polls every 100 ms. It updates the seek bar, the mini progress bar, the trial fragment and
     * the elapsed time, but only while playing. It reposts itself every time until onDestroy
     * removes it, and any exception is caught so that one failure does not end the loop.
     */
    Runnable calculateProgress = new Runnable() {
        @Override
        public void run() {
            if (serviceMediaPlayer != null) {
                try {
                    if (serviceMediaPlayer.isPlaying()) {
                        bottom_sheet_seekbar.setProgress(serviceMediaPlayer.getCurrentPosition());
                        progressbar.setProgress(serviceMediaPlayer.getCurrentPosition());
                        trialFragment.setTime(serviceMediaPlayer.getCurrentPosition(), serviceMediaPlayer.getDuration());
                        player_start_time.setText(MaxUtil.getStringTime(serviceMediaPlayer.getCurrentPosition()));
                    }
                } catch (Exception e) {

                }
            }
            handler.postDelayed(this, 100);
        }
    };

    private void collapseBottomSheet() {
        // Restores the height measured in the first layout pass before collapsing, because
        // hideBottomSheet sets the peek height to 0.
        now_playing.setPeekHeight(peekHeight);
        now_playing.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void hideBottomSheet() {
        // The sheet is never set to STATE_HIDDEN. It is collapsed to zero height instead, and
        // onLoaded checks for that zero to know whether the player is hidden.
        now_playing.setPeekHeight((int) MaxUtil.convertDpToPixel(0, this));
        now_playing.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void openBottomSheet() {
        now_playing.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onPlayNextClicked(MaxSongModel songModel) {
        // The song is removed first, then inserted right after the current song, whose index is
        // found after the removal. [A, B, C, D] with B playing and D chosen becomes [A, B, D, C].
        // [D, A, B] with B playing becomes [A, B, D]. If the current song is missing, indexOf
        // gives -1 and the song goes to position 0.
        if (songModel.equals(this.currentSong)) {
            Toast.makeText(this, "Song already Playing!", Toast.LENGTH_SHORT).show();
        } else {
            boolean shuffle = sharedPreferences.getBoolean("SHUFFLE1", false);

            storage.getCurrent();

            if (shuffle) {
                ArrayList<MaxSongModel> newList = storage.getSuffledSongs();
                newList.isEmpty();
                newList.remove(songModel);
                int currentIndex = newList.indexOf(this.currentSong);
                newList.add(currentIndex + 1, songModel);

                storage.storeSuffledSongs(newList);
                songModels.clear();
                songModels.addAll(newList);
            } else {
                ArrayList<MaxSongModel> newList = storage.loadAudio();
                newList.isEmpty();
                newList.remove(songModel);
                int currentIndex = newList.indexOf(this.currentSong);
                newList.add(currentIndex + 1, songModel);
                storage.storeAudio(newList);
                // Only the plain mode stores the current song's index. In shuffle mode the player
                // then gets whatever index storage already holds.
                storage.storeAudioIndex(currentIndex);
                songModels.clear();
                songModels.addAll(newList);

            }

            // A bound player gets the updated list straight from storage in the active order.
            if (serviceBound) {

                if (shuffle) {

                    player.setDatas(storage.getSuffledSongs(), storage.loadAudioIndex());

                } else {
                    player.setDatas(storage.loadAudio(), storage.loadAudioIndex());

                }

            }

            adapter.setDataSet(songModels);
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onAddtoQueue(MaxSongModel songModel) {
        // Moves the song to the end of the active list. In plain mode the current song's index is
        // found after removal and before the append. [A, B, C] with C playing and A queued becomes
        // [B, C, A] with stored index 1.
        if (songModel.equals(this.currentSong)) {
            Toast.makeText(this, "Song already Playing!", Toast.LENGTH_SHORT).show();
        } else {

            boolean shuffle = sharedPreferences.getBoolean("SHUFFLE1", false);
            storage.getCurrent();
            if (shuffle) {

                ArrayList<MaxSongModel> newList = storage.getSuffledSongs();
                newList.remove(songModel);
                newList.add(songModel);
                storage.storeSuffledSongs(newList);
                songModels.clear();
                songModels.addAll(newList);

            } else {

                ArrayList<MaxSongModel> newList = storage.loadAudio();
                newList.remove(songModel);
                int currentIndex = newList.indexOf(this.currentSong);

                newList.add(songModel);
                storage.storeAudio(newList);
                storage.storeAudioIndex(currentIndex);
                songModels.clear();
                songModels.addAll(newList);

            }

            adapter.setDataSet(songModels);
            adapter.notifyDataSetChanged();

            if (serviceBound) {
                if (shuffle) {

                    player.setDatas(storage.getSuffledSongs(), storage.loadAudioIndex());

                } else {
                    player.setDatas(storage.loadAudio(), storage.loadAudioIndex());

                }
            }
        }
    }


    /**
     * The navigation callbacks from here on each open a screen through changeFragment, so back
     * returns from them. MaxRecentFragment receives a numeric first argument that picks what it
     * lists.
     */
    @Override
    public void OnSingleAlbumClick(MaxAlbumModel albumModel) {

        changeFragment(MaxRecentFragment.getInstance(4, albumModel.getName()));

    }

    @Override
    public void onFavouriteToggle(int position, MaxSongModel songModel) {

        boolean fav;

        // Flips the stored favourite state and shows a toast. If this is the playing song, the
        // sheet's heart icon is updated, and an open favourites screen is told so it can update
        // its list.
        if (storage.isFav(songModel)) {
            fav = false;
            storage.removeFav(songModel);
        } else {
            fav = true;
            storage.storeFav(songModel);
        }
        Toast.makeText(this, fav ? "Song added to favorite" : "Song removed from favorite", Toast.LENGTH_SHORT).show();
        if (songModel.equals(this.currentSong))
            bottom_sheet_fav_img.setImageResource(fav ? R.drawable.ic_favourite_fill : R.drawable.ic_favourite);

        if (getFragment() instanceof MaxFavFragment) {
            ((MaxFavFragment) getFragment()).onFavToggle(songModel, fav);
        }

    }

    @Override
    public void onMoreClicked(MaxSongModel songModel) {

    }

    @Override
    public void onMultiSongsClear() {

    }


    @Override
    public void onPlaylistClicked(MaxPlaylistModel maxPlaylistModel) {
        changeFragment(MaxRecentFragment.getInstance(3, maxPlaylistModel));
    }

    @Override
    public void shareSingleSong(MaxSongModel model) {
        MaxUtil.shareSong(this, model);
    }

    @Override
    public void shareMultipleSongs(ArrayList<MaxSongModel> models) {

        MaxUtil.shareMultipleSongs(this, models);

    }

    @Override
    public void onArtistClicked(MaxArtistModel artistModel) {

        changeFragment(MaxArtistSongListFragment.getInstance(artistModel.getArtistName(), artistModel.getArtist_id()));

    }

    @Override
    public void onFolderClicked(MaxFolderModel folderModel) {
        if (getFragment() instanceof MaxFolderFragment) {
            ((MaxFolderFragment) getFragment()).closeSearch();
        }
        changeFragment(MaxRecentFragment.getInstance(7, folderModel.getFolderPath(), folderModel.getFolderName()));
    }

    @Override
    public void onCreatePlaylistClicked() {
        changeFragment(new MaxCreatePlaylistFragment());
    }

    @Override
    public void onPlaylistCreated() {
        // Tells the main screen to reload its playlists, then leaves the create screen through
        // onBackPressed, which still asks MaxCreatePlaylistFragment whether it may close.
        mainFragment.playlistCreated();
        Toast.makeText(this, "Playlist created successfully!", Toast.LENGTH_SHORT).show();
        onBackPressed();
    }

    @Override
    public void onPlaylistEdit(MaxPlaylistModel maxPlaylistModel) {
        changeFragment(MaxCreatePlaylistFragment.getInstance(maxPlaylistModel));
    }

    @Override
    public void onFavClicked() {
        changeFragment(new MaxFavFragment());
    }

    @Override
    public void onRecentlyAddedClicked() {
        changeFragment(MaxRecentFragment.getInstance(1));
    }

    @Override
    public void onRecentlyPlayedClicked() {
        changeFragment(MaxRecentFragment.getInstance(2));
    }

    @Override
    public void onFavRemoved(MaxSongModel songModel) {
        if (songModel.equals(this.currentSong))
            bottom_sheet_fav_img.setImageResource(R.drawable.ic_favourite);
    }

    @Override
    public void onPrivacyClicked() {
        navSelected = 3;
        changeFragment(new MaxPrivacyFragment());
        selectNavMenu();
    }

    @Override
    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    @Override
    public void onLoaded(int selected, boolean showPlayer) {

        // Each screen reports its drawer item and whether the player should show. The peek strip
        // is brought back only when the queue has songs and the strip is at zero height, and it is
        // hidden only if it is not already.
        navSelected = selected;
        selectNavMenu();

        if (showPlayer) {
            if (!songModels.isEmpty() && now_playing.getPeekHeight() == 0)
                collapseBottomSheet();
        } else {
            if (now_playing.getPeekHeight() != 0)
                hideBottomSheet();
        }

        // The filter screen pans when the keyboard opens so its input stays visible. Every other
        // screen leaves the layout unchanged.
        if (getFragment() instanceof MaxFragmentFilter) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

    }

    @Override
    public void launchFolderFragment() {
        changeFragment(new MaxFolderFragment());
    }

    @Override
    public void openSongs() {
        mainFragment = new MaxMainFragment();
        changeFragment(mainFragment);
    }

    @Override
    public void launchThemeSelector() {
        // Request code 21 marks the theme screen. onActivityResult looks for it to rebuild the
        // booster screen.
        Intent intent = new Intent(this, MaxThemeActivity.class);
        startActivityForResult(intent, 21);
    }

    @Override
    public void launchFolderSearch() {
        changeFragment(new MaxFragmentFilter());
    }

    @Override
    public void removeFromPlaylist(MaxSongModel songModel, int playlistId, int pos) {
        Log.e("pos", "" + pos);
        // The database reports whether the playlist became empty. The open playlist screen drops
        // the row at pos and, if the playlist is now empty, is popped off the back stack.
        boolean playlistNowEmpty = maxDatabaseHelper.removeFromPlaylist(songModel, playlistId);
        if (getFragment() instanceof MaxRecentFragment) {
            ((MaxRecentFragment) getFragment()).removeItem(pos);
            if (playlistNowEmpty)
                getSupportFragmentManager().popBackStack();
        }

    }

    @Override
    public void onItemClick(View view, int position) {

        // The tapped queue position is stored as the index first. Then either a new service is
        // started and bound, or PlayNewAudio makes the running one play that position.
        storage.storeAudioIndex(position);
        Log.e("itemClick", "" + position);

        if (!serviceBound) {
            Log.e("itemClick", "hello 1 ");
            Intent playerIntent = new Intent(getApplicationContext(), MaxMediaPlayerService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(playerIntent);
            } else {
                startService(playerIntent);
            }

            getApplicationContext().bindService(playerIntent, App.serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Log.e("itemClick", "hello 2");
            sendBroadcast(new Intent("comm.mxbst.vlmampeql.PlayNewAudio"));

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 21) {
            // A missing themeChanged extra counts as true. Detaching and reattaching the booster
            // screen rebuilds its view so it picks up the new theme.
            if (data != null && data.getBooleanExtra("themeChanged", true)) {
                getSupportFragmentManager().beginTransaction().detach(trialFragment).attach(trialFragment).commit();
            }
        } else if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {

            // Coming back from the app settings screen, which this class opens after a permanent
            // denial: an existing booster screen reopens its player, otherwise the RECORD_AUDIO
            // check runs again.
            if (trialFragment != null)
                trialFragment.openMusicPlayer();
            else {
                startBooster();
            }
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        startBooster();
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // A permanent denial sends the user to the app settings through AppSettingsDialog, whose
        // result returns to onActivityResult. Any other denial asks again at once.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {

            new AppSettingsDialog.Builder(this).build().show();
        } else {
            Log.e("onPermissionsDenied", "hello else");
            EasyPermissions.requestPermissions(MaxMainActivity.this, "Grant permission to use app!", RECORD_AUDIO_PERMISSION,
                    audioPermission);
        }
    }

    /**
     * RECORD_AUDIO_PERMISSION results go to this activity's callbacks. All other codes go to
     * MaxTrialFragment.storagePermissionCallbacks.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("onRequestPermission", "hola123");
        if (requestCode == RECORD_AUDIO_PERMISSION) {
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, MaxMainActivity.this);
        } else {
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, MaxTrialFragment.storagePermissionCallbacks);
        }

    }

    @Override
    public void onBackPressed() {

        // Back closes the open queue sheet first, then the open now-playing sheet. Only then does
        // the visible screen get a say. Screens that answer true let the default back pop the
        // stack, and the booster screen calls exitApp instead.
        if (queue_behaviour.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            queue_behaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (now_playing.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            now_playing.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            if (getFragment() instanceof MaxMainFragment) {
                if (mainFragment.onBackPressed())
                    super.onBackPressed();
            } else if (getFragment() instanceof MaxRecentFragment) {
                if (((MaxRecentFragment) getFragment()).onBackPressed())
                    super.onBackPressed();
            } else if (getFragment() instanceof MaxArtistSongListFragment) {
                if (((MaxArtistSongListFragment) getFragment()).onBackPressed())
                    super.onBackPressed();
            } else if (getFragment() instanceof MaxTrialFragment) {
                exitApp();
            } else if (getFragment() instanceof MaxFolderFragment) {
                if (((MaxFolderFragment) getFragment()).onBackPressed())
                    super.onBackPressed();
            } else if (getFragment() instanceof MaxFragmentFilter) {
                if (((MaxFragmentFilter) getFragment()).onBackPressed())
                    super.onBackPressed();
            } else if (getFragment() instanceof MaxCreatePlaylistFragment) {
                if (((MaxCreatePlaylistFragment) getFragment()).onBackPressed())
                    super.onBackPressed();
            } else {
                super.onBackPressed();
            }
        }
    }

    private void exitApp() {

        // Reads the rating prompt's counters, with 1 as the default count and 0 as the default
        // time when a key is missing.
        SharedPreferences prefs = getSharedPreferences("app_rater", Context.MODE_PRIVATE);

        int launch_count = 1;
        int never_count = 1;
        int rate_count = 1;
        Long date_firstLaunch = 0L;
        Long core_app_launch_time = 0L;

        launch_count = prefs.getInt("total_launch_count", 1);
        never_count = prefs.getInt("never_count", 1);
        rate_count = prefs.getInt("rate_count", 1);
        date_firstLaunch = prefs.getLong("first_launch_date_time", 0);
        core_app_launch_time = prefs.getLong("launch_date_time", 0);

        // The prompt appears when no first-launch time is stored. It also appears when at least
        // 86,400,000 ms, one day, have passed since the stored launch time and all three counters
        // are within their limits: a launch count of 3 with never and rate counts of 1 qualifies.
        // Otherwise the task goes to the background and the activity stays alive.
        if (date_firstLaunch == 0) {
            MaxAppRater.app_launched(
                    MaxMainActivity.this,
                    R.layout.rate_us,
                    R.id.never,
                    R.id.remindme,
                    R.id.rate_now);
        } else if (System.currentTimeMillis() >= core_app_launch_time + (86400L * 1000L) &&
                launch_count <= 5 && never_count <= 2 && rate_count <= 2) {
            MaxAppRater.app_launched(
                    MaxMainActivity.this,
                    R.layout.rate_us,
                    R.id.never,
                    R.id.remindme,
                    R.id.rate_now);
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // Sets the immersive flags again and lets an existing booster screen refresh its player
        // state.
        if (trialFragment != null)
            trialFragment.setMusic();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        }
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("here", "hello");
            // On a song change, the song and index from the intent become current and the song is
            // stored. Seek bar and progress maximums are set from the song's duration, which is
            // parsed as a long and cast to int, so durations up to 2,147,483,647 ms fit. The sheet
            // and the booster screen are then refreshed, and the song is recorded as recently
            // played.
            if (intent.getAction().equals("comm.mxbst.vlmampeql.ACTION_SONG_CHANGE1")) {

                currentSong = intent.getParcelableExtra("comm.mxbst.vlmampeql.CURRENT_SONG1");
                storage.storeCurrent(currentSong);
                index = intent.getIntExtra("comm.mxbst.vlmampeql.CURRENT_INDEX1", 0);
                bottom_sheet_seekbar.setMax((int) Long.parseLong(currentSong.getDuration()));
                progressbar.setMax((int) Long.parseLong(currentSong.getDuration()));
                trialFragment.setMax((int) Long.parseLong(currentSong.getDuration()));
                changeBottomSheetData(currentSong);
                trialFragment.setSong(currentSong);
                maxDatabaseHelper.updateRecentlyPlayed(currentSong);

                // player.getMediaPlayer() is read 100 ms later. serviceMediaPlayer is refreshed here,
                // and it is what the seek bar listener and the progress loop use.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (player != null) {
                            serviceMediaPlayer = player.getMediaPlayer();

                            if (serviceMediaPlayer != null) {

                                // The player's own duration replaces the stored one when its
                                // MediaPlayer is available. Otherwise the parsed song duration
                                // fills the end time too.
                                bottom_sheet_seekbar.setMax(serviceMediaPlayer.getDuration());
                                progressbar.setMax(serviceMediaPlayer.getDuration());
                                player_end_time.setText(MaxUtil.getStringTime(serviceMediaPlayer.getDuration()));
                                trialFragment.setMax(serviceMediaPlayer.getDuration());
                            } else {
                                bottom_sheet_seekbar.setMax((int) Long.parseLong(currentSong.getDuration()));
                                progressbar.setMax((int) Long.parseLong(currentSong.getDuration()));
                                player_end_time.setText(MaxUtil.getStringTime(Long.parseLong(currentSong.getDuration())));
                                trialFragment.setMax((int) Long.parseLong(currentSong.getDuration()));
                            }
                        }
                    }
                }, 100);

                // Marks the new index in the queue list and reloads the large artwork, which reads
                // songModels at that same index.
                adapter.setCurrentIndex(index);
                setUpBottomSheetImage();
            } else if (intent.getAction().equals("comm.mxbst.vlmampeql.SONG_ACTION1")) {

                // A missing play-state extra counts as playing. When playing, the loudness
                // enhancer is applied 200 ms later.
                isPlaying = intent.getBooleanExtra("comm.mxbst.vlmampeql.IS_PLAYING1", true);
                if (isPlaying) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            MaxVolumeBoosterService.setLoudnessEnhancer();

                        }
                    }, 200);
                }
                Log.e("playPause", isPlaying + "");
                setPlayPause(isPlaying);
                trialFragment.setPlayPause(isPlaying);
                // On pause, the seek bar position is saved in the service, so a later start
                // resumes at the same point.
                if (!isPlaying && player != null) {
                    player.setSongPosition(bottom_sheet_seekbar.getProgress());
                }
                adapter.setPlayPause(isPlaying);

            }

        }
    };

    public void touchIntercepter(View view) {
    }

    @Override
    protected void onDestroy() {
        // Unbinds and stops a bound player, ignoring unbind errors, and clears the static fields.
        // A booster that App marks as attached is stopped and unbound. The receiver is
        // unregistered last, and the progress loop is removed so it no longer touches these views.
        super.onDestroy();

        if (serviceBound) {

            try {
                getApplicationContext().unbindService(App.serviceConnection);
            } catch (Exception e) {

            }

            //service is active
            player.stopSelf();
            serviceBound = false;
            player = null;
        }

        if (App.boosterAttached) {

            try {
                getApplicationContext().stopService(new Intent(App.appContext, MaxVolumeBoosterService.class));
                getApplicationContext().unbindService(App.boosterConnection);

            } catch (Exception e) {

            }
            App.boosterAttached = false;
        }

        if (broadcastReceiver != null) {

            unregisterReceiver(broadcastReceiver);

        }
        handler.removeCallbacks(calculateProgress);


    }

}
