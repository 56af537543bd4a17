/*
 * Drives a volume boost screen with a seek bar bound to the system music stream, a rotary boost
 * dial, six preset buttons, a mute toggle and a mini player card for the current song. User
 * actions change AudioManager, send a level to MaxVolumeBoosterService.setVolume and save the
 * boost under "boost" in the "MaxMySharedPref" preferences, so a rebuilt view can restore the
 * dial. All handlers share the fields boost, clicked and isMute. clicked records which preset is
 * lit, and boostBeforeMute and volumeBeforeMute let a mute be undone. The host activity supplies
 * playback, navigation and song list actions through MaxOnSingleSongClicked, and volume keys reach
 * onKeyDown only if the host forwards them.
 */
package comm.mxbst.vlmampeql.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import comm.mxbst.vlmampeql.App;
import comm.mxbst.vlmampeql.R;
import comm.mxbst.vlmampeql.interfaces.MaxOnSingleSongClicked;
import comm.mxbst.vlmampeql.interfaces.MaxOnVolumeChangeListener;
import comm.mxbst.vlmampeql.model.MaxSongModel;
import comm.mxbst.vlmampeql.service.MaxVolumeBoosterService;
import comm.mxbst.vlmampeql.utils.MaxDebouncedOnClickListener;
import comm.mxbst.vlmampeql.utils.MaxUtil;
import comm.mxbst.vlmampeql.views.MaxVolumeController;
import comm.mxbst.vlmampeql.visualizer.BarVisualizer;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class MaxTrialFragment extends Fragment {
    /**
     * Posts the delayed service calls of the presets and the deferred dial restore; each posted
     * Runnable runs after its delay, and a later click does not remove an earlier one.
     */
    Handler handler = new Handler();
    Activity activity;
    Context context;
    /**
     * Boost read from preferences in onViewCreated; used to restore the dial as booster_progress /
     * 5 when the view is rebuilt for the same instance.
     */
    public int booster_progress;
    /**
     * boost is the current boost, a multiple of 5 from 0 to 100 when set by the dial or a preset.
     * clicked names the lit preset: 0 Normal, 1 Max, 3 to 6 the 125/150/175/200 buttons, and -1
     * none. Value 2 is not used because index 2 of the theme button arrays is the mute image.
     */
    private int boost = 0, clicked;
    /**
     * Embedded cover art bytes of the current song, cleared before each lookup in setSongDetails.
     */
    byte[] img;
    public static String perms[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Request code shared by both permission requests and the AfterPermissionGranted annotation on
     * openMusicPlayer.
     */
    private static final int PERMISSION_CODE = 25;
    private SharedPreferences pref_booster;
    SharedPreferences.Editor editor_booster;
    BarVisualizer visualizer;
    SeekBar volume_seekbar;
    ImageView boost_knob;
    MaxVolumeController boost_controller;
    ImageView normal, max, one_twenty_five, one_fifty, one_seventy_five, two_hundred, mute;
    /**
     * 15 is only a default until onCreate reads the stream's real maximum, which then bounds the
     * seek bar.
     */
    private int mMusicMaxVolume = 15, mCurrentVolume;
    private AudioManager myAudioManager;
    /**
     * Snapshot taken when muting. Unmute, the boost dial and the volume keys read it back to
     * restore levels.
     */
    private int boostBeforeMute = 0, volumeBeforeMute = 0;
    /**
     * True only for a new instance. The first view creation applies the Normal preset, and later
     * ones restore the saved dial.
     */
    private boolean firstTime = true;
    public int theme;
    View music;
    ImageView peek_image, peek_play, peek_prev, peek_next;
    TextView peek_name, peek_artist;
    Toolbar toolbar;
    private View song_detail, no_song;
    /**
     * Song shown in the mini player. setSong may store it before the view exists, and
     * onViewCreated then fills the card.
     */
    MaxSongModel maxSongModel;
    private MaxOnSingleSongClicked listener;
    /**
     * Last play state passed to setPlayPause; onViewCreated applies it again when the view is
     * rebuilt.
     */
    boolean isPlaying = false;
    ProgressBar progressBar;
    /**
     * Each onCreate replaces this static field with callbacks bound to the newest fragment
     * instance.
     */
    public static EasyPermissions.PermissionCallbacks storagePermissionCallbacks;
    public boolean isMute = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement MaxOnSingleSongClicked. Otherwise listener stays null, and the
        // later calls on it in onViewCreated and the click handlers fail.
        if (context instanceof MaxOnSingleSongClicked) {
            listener = (MaxOnSingleSongClicked) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        activity = getActivity();
        myAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Read once here, so the seek bar maximum matches the device's music stream range.
        mMusicMaxVolume = myAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        pref_booster = context.getSharedPreferences("MaxMySharedPref", Context.MODE_PRIVATE);
        editor_booster = pref_booster.edit();

        storagePermissionCallbacks = new EasyPermissions.PermissionCallbacks() {
            @Override
            public void onPermissionsGranted(int requestCode, List<String> perms) {
                openMusicPlayer();
            }

            @Override
            public void onPermissionsDenied(int requestCode, List<String> perms) {
                Log.e("onPermissionsDenied", "hello");
                // A permanently denied permission can only be granted from system settings, so the
                // settings dialog opens. Otherwise the request repeats with the same code.
                if (EasyPermissions.somePermissionPermanentlyDenied(activity, perms)) {
                    new AppSettingsDialog.Builder(activity).build().show();
                } else {
                    Log.e("onPermissionsDenied", "hello else");
                    EasyPermissions.requestPermissions(activity, "Grant permission to use app!", PERMISSION_CODE, MaxTrialFragment.perms);
                }
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

            }
        };

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.e("createView", "created");
        View view;
        // Theme index 0 to 3 picks one of four layouts, and any other stored value falls back to
        // theme_1. The same index also selects colours and button images from App.maxThemeModels
        // throughout the fragment.
        theme = pref_booster.getInt("theme", 0);
        switch (theme) {
            case 0:
                view = inflater.inflate(R.layout.theme_1, container, false);
                break;
            case 1:
                view = inflater.inflate(R.layout.theme_2, container, false);
                break;
            case 2:
                view = inflater.inflate(R.layout.theme_3, container, false);
                break;
            case 3:
                view = inflater.inflate(R.layout.theme_4, container, false);
                break;
            default:
                view = inflater.inflate(R.layout.theme_1, container, false);
                break;
        }

        visualizer = view.findViewById(R.id.visualizer);
        volume_seekbar = view.findViewById(R.id.volume_seekbar);
        boost_knob = view.findViewById(R.id.boost_knob);
        boost_controller = view.findViewById(R.id.boost_controller);
        normal = view.findViewById(R.id.normal);
        max = view.findViewById(R.id.max);
        one_twenty_five = view.findViewById(R.id.one_twenty_five);
        one_fifty = view.findViewById(R.id.one_fifty);
        one_seventy_five = view.findViewById(R.id.one_seventy_five);
        two_hundred = view.findViewById(R.id.two_hundred);
        mute = view.findViewById(R.id.mute);
        peek_image = view.findViewById(R.id.peek_image);
        peek_play = view.findViewById(R.id.peek_play);
        peek_prev = view.findViewById(R.id.peek_prev);
        peek_next = view.findViewById(R.id.peek_next);
        peek_name = view.findViewById(R.id.peek_name);
        peek_artist = view.findViewById(R.id.peek_artist);
        toolbar = view.findViewById(R.id.toolbar);
        song_detail = view.findViewById(R.id.song_detail);
        no_song = view.findViewById(R.id.no_song);
        music = view.findViewById(R.id.music);
        progressBar = view.findViewById(R.id.progressBar);

        // Required so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
        return view;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e("viewCreated", "viewCreated");
        listener.onLoaded(0, false);

        ((AppCompatActivity) activity).setSupportActionBar(toolbar);
        // The fragment's own toolbar becomes the activity's action bar, so the host must be an
        // AppCompatActivity. The home button shows the menu icon tinted with the theme accent, and
        // onOptionsItemSelected maps it to openDrawer.
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu,
                null);
        drawable.setColorFilter(App.maxThemeModels.get(theme).getAccentColor(), PorterDuff.Mode.SRC_IN);
        actionBar.setHomeAsUpIndicator(drawable);
        actionBar.setDisplayShowTitleEnabled(false);
        activity.getWindow().setStatusBarColor(App.maxThemeModels.get(theme).getColorPrimaryDark());
        mCurrentVolume = myAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.e("mCurrentVolume", mCurrentVolume + "");
        // boost and booster_progress both start from the saved value, default 0. The first-time
        // branch below then resets boost and the stored value to 0.
        boost = booster_progress = pref_booster.getInt("boost", 0);
        // Seek bar positions map one to one to stream volume steps.
        volume_seekbar.setMax(mMusicMaxVolume);
        visualizer.setPlayer(0);
        boost_controller.setIndicatorColor(App.maxThemeModels.get(theme).getAccentColor());
        boost_controller.setProgressPrimaryColor(App.maxThemeModels.get(theme).getProgressColor());
        boost_controller.setProgressSecondaryColor(App.maxThemeModels.get(theme).getProgressSecondaryColor());
        mCurrentVolume = myAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.e("currentVolume", mCurrentVolume + "");


        // Set before the listener is attached, so this first sync does not write back to
        // AudioManager.
        volume_seekbar.setProgress(mCurrentVolume);
        volume_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the system volume, with flag 0 so no system volume panel
                // appears. Dragging while muted clears the mute and relights the remembered
                // preset, but boost stays at the muted 0.
                if (fromUser) {
                    myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    if (isMute) {
                        isMute = false;
                        setButtons();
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

        boost_controller.setOnCrollerChangeListener(new MaxOnVolumeChangeListener() {
            @Override
            public void onProgressChanged(MaxVolumeController controller, int progress, boolean fromUser) {
                if (fromUser) {
                    try {
                        // Each controller step is worth 5 boost points; zero boost maps to level 1
                        boost = progress * 5;
                        if (boost == 0) {
                            // Example: dial progress 7 gives boost 35 and
                            // setVolume(mCurrentVolume, 35). Progress 0 sends level 1 instead of
                            // 0. An exception is only logged, so the drag carries on.
                            MaxVolumeBoosterService.setVolume(mCurrentVolume, 1, context);

                        } else {
                            MaxVolumeBoosterService.setVolume(mCurrentVolume, boost, context);
                        }
                    } catch (Exception e) {
                        Log.e("in_main_actvity", "Exception " + e);
                    }
                }
                Log.e("progress", progress + "");
            }

            @Override
            public void onStartTrackingTouch(MaxVolumeController controller) {
                // Grabbing the dial while muted brings back the pre-mute stream volume but not the
                // pre-mute boost, because the drag sets the new boost. reset_colors sets clicked
                // to -1, so after the next mute, unmute restores levels through the default
                // branch.
                if (isMute) {
                    isMute = false;
                    volume_seekbar.setProgress(volumeBeforeMute);
                    myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeBeforeMute, 0);
                }
                reset_colors();
            }

            @Override
            public void onStopTrackingTouch(MaxVolumeController controller) {
                // The boost the drag ended on is stored once, not at every step.
                editor_booster.putInt("boost", boost);
                editor_booster.commit();
            }

            @Override
            public void changeAngle(float angle) {
                Log.e("angle", angle + "");
                // Keeps the knob image in step with the dial by adding the theme's offset to the
                // reported angle.
                boost_knob.setRotation(angle + App.maxThemeModels.get(theme).getOffset());
            }
        });

        normal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Normal preset: the seek bar and stream both get 20 (the seek bar clamps it to
                // its maximum), boost 0 is saved, and the service gets level 1 at once rather than
                // after a delay as in the other presets.
                reset_colors();
                normal.setImageResource(App.maxThemeModels.get(theme).getSelectedButtons()[0]);
                volume_seekbar.setProgress(20);
                myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
                boost_controller.setProgress(0);
                boost = 0;
                editor_booster.putInt("boost", boost);
                editor_booster.commit();
                MaxVolumeBoosterService.setVolume(mCurrentVolume, 1, context);
                clicked = 0;

            }
        });

        max.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset_colors();
                // Max preset: dial progress 20 equals boost 100 (20 × 5), which is saved. The
                // service call posted 100 ms later passes 99.
                max.setImageResource(App.maxThemeModels.get(theme).getSelectedButtons()[1]);
                boost = 100;
                editor_booster.putInt("boost", boost);
                editor_booster.commit();
                volume_seekbar.setProgress(20);
                boost_controller.setProgress(20);
                myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MaxVolumeBoosterService.setVolume(mCurrentVolume, 99, context);
                    }
                }, 100);
                clicked = 1;

            }
        });

        mute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMute) {
                    isMute = false;
                    Log.e("clicked", clicked + "");
                    // setButtons runs before the preset replay. Each replayed preset click then
                    // calls reset_colors and lights its own button.
                    setButtons();
                    // Restore the preset that was active before muting, or the previous manual levels
                    switch (clicked) {
                        case 0:
                            normal.performClick();
                            break;
                        case 1:
                            max.performClick();
                            break;
                        case 3:
                            one_twenty_five.performClick();
                            break;
                        case 4:
                            one_fifty.performClick();
                            break;
                        case 5:
                            one_seventy_five.performClick();
                            break;
                        case 6:
                            two_hundred.performClick();
                            break;
                        default:
                            // The default branch handles clicked -1, meaning levels last set by
                            // the dial: the saved snapshot is restored and saved. Example:
                            // boostBeforeMute 35 puts the dial at 7 and sends 35 to the service.
                            volume_seekbar.setProgress(volumeBeforeMute);
                            boost = boostBeforeMute;
                            boost_controller.setProgress(boost / 5);
                            editor_booster.putInt("boost", boost);
                            editor_booster.commit();
                            myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeBeforeMute, 0);
                            MaxVolumeBoosterService.setVolume(mCurrentVolume, boost, context);
                            break;

                    }
                } else {
                    // Muting leaves clicked unchanged so unmute can replay the same preset. The
                    // volume snapshot comes from the seek bar, not from AudioManager.
                    boostBeforeMute = boost;
                    volumeBeforeMute = volume_seekbar.getProgress();
                    volume_seekbar.setProgress(0);
                    boost_controller.setProgress(0);
                    boost = 0;
                    editor_booster.putInt("boost", boost);
                    editor_booster.commit();
                    myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    // Boost 0 is sent as level 1, as in the dial handler.
                    MaxVolumeBoosterService.setVolume(mCurrentVolume, 1, context);
                    isMute = true;
                    setButtons();
                    mute.setImageResource(App.maxThemeModels.get(theme).getSelectedButtons()[2]);
                }


            }
        });


        one_twenty_five.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The four percentage presets share one pattern: stream volume 20, dial progress
                // p, and boost p × 5, which is saved at once and sent to the service 100 ms later.
                // Here p is 4, giving boost 20. The 150, 175 and 200 buttons use 8, 12 and 16,
                // giving 40, 60 and 80.
                reset_colors();
                one_twenty_five.setImageResource(App.maxThemeModels.get(theme).getSelectedButtons()[3]);
                boost = 20;
                editor_booster.putInt("boost", boost);
                editor_booster.commit();
                volume_seekbar.setProgress(20);
                boost_controller.setProgress(4);
                myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MaxVolumeBoosterService.setVolume(mCurrentVolume, 20, context);
                    }
                }, 100);

                clicked = 3;

            }
        });

        one_fifty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset_colors();
                one_fifty.setImageResource(App.maxThemeModels.get(theme).getSelectedButtons()[4]);
                boost = 40;
                editor_booster.putInt("boost", boost);
                editor_booster.commit();
                volume_seekbar.setProgress(20);
                boost_controller.setProgress(8);
                myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MaxVolumeBoosterService.setVolume(mCurrentVolume, 40, context);
                    }
                }, 100);

                clicked = 4;

            }
        });

        one_seventy_five.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset_colors();
                one_seventy_five.setImageResource(App.maxThemeModels.get(theme).getSelectedButtons()[5]);
                boost = 60;
                editor_booster.putInt("boost", boost);
                editor_booster.commit();
                volume_seekbar.setProgress(20);
                boost_controller.setProgress(12);
                myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MaxVolumeBoosterService.setVolume(mCurrentVolume, 60, context);
                    }
                }, 100);

                clicked = 5;

            }
        });

        two_hundred.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset_colors();
                two_hundred.setImageResource(App.maxThemeModels.get(theme).getSelectedButtons()[6]);
                boost = 80;
                editor_booster.putInt("boost", boost);
                editor_booster.commit();
                volume_seekbar.setProgress(20);
                boost_controller.setProgress(16);
                myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MaxVolumeBoosterService.setVolume(mCurrentVolume, 80, context);
                    }
                }, 100);
                clicked = 6;

            }
        });

        peek_play.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                // Playback controls go to the host through listener. This fragment only shows the
                // state that the host sends back through setPlayPause and setTime.
                listener.performPlayPause();
            }
        });
        peek_prev.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                listener.goPrev();
            }
        });
        peek_next.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                listener.goNext();
            }
        });

        music.setOnClickListener(new MaxDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                // Both the music view and the empty-song view go through openMusicPlayer, so
                // storage permission is checked before the song list opens.
                openMusicPlayer();
            }
        });

        no_song.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMusicPlayer();
            }
        });


        // The first view of this instance applies the Normal preset inline. Unlike the Normal
        // button, it does not call the service.
        if (firstTime) {
            reset_colors();
            normal.setImageResource(App.maxThemeModels.get(theme).getSelectedButtons()[0]);
            volume_seekbar.setProgress(20);
            myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
            boost_controller.setProgress(0);
            boost = 0;
            editor_booster.putInt("boost", boost);
            editor_booster.commit();
            firstTime = false;
            clicked = 0;
        } else {
            Log.e("booster", (booster_progress / 5) + " sat");
            // A rebuilt view restores the dial and seek bar 200 ms later from the saved boost and
            // the stream volume, and setButtons relights the preset kept in clicked. Example: a
            // saved boost of 60 puts the dial at 12.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boost_controller.setProgress(booster_progress / 5);
                    volume_seekbar.setProgress(mCurrentVolume);
                }
            }, 200);
            setButtons();
        }

        // A song set while the view was absent is shown now, together with the last play state.
        if (maxSongModel != null) {
            song_detail.setVisibility(View.VISIBLE);
            no_song.setVisibility(View.GONE);
            setSongDetails();
            setPlayPause(isPlaying);

        } else {
            song_detail.setVisibility(View.GONE);
            no_song.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.booster_menu, menu);
        // Item order matters here: index 0 is the theme item and index 1 is the scan item, which
        // this screen hides.
        MenuItem themeItem = menu.getItem(0);
        MenuItem scanMusicItem = menu.getItem(1);
        themeItem.setIcon(App.maxThemeModels.get(theme).getThemeIcon());
        scanMusicItem.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Both cases still reach the superclass call, whose result is returned.
        switch (item.getItemId()) {
            case R.id.theme:
                listener.launchThemeSelector();
                break;
            case android.R.id.home:
                listener.openDrawer();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @AfterPermissionGranted(PERMISSION_CODE)
    public void openMusicPlayer() {
        // Opens the host's song list only when storage permission is held. Otherwise it requests
        // the permission with PERMISSION_CODE, and a grant reaches storagePermissionCallbacks,
        // whose onPermissionsGranted calls this method again.
        if (EasyPermissions.hasPermissions(context, perms)) {
            listener.openSongs();
        } else {
            EasyPermissions.requestPermissions(activity, "Please grant permission to use app!", PERMISSION_CODE, perms);
        }

    }

    public void reset_colors() {
        // Unlights all seven buttons and sets clicked to -1. Every preset click calls this first
        // and then lights its own button.
        clicked = -1;
        normal.setImageResource(App.maxThemeModels.get(theme).getUnselectedButtons()[0]);
        max.setImageResource(App.maxThemeModels.get(theme).getUnselectedButtons()[1]);
        mute.setImageResource(App.maxThemeModels.get(theme).getUnselectedButtons()[2]);
        one_twenty_five.setImageResource(App.maxThemeModels.get(theme).getUnselectedButtons()[3]);
        one_fifty.setImageResource(App.maxThemeModels.get(theme).getUnselectedButtons()[4]);
        one_seventy_five.setImageResource(App.maxThemeModels.get(theme).getUnselectedButtons()[5]);
        two_hundred.setImageResource(App.maxThemeModels.get(theme).getUnselectedButtons()[6]);

    }

    private void setButtons() {
        // Relights buttons from the current state instead of clearing them. A preset shows as
        // selected only when it matches clicked and mute is off, and mute shows as selected
        // exactly when isMute is true.
        normal.setImageResource(clicked == 0 && !isMute ? App.maxThemeModels.get(theme).getSelectedButtons()[0] : App.maxThemeModels.get(theme).getUnselectedButtons()[0]);
        max.setImageResource(clicked == 1 && !isMute ? App.maxThemeModels.get(theme).getSelectedButtons()[1] : App.maxThemeModels.get(theme).getUnselectedButtons()[1]);
        mute.setImageResource(isMute ? App.maxThemeModels.get(theme).getSelectedButtons()[2] : App.maxThemeModels.get(theme).getUnselectedButtons()[2]);
        one_twenty_five.setImageResource(clicked == 3 && !isMute ? App.maxThemeModels.get(theme).getSelectedButtons()[3] : App.maxThemeModels.get(theme).getUnselectedButtons()[3]);
        one_fifty.setImageResource(clicked == 4 && !isMute ? App.maxThemeModels.get(theme).getSelectedButtons()[4] : App.maxThemeModels.get(theme).getUnselectedButtons()[4]);
        one_seventy_five.setImageResource(clicked == 5 && !isMute ? App.maxThemeModels.get(theme).getSelectedButtons()[5] : App.maxThemeModels.get(theme).getUnselectedButtons()[5]);
        two_hundred.setImageResource(clicked == 6 && !isMute ? App.maxThemeModels.get(theme).getSelectedButtons()[6] : App.maxThemeModels.get(theme).getUnselectedButtons()[6]);

    }

    /**
     * This is not a Fragment callback, so the host must forward key events. Every key returns
     * true, so the caller treats every key as handled, and Back is passed to the activity's
     * onBackPressed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // A volume key while muted restores the pre-mute boost and clears the preset
            // highlights, but the stream stays at the muted 0. That volume-down press then changes
            // nothing, and a volume-up press raises the stream to 1.
            if (isMute) {
                isMute = false;
                boost = boostBeforeMute;
                boost_controller.setProgress(boost / 5);
                editor_booster.putInt("boost", boost);
                editor_booster.commit();
                setVolume();
                reset_colors();
            }
            // Read from AudioManager rather than the seek bar, so changes made elsewhere count. At
            // 0 nothing is lowered. FLAG_SHOW_UI shows the system volume panel.
            int streamVolume = myAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (streamVolume > 0) {
                volume_seekbar.setProgress(streamVolume - 1);
                myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume - 1, AudioManager.FLAG_SHOW_UI);
                Log.e("currentVolume", (streamVolume - 1) + "");
            }


            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Same unmute path as for volume down.
            if (isMute) {
                isMute = false;
                boost = boostBeforeMute;
                boost_controller.setProgress(boost / 5);
                editor_booster.putInt("boost", boost);
                editor_booster.commit();
                setVolume();
                reset_colors();

            }
            int streamVolume = myAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Capped at the stream maximum; at the top, the press is still consumed.
            if (streamVolume < myAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume + 1, AudioManager.FLAG_SHOW_UI);
                Log.e("in_main_activity", "volume_up_pressed " + streamVolume + "1");
                volume_seekbar.setProgress(streamVolume + 1);
                Log.e("currentVolume", (mCurrentVolume + 1) + "");
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            activity.onBackPressed();
        }
        return true;
    }

    private void setVolume() {
        // Refreshes mCurrentVolume from AudioManager and sends it with the current boost; a volume
        // key that ends a mute uses this.
        mCurrentVolume = myAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        MaxVolumeBoosterService.setVolume(mCurrentVolume, boost, context);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up volume changes made while the fragment was paused. The seek bar is updated only
        // if it has been bound.
        mCurrentVolume = myAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.e("mCurrentVolume", mCurrentVolume + "");
        if (volume_seekbar != null) {
            volume_seekbar.setProgress(mCurrentVolume);
        }
    }

    public void setSong(MaxSongModel maxSongModel) {
        // For a non-null song this can run before the view exists: the song is stored, and
        // onViewCreated shows it later.
        this.maxSongModel = maxSongModel;
        if (maxSongModel != null) {
            Log.e("songInFrag", "song Model not null");
            if (song_detail != null) {
                Log.e("songInFrag", "song Detail not null");
                song_detail.setVisibility(View.VISIBLE);
                no_song.setVisibility(View.GONE);
                setSongDetails();
            }
        } else {
            Log.e("songInFrag", "song Model null");
            song_detail.setVisibility(View.GONE);
            no_song.setVisibility(View.VISIBLE);
        }

    }

    private void setSongDetails() {
        // Prefers cover art embedded in the file at getData(), and any exception from the
        // retriever leaves img null. Without embedded art, it loads the album artwork URI built
        // from MaxUtil.sArtworkUri and the album id, which must parse as a long. The logo serves
        // as placeholder and error image.
        peek_name.setText(maxSongModel.getTitle());
        peek_artist.setText(maxSongModel.getArtist());
        img = null;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(maxSongModel.getData());
                img = retriever.getEmbeddedPicture();
            } finally {
                // Released in finally, so the retriever is freed whether or not the read
                // succeeded.
                retriever.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (img != null) {
            peek_image.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
        } else {
            Uri pic = ContentUris.withAppendedId(MaxUtil.sArtworkUri, Long.parseLong(maxSongModel.getAlbumid()));
            Picasso.with(context).load(pic).placeholder(R.drawable.logo).error(R.drawable.logo).noFade().into(peek_image);
        }
    }

    public void setTime(int progress, long duration) {
        // progress and duration are in the same unit; duration is narrowed to int to become the
        // bar's maximum.
        progressBar.setProgress(progress);
        progressBar.setMax((int) duration);
    }

    public void setPlayPause(boolean playing) {
        // Stored so that onViewCreated can apply the icon again after the view is rebuilt.
        isPlaying = playing;
        peek_play.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    public void setMax(int max) {
        progressBar.setMax(max);
    }

    public void setMusic() {
        // Resets the visualizer to player 0 when it has been bound, then calls the service's
        // setPlayer whether or not the view exists.
        if (visualizer != null) {
            visualizer.setPlayer(0);
        }
        MaxVolumeBoosterService.setPlayer();
    }
}
