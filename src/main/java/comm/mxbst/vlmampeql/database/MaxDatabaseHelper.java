package comm.mxbst.vlmampeql.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import comm.mxbst.vlmampeql.model.MaxPlaylistModel;
import comm.mxbst.vlmampeql.model.MaxSongModel;

import java.util.ArrayList;

/**
 * Keeps the playlists in SQLite: table playlists (one row each, ids in creation order) and table
 * playlist_songs (the songs of each playlist, ordered by position). The first playlist is
 * "Recently Played", which App creates on first run.
 */
public class MaxDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "playlists.db";
    private static final int DATABASE_VERSION = 1;
    private static final String PLAYLISTS = "playlists";
    private static final String SONGS = "playlist_songs";

    public MaxDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + PLAYLISTS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                + "no_of_songs INTEGER, path TEXT, album_id TEXT)");
        db.execSQL("CREATE TABLE " + SONGS + " (playlist_id INTEGER, position INTEGER, title TEXT, data TEXT, "
                + "name TEXT, duration TEXT, album TEXT, album_id TEXT, year TEXT, artist TEXT, size INTEGER, date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores a new playlist with its songs and gives the model its new id.
     */
    public void createPlaylist(MaxPlaylistModel playlist) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            playlist.setId((int) db.insert(PLAYLISTS, null, playlistValues(playlist)));
            insertSongs(db, playlist);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * All playlists in creation order, each with its songs.
     */
    public ArrayList<MaxPlaylistModel> getPlaylists() {
        return queryPlaylists(null, null, null);
    }

    /**
     * Saves name, songs, count, path and album id of a stored playlist, found by its id.
     */
    public void editPlaylist(MaxPlaylistModel playlist) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {String.valueOf(playlist.getId())};
        db.beginTransaction();
        try {
            db.update(PLAYLISTS, playlistValues(playlist), "id = ?", args);
            db.delete(SONGS, "playlist_id = ?", args);
            insertSongs(db, playlist);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deletePlaylist(MaxPlaylistModel playlist) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {String.valueOf(playlist.getId())};
        db.beginTransaction();
        try {
            db.delete(SONGS, "playlist_id = ?", args);
            db.delete(PLAYLISTS, "id = ?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Takes the song (matched by its data) out of the playlist. Returns true when the playlist is
     * left with no songs, so the caller also closes the playlist's screen.
     */
    public boolean removeFromPlaylist(MaxSongModel song, int playlistId) {
        ArrayList<MaxPlaylistModel> found = queryPlaylists("id = ?", new String[]{String.valueOf(playlistId)}, null);
        if (found.isEmpty())
            return false;
        MaxPlaylistModel playlist = found.get(0);
        playlist.getSongModels().remove(song);
        saveSongs(playlist);
        return playlist.getSongModels().isEmpty();
    }

    /**
     * Puts the song at the head of "Recently Played" (the first playlist), once.
     */
    public void updateRecentlyPlayed(MaxSongModel song) {
        ArrayList<MaxPlaylistModel> found = queryPlaylists(null, null, "1");
        if (found.isEmpty())
            return;
        MaxPlaylistModel recent = found.get(0);
        recent.getSongModels().remove(song);
        recent.getSongModels().add(0, song);
        saveSongs(recent);
    }

    /**
     * Brings count, path and album id in line with the songs (the first song is the artwork
     * source) and saves the playlist.
     */
    private void saveSongs(MaxPlaylistModel playlist) {
        ArrayList<MaxSongModel> songs = playlist.getSongModels();
        playlist.setNo_of_songs(songs.size());
        playlist.setPath(songs.isEmpty() ? null : songs.get(0).getData());
        playlist.setAlbumId(songs.isEmpty() ? null : songs.get(0).getAlbumid());
        editPlaylist(playlist);
    }

    private ArrayList<MaxPlaylistModel> queryPlaylists(String selection, String[] selectionArgs, String limit) {
        ArrayList<MaxPlaylistModel> playlists = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(PLAYLISTS, new String[]{"id", "name", "no_of_songs", "path", "album_id"},
                selection, selectionArgs, null, null, "id ASC", limit);
        while (c.moveToNext()) {
            playlists.add(new MaxPlaylistModel(c.getInt(0), c.getString(1), c.getInt(2),
                    querySongs(db, c.getInt(0)), c.getString(3), c.getString(4)));
        }
        c.close();
        return playlists;
    }

    private ArrayList<MaxSongModel> querySongs(SQLiteDatabase db, int playlistId) {
        ArrayList<MaxSongModel> songs = new ArrayList<>();
        Cursor c = db.query(SONGS, new String[]{"title", "data", "name", "duration", "album", "album_id", "year", "artist", "size", "date"},
                "playlist_id = ?", new String[]{String.valueOf(playlistId)}, null, null, "position ASC");
        while (c.moveToNext()) {
            songs.add(new MaxSongModel(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                    c.getString(5), c.getString(6), c.getString(7), c.getLong(8), c.getLong(9), false));
        }
        c.close();
        return songs;
    }

    private ContentValues playlistValues(MaxPlaylistModel playlist) {
        ContentValues values = new ContentValues();
        values.put("name", playlist.getName());
        values.put("no_of_songs", playlist.getNo_of_songs());
        values.put("path", playlist.getPath());
        values.put("album_id", playlist.getAlbumId());
        return values;
    }

    private void insertSongs(SQLiteDatabase db, MaxPlaylistModel playlist) {
        ArrayList<MaxSongModel> songs = playlist.getSongModels();
        for (int i = 0; i < songs.size(); i++) {
            MaxSongModel song = songs.get(i);
            ContentValues values = new ContentValues();
            values.put("playlist_id", playlist.getId());
            values.put("position", i);
            values.put("title", song.getTitle());
            values.put("data", song.getData());
            values.put("name", song.getName());
            values.put("duration", song.getDuration());
            values.put("album", song.getAlbum());
            values.put("album_id", song.getAlbumid());
            values.put("year", song.getYear());
            values.put("artist", song.getArtist());
            values.put("size", song.getSize());
            values.put("date", song.getDate());
            db.insert(SONGS, null, values);
        }
    }
}
