package comm.mxbst.vlmampeql.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import comm.mxbst.vlmampeql.R;
import comm.mxbst.vlmampeql.activity.MaxMainActivity;
import comm.mxbst.vlmampeql.model.MaxSongModel;
import comm.mxbst.vlmampeql.utils.MaxStorageUtil;

import java.util.ArrayList;

/**
 * Plays the queue that MaxMainActivity keeps in MaxStorageUtil: the plain order, or the shuffled
 * one while SHUFFLE1 is on. Started without an action, or told by the PlayNewAudio broadcast, it
 * loads the stored queue and plays the song the storage points at. ACTION_PLAY, ACTION_PAUSE,
 * ACTION_NEXT and ACTION_PREVIOUS drive the loaded queue. Each song change and each play or pause
 * is broadcast back to the activity.
 */
public class MaxMediaPlayerService extends Service implements MediaPlayer.OnCompletionListener {

    public static final String ACTION_PLAY = "comm.mxbst.vlmampeql.ACTION_PLAY";
    public static final String ACTION_PAUSE = "comm.mxbst.vlmampeql.ACTION_PAUSE";
    public static final String ACTION_NEXT = "comm.mxbst.vlmampeql.ACTION_NEXT";
    public static final String ACTION_PREVIOUS = "comm.mxbst.vlmampeql.ACTION_PREVIOUS";
    public static final String SONG_POSITION = "comm.mxbst.vlmampeql.SONG_POSITION1";
    public static final String PLAY_NEW_AUDIO = "comm.mxbst.vlmampeql.PlayNewAudio";
    public static final String ACTION_SONG_CHANGE = "comm.mxbst.vlmampeql.ACTION_SONG_CHANGE1";
    public static final String CURRENT_SONG = "comm.mxbst.vlmampeql.CURRENT_SONG1";
    public static final String CURRENT_INDEX = "comm.mxbst.vlmampeql.CURRENT_INDEX1";
    public static final String SONG_ACTION = "comm.mxbst.vlmampeql.SONG_ACTION1";
    public static final String IS_PLAYING = "comm.mxbst.vlmampeql.IS_PLAYING1";

    private static final String CHANNEL_ID = "comm.mxbst.vlmampeql.PLAYBACK";
    private static final int NOTIFICATION_ID = 1;

    private final IBinder binder = new LocalBinder();
    private MediaPlayer mediaPlayer;
    private MediaSession mediaSession;
    private MaxStorageUtil storage;
    private SharedPreferences sharedPreferences;

    private ArrayList<MaxSongModel> songs = new ArrayList<>();
    /**
     * Position of the playing song in songs.
     */
    private int index = -1;
    /**
     * The song in the player, which index may no longer point at after setDatas.
     */
    private MaxSongModel current;
    /**
     * Where ACTION_PLAY resumes when its intent carries no position.
     */
    private int songPosition = 0;
    private boolean dataLoaded = false;
    private boolean lastReached = false;

    public class LocalBinder extends Binder {
        public MaxMediaPlayerService getService() {
            return MaxMediaPlayerService.this;
        }
    }

    private final BroadcastReceiver playNewAudio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadData();
            playSong(0);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        storage = new MaxStorageUtil(this);
        sharedPreferences = getSharedPreferences("MaxMySharedPref", Context.MODE_PRIVATE);

        mediaPlayer = new MediaPlayer();
        MaxMainActivity.audioSessionId = mediaPlayer.getAudioSessionId();

        mediaSession = new MediaSession(this, "MaxMediaPlayerService");
        mediaSession.setActive(true);

