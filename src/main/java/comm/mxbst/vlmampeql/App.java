/*
 * Sets up process-wide state when the application starts. It initializes the Mobile Ads SDK,
 * creates the AppOpenManager, fills the static maxThemeModels list with four themes, and on the
 * first launch creates a "Recently Played" playlist, guarded by a flag in shared preferences. It
 * also exposes two static ServiceConnection objects. boosterConnection only tracks whether its
 * service is bound. serviceConnection copies the bound MaxMediaPlayerService and its media player
 * into static fields of MaxMainActivity.
 */
package comm.mxbst.vlmampeql;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import comm.mxbst.vlmampeql.activity.MaxMainActivity;
import comm.mxbst.vlmampeql.database.MaxDatabaseHelper;
import comm.mxbst.vlmampeql.model.MaxPlaylistModel;
import comm.mxbst.vlmampeql.model.MaxThemeModel;
import comm.mxbst.vlmampeql.service.MaxMediaPlayerService;

import java.util.ArrayList;

public class App extends Application {
    /**
     * Assigned at the start of onCreate, so it is null until the Application object has been
     * created.
     */
    public static Context appContext;
    private AppOpenManager appOpenManager;
    SharedPreferences sharedPreferences;
    MaxDatabaseHelper maxDatabaseHelper;

    /**
     * Static and appended to only in onCreate, which runs once per process, so it holds theme1 to
     * theme4 at indices 0 to 3.
     */
    public static ArrayList<MaxThemeModel> maxThemeModels = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;

        // The completion listener is empty, so nothing below waits for the SDK to finish
        // initializing.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // The constructor registers the manager for activity and process lifecycle callbacks, so
        // it must be created before any activity starts.
        appOpenManager = new AppOpenManager(this);

        // Each theme's pressed and unpressed arrays list seven drawables in the same slot order,
        // so index i in one array matches index i in the other.
        int[] pressImages1 = {R.drawable.normal_press_1, R.drawable.max_press_1, R.drawable.mute_press_1, R.drawable.one_twenty_five_press_1,
                R.drawable.one_fifty_press_1, R.drawable.one_seventy_five_press_1, R.drawable.two_hundered_press_1};
        int[] unpressImages1 = {R.drawable.normal_unpress_1, R.drawable.max_unpress_1, R.drawable.mute_unpress_1, R.drawable.one_twenty_five_unpress_1,
                R.drawable.one_fifty_unpress_1, R.drawable.one_seventy_five_unpress_1, R.drawable.two_hundered_unpress_1};
        // Color.parseColor throws IllegalArgumentException on a malformed string, which would
        // abort onCreate before the list is filled.
        MaxThemeModel theme1 = new MaxThemeModel(Color.parseColor("#00EAFF"), Color.parseColor("#00EAFF"),
                Color.parseColor("#000000"),pressImages1,unpressImages1,R.drawable.theme_1, -105, true, Color.parseColor("#010101"));

        int[] pressImages2 = {R.drawable.normal_press_2, R.drawable.max_press_2, R.drawable.mute_press_2, R.drawable.one_twenty_five_press_2,
                R.drawable.one_fifty_press_2, R.drawable.one_seventy_five_press_2, R.drawable.two_hundered_press_2};
        int[] unpressImages2 = {R.drawable.normal_unpress_2, R.drawable.max_unpress_2, R.drawable.mute_unpress_2, R.drawable.one_twenty_five_unpress_2,
                R.drawable.one_fifty_unpress_2, R.drawable.one_seventy_five_unpress_2, R.drawable.two_hundered_unpress_2};
        MaxThemeModel theme2 = new MaxThemeModel(Color.parseColor("#FEC029"), Color.parseColor("#FEC029"),
                Color.parseColor("#242558"),pressImages2,unpressImages2,R.drawable.theme_2, -30, true, Color.parseColor("#252762"));

