package comm.mxbst.vlmampeql.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import comm.mxbst.vlmampeql.model.MaxSongModel;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The play queue and the favourites, kept in a preferences file of their own. The queue is held
 * twice: in its plain order and in a shuffled order, with the stored index and the current song
 * telling which song plays. Songs are kept as JSON, and a missing list reads as an empty one.
 */
public class MaxStorageUtil {

    private static final String STORAGE = "comm.mxbst.vlmampeql.STORAGE";
    private static final String AUDIO = "audioArrayList";
    private static final String AUDIO_INDEX = "audioIndex";
    private static final String SHUFFLED = "shuffledArrayList";
    private static final String CURRENT = "currentSong";
    private static final String FAVOURITES = "favouriteArrayList";
    // True when the current song was stored after the index, see getPlayingIndex.
    private static final String CURRENT_AFTER_INDEX = "currentAfterIndex";

    private final SharedPreferences preferences;

    public MaxStorageUtil(Context context) {
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
    }

    public void storeAudio(ArrayList<MaxSongModel> list) {
        storeList(AUDIO, list);
    }

    public ArrayList<MaxSongModel> loadAudio() {
        return loadList(AUDIO);
    }

    public void storeAudioIndex(int index) {
        preferences.edit().putInt(AUDIO_INDEX, index).putBoolean(CURRENT_AFTER_INDEX, false).apply();
    }

    /**
     * -1 when no index is stored.
     */
    public int loadAudioIndex() {
        return preferences.getInt(AUDIO_INDEX, -1);
    }

    public void storeSuffledSongs(ArrayList<MaxSongModel> list) {
        storeList(SHUFFLED, list);
    }

    public ArrayList<MaxSongModel> getSuffledSongs() {
        return loadList(SHUFFLED);
    }

    /**
     * A new random order of the stored queue, stored as the shuffled list.
     */
    public ArrayList<MaxSongModel> createNewShuffle() {
        ArrayList<MaxSongModel> list = loadAudio();
        Collections.shuffle(list);
        storeSuffledSongs(list);
        return list;
    }

    public void storeCurrent(MaxSongModel song) {
        SharedPreferences.Editor editor = preferences.edit();
        if (song == null) {
            editor.remove(CURRENT);
        } else {
            editor.putString(CURRENT, toJson(song).toString());
        }
        editor.putBoolean(CURRENT_AFTER_INDEX, true).apply();
    }