        IntentFilter filter = new IntentFilter(PLAY_NEW_AUDIO);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The app sends it to itself only.
            registerReceiver(playNewAudio, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playNewAudio, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start may come from startForegroundService, which needs startForeground.
        showNotification();

        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            songPosition = intent.getIntExtra(SONG_POSITION, songPosition);
            mediaPlayer.seekTo(songPosition);
            mediaPlayer.start();
            sendPlayPause(true);
        } else if (ACTION_PAUSE.equals(action)) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            songPosition = mediaPlayer.getCurrentPosition();
            sendPlayPause(false);
        } else if (ACTION_NEXT.equals(action)) {
            followStoredQueue();
            if (!songs.isEmpty()) {
                index = index + 1 < songs.size() ? index + 1 : 0;
                playSong(0);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            followStoredQueue();
            if (!songs.isEmpty()) {
                index = index > 0 ? index - 1 : songs.size() - 1;
                playSong(0);
            }
        } else {
            // Without an action: load the stored queue and play, from the seek bar position
            // that a first start from the play button carries.
            loadData();
            playSong(intent != null ? intent.getIntExtra(SONG_POSITION, 0) : 0);
        }
        return START_NOT_STICKY;
    }

    /**
     * At a song's end, REPEAT1 decides: REPEAT_ONE1 plays it again, REPEAT_ALL1 goes on and wraps
     * to the first song, REPEAT_NONE goes on and stops after the last one.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        followStoredQueue();
        String repeat = sharedPreferences.getString("REPEAT1", "REPEAT_NONE");
        if ("REPEAT_ONE1".equals(repeat)) {
            playSong(0);
        } else if (index + 1 < songs.size()) {
            index++;
            playSong(0);
        } else if ("REPEAT_ALL1".equals(repeat)) {
            index = 0;
            playSong(0);
        } else {
            lastReached = true;
            songPosition = 0;
            sendPlayPause(false);
        }
    }

    /**
     * The stored queue in the order SHUFFLE1 selects, and the stored position in it.
     */
    private void loadData() {
        songs = storedQueue();
        index = storage.getPlayingIndex(songs);
    }

    private ArrayList<MaxSongModel> storedQueue() {
        return sharedPreferences.getBoolean("SHUFFLE1", false) ? storage.getSuffledSongs() : storage.loadAudio();
    }

    /**
     * Before a step: the activity stores every queue change, but adding a list to the queue while
     * bound hands the service nothing, so the stored queue is read again with index on the song
     * that plays.
     */
    private void followStoredQueue() {
        if (!dataLoaded) return;
        songs = storedQueue();
        index = songs.indexOf(current);
    }

    /**
     * Loads songs.get(index) into the player and starts it at position.
     */
    private void playSong(int position) {
        if (songs.isEmpty()) {
            dataLoaded = false;
            return;
        }
        if (index < 0 || index >= songs.size()) {
            index = 0;
        }
        MaxSongModel song = songs.get(index);
        current = song;
        try {
            mediaPlayer.reset();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setDataSource(song.getData());
            mediaPlayer.prepare();
        } catch (Exception e) {
            Log.e("MaxMediaPlayerService", "cannot play " + song.getData(), e);
            dataLoaded = false;
            return;
        }
        dataLoaded = true;
        lastReached = false;
        songPosition = position;
        if (position > 0) {
            mediaPlayer.seekTo(position);
        }
        mediaPlayer.start();

        storage.storeAudioIndex(index);

        Intent songChange = new Intent(ACTION_SONG_CHANGE);
        songChange.setPackage(getPackageName());
        songChange.putExtra(CURRENT_SONG, song);
        songChange.putExtra(CURRENT_INDEX, index);
        sendBroadcast(songChange);

        sendPlayPause(true);
        showNotification();
    }

    private void sendPlayPause(boolean isPlaying) {
        Intent songAction = new Intent(SONG_ACTION);
        songAction.setPackage(getPackageName());
        songAction.putExtra(IS_PLAYING, isPlaying);
        sendBroadcast(songAction);
        updateMediaSession(isPlaying);
    }

    /**
     * Shows the playing song's title and artist in the foreground notification.
     */
    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Playback",
                    NotificationManager.IMPORTANCE_LOW));
        }
        MaxSongModel song = dataLoaded ? current : null;
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(song != null ? song.getTitle() : getString(R.string.app_name))
                .setContentText(song != null ? song.getArtist() : null)
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * True once a song of the loaded queue is in the player.
     */
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    /**
     * True when the last song ended with REPEAT_NONE and playback stopped there.
     */
    public boolean isLastReached() {
        return lastReached;
    }

    /**
     * A changed queue from the activity, with the playing song at index in it.
     */
    public void setDatas(ArrayList<MaxSongModel> list, int index) {
        this.songs = new ArrayList<>(list);
        this.index = index;
        storage.storeAudioIndex(index);
    }

    public void setSongPosition(int position) {
        this.songPosition = position;
    }

    public void updateMediaSession(boolean isPlaying) {
        long position = dataLoaded ? mediaPlayer.getCurrentPosition() : 0;
        mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO)
                .setState(isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        position, 1f)
                .build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(playNewAudio);
        mediaSession.release();
        mediaPlayer.release();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
    }
}