        int[] pressImages3 = {R.drawable.normal_press_3, R.drawable.max_press_3, R.drawable.mute_press_3, R.drawable.one_twenty_five_press_3,
                R.drawable.one_fifty_press_3, R.drawable.one_seventy_five_press_3, R.drawable.two_hundered_press_3};
        int[] unpressImages3 = {R.drawable.normal_unpress_3, R.drawable.max_unpress_3, R.drawable.mute_unpress_3, R.drawable.one_twenty_five_unpress_3,
                R.drawable.one_fifty_unpress_3, R.drawable.one_seventy_five_unpress_3, R.drawable.two_hundered_unpress_3};
        MaxThemeModel theme3 = new MaxThemeModel(Color.parseColor("#E6F210"), Color.parseColor("#000000"),
                Color.parseColor("#000000"),pressImages3,unpressImages3,R.drawable.theme_3, -150, true, Color.parseColor("#1B1B1B"));

        int[] pressImages4 = {R.drawable.normal_press_4, R.drawable.max_press_4, R.drawable.mute_press_4, R.drawable.one_twenty_five_press_4,
                R.drawable.one_fifty_press_4, R.drawable.one_seventy_five_press_4, R.drawable.two_hundered_press_4};
        int[] unpressImages4 = {R.drawable.normal_unpress_4, R.drawable.max_unpress_4, R.drawable.mute_unpress_4, R.drawable.one_twenty_five_unpress_4,
                R.drawable.one_fifty_unpress_4, R.drawable.one_seventy_five_unpress_4, R.drawable.two_hundered_unpress_4};
        MaxThemeModel theme4= new MaxThemeModel(Color.parseColor("#FFFFFF"), Color.parseColor("#C82A2C"),
                Color.parseColor("#151412"),pressImages4,unpressImages4,R.drawable.theme_4, -150, true, Color.parseColor("#151515"));

        maxThemeModels.add(theme1);
        maxThemeModels.add(theme2);
        maxThemeModels.add(theme3);
        maxThemeModels.add(theme4);

        sharedPreferences = getSharedPreferences("MaxMySharedPref",MODE_PRIVATE);
        maxDatabaseHelper = new MaxDatabaseHelper(this);
        // The default of true makes a missing key count as a first run.
        if(sharedPreferences.getBoolean("FIRST_TIME_USER",true))
        {
            MaxPlaylistModel playlist = new MaxPlaylistModel(-1, "Recently Played", 0, new ArrayList<>(),null,null);
            maxDatabaseHelper.createPlaylist(playlist);
            // The flag is written only after createPlaylist returns, so if that call throws, the
            // next launch tries to create the playlist again.
            sharedPreferences.edit().putBoolean("FIRST_TIME_USER",false).apply();
        }
    }

    /**
     * Only boosterConnection changes this flag, and that connection ignores the binder it
     * receives.
     */
    public static boolean boosterAttached = false;
    public static ServiceConnection boosterConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            boosterAttached = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            boosterAttached = false;
        }
    };

    public static ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {


            // The cast only succeeds for the LocalBinder of a MaxMediaPlayerService in this
            // process. MaxMainActivity.adapter must already be set, or the call on the next line
            // throws NullPointerException.
            MaxMainActivity.player = ((MaxMediaPlayerService.LocalBinder) service).getService();
            MaxMainActivity.serviceMediaPlayer = MaxMainActivity.player.getMediaPlayer();
            MaxMainActivity.adapter.setCurrentIndex(MaxMainActivity.index);
            // The retry runs once, 200 ms later, on the thread whose looper created the Handler.
            // If the player is still null then, it is only logged.
            if(MaxMainActivity.serviceMediaPlayer == null)
            {
                // Retry once the service has had time to create its player
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MaxMainActivity.serviceMediaPlayer = MaxMainActivity.player.getMediaPlayer();
                        if(MaxMainActivity.serviceMediaPlayer == null)
                            Log.e("playerdebug", "null");
                    }
                },200);
            }
            // Marked bound even while serviceMediaPlayer may still be null pending the delayed retry.
            MaxMainActivity.serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; player and serviceMediaPlayer keep their last
            // values.
            MaxMainActivity.serviceBound = false;

        }
    };

    public static int lastIndex;

}