    /**
     * null when no current song is stored.
     */
    public MaxSongModel getCurrent() {
        String json = preferences.getString(CURRENT, null);
        if (json == null) return null;
        try {
            return fromJson(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The position in list of the song to play: the stored index, or the stored current song's
     * position when the current song was stored after the index. The app stores the one it means
     * last: a tapped queue row or a step stores the index, a song moved or played in shuffle mode
     * stores the current song.
     */
    public int getPlayingIndex(ArrayList<MaxSongModel> list) {
        int index = loadAudioIndex();
        if (preferences.getBoolean(CURRENT_AFTER_INDEX, false)) {
            MaxSongModel current = getCurrent();
            if (current != null && list.contains(current)) {
                index = list.indexOf(current);
            }
        }
        return index;
    }

    /**
     * Shuffle mode's half of a queue swipe. The shuffled list has just been stored without the
     * swiped song, and song is the playing one. The plain queue loses the songs that the shuffled
     * list no longer holds, and the stored index follows the playing song in the shuffled list.
     * Returns the plain-queue position the removed song had, or -1 if none was removed.
     */
    public int deleteFromList(MaxSongModel song) {
        ArrayList<MaxSongModel> plain = loadAudio();
        ArrayList<MaxSongModel> shuffled = getSuffledSongs();
        int deletedFrom = -1;
        for (int i = plain.size() - 1; i >= 0; i--) {
            if (!shuffled.contains(plain.get(i))) {
                plain.remove(i);
                deletedFrom = i;
            }
        }
        storeAudio(plain);
        storeAudioIndex(shuffled.indexOf(song));
        return deletedFrom;
    }

    /**
     * Shuffle mode's undo of a queue swipe. The shuffled list has just been stored with the song
     * back in it, and song is the playing one. The songs of the shuffled list that the plain queue
     * lacks go back into it at index (the value deleteFromList returned), and the stored index
     * follows the playing song in the shuffled list.
     */
    public void restoreAudio(MaxSongModel song, int index) {
        ArrayList<MaxSongModel> plain = loadAudio();
        ArrayList<MaxSongModel> shuffled = getSuffledSongs();
        for (MaxSongModel model : shuffled) {
            if (!plain.contains(model)) {
                if (index >= 0 && index <= plain.size()) {
                    plain.add(index, model);
                    index++;
                } else {
                    plain.add(model);
                }
            }
        }
        storeAudio(plain);
        storeAudioIndex(shuffled.indexOf(song));
    }

    /**
     * Forgets the queue in both orders, its index and the current song. Favourites stay.
     */
    public void clearCachedAudioPlaylist() {
        preferences.edit()
                .remove(AUDIO)
                .remove(AUDIO_INDEX)
                .remove(SHUFFLED)
                .remove(CURRENT)
                .remove(CURRENT_AFTER_INDEX)
                .apply();
    }

    public boolean isFav(MaxSongModel song) {
        return getFav().contains(song);
    }

    /**
     * True when every song of the list is a favourite.
     */
    public boolean isFav(ArrayList<MaxSongModel> songs) {
        return getFav().containsAll(songs);
    }

    public void storeFav(MaxSongModel song) {
        ArrayList<MaxSongModel> favourites = getFav();
        if (!favourites.contains(song)) {
            favourites.add(song);
            storeList(FAVOURITES, favourites);
        }
    }

    public void storeFav(ArrayList<MaxSongModel> songs) {
        ArrayList<MaxSongModel> favourites = getFav();
        for (MaxSongModel song : songs) {
            if (!favourites.contains(song)) {
                favourites.add(song);
            }
        }
        storeList(FAVOURITES, favourites);
    }

    public void removeFav(MaxSongModel song) {
        ArrayList<MaxSongModel> favourites = getFav();
        favourites.removeAll(Collections.singletonList(song));
        storeList(FAVOURITES, favourites);
    }

    public void removeFav(ArrayList<MaxSongModel> songs) {
        ArrayList<MaxSongModel> favourites = getFav();
        favourites.removeAll(songs);
        storeList(FAVOURITES, favourites);
    }

    /**
     * The favourites in the order they were added.
     */
    public ArrayList<MaxSongModel> getFav() {
        return loadList(FAVOURITES);
    }

    private void storeList(String key, ArrayList<MaxSongModel> list) {
        JSONArray array = new JSONArray();
        for (MaxSongModel song : list) {
            array.put(toJson(song));
        }
        preferences.edit().putString(key, array.toString()).apply();
    }

    private ArrayList<MaxSongModel> loadList(String key) {
        ArrayList<MaxSongModel> list = new ArrayList<>();
        String json = preferences.getString(key, null);
        if (json == null) return list;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            list.clear();
        }
        return list;
    }

    private static JSONObject toJson(MaxSongModel song) {
        JSONObject object = new JSONObject();
        try {
            object.put("title", song.getTitle());
            object.put("data", song.getData());
            object.put("name", song.getName());
            object.put("duration", song.getDuration());
            object.put("album", song.getAlbum());
            object.put("albumid", song.getAlbumid());
            object.put("year", song.getYear());
            object.put("artist", song.getArtist());
            object.put("size", song.getSize());
            object.put("date", song.getDate());
        } catch (JSONException e) {
            // put throws only for non-finite numbers, which these fields cannot hold
        }
        return object;
    }

    private static MaxSongModel fromJson(JSONObject object) {
        MaxSongModel song = new MaxSongModel(
                string(object, "title"),
                string(object, "data"),
                string(object, "name"),
                string(object, "duration"),
                string(object, "album"),
                string(object, "albumid"),
                string(object, "year"),
                string(object, "artist"),
                object.optLong("size"));
        song.setDate(object.optLong("date"));
        return song;
    }

    // A null field is left out by put, so it reads back as null.
    private static String string(JSONObject object, String name) {
        return object.isNull(name) ? null : object.optString(name);
    }
}
