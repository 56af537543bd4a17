/*
 * Stand-in for Android's MediaStore, which Robolectric leaves empty: a ContentProvider for the
 * authority "media" over an SQLite table of audio rows with the MediaStore.Audio.Media columns the
 * app reads. Every query is real SQL built from the projection, selection, arguments and sort order.
 * An insert adds a row (artist and album ids follow from the names) and tells Robolectric's
 * MediaPlayer shadow the file's duration, so the file can be played. Each cursor handed out is
 * kept, so that a test can tell whether the app closed them all.
 */
package comm.mxbst.vlmampeql.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class MediaStoreProvider extends ContentProvider {
    private static final int MEDIA = 1;
    private static final int ARTIST_ALBUMS = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/audio/media", MEDIA);
        MATCHER.addURI("media", "*/audio/artists/#/albums", ARTIST_ALBUMS);
    }

    private static final List<Cursor> HANDED_OUT = new ArrayList<>();
    private SQLiteDatabase db;

    /** Creates the provider and registers it for the authority "media". */
    public static MediaStoreProvider install() {
        HANDED_OUT.clear();
        return Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, _data TEXT,"
                + " _display_name TEXT, duration INTEGER, album TEXT, album_id INTEGER, year INTEGER,"
                + " artist TEXT, artist_id INTEGER, _size INTEGER, date_added INTEGER, date_modified INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (MATCHER.match(uri)) {
            case MEDIA:
                builder.setTables("audio");
                break;
            case ARTIST_ALBUMS:
                builder.setTables("(SELECT album_id AS _id, album_id, album, artist, artist_id, COUNT(*) AS numsongs"
                        + " FROM audio GROUP BY album_id, artist_id)");
                String artistId = uri.getPathSegments().get(3);
                selection = selection == null ? "artist_id = ?" : "artist_id = ? AND (" + selection + ")";
                String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
                args[0] = artistId;
                if (selectionArgs != null) {
                    System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
                }
                selectionArgs = args;
                break;
            default:
                return null;
        }
        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        HANDED_OUT.add(cursor);
        return cursor;
    }

    /** How many of the cursors handed out since install() the app has not closed. */
    public static int openCursors() {
        int open = 0;
        for (Cursor cursor : HANDED_OUT) {
            if (!cursor.isClosed()) open++;
        }
        return open;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != MEDIA) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        String path = row.getAsString(Media.DATA);
        row.put(Media.ARTIST_ID, idFor("artist_id", "artist = ?", row.getAsString(Media.ARTIST)));
        row.put(Media.ALBUM_ID, idFor("album_id", "album = ?", row.getAsString(Media.ALBUM)));
        if (!row.containsKey(Media.DISPLAY_NAME)) {
            row.put(Media.DISPLAY_NAME, new File(path).getName());
        }
        long now = System.currentTimeMillis() / 1000;
        if (!row.containsKey(Media.DATE_ADDED)) {
            row.put(Media.DATE_ADDED, now);
        }
        if (!row.containsKey(Media.DATE_MODIFIED)) {
            row.put(Media.DATE_MODIFIED, row.getAsLong(Media.DATE_ADDED));
        }
        long id = db.insert("audio", null, row);
        int duration = row.getAsInteger(Media.DURATION);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /** The id already given to this name, or the next free one. */
    private long idFor(String column, String where, String name) {
        try (Cursor c = db.rawQuery("SELECT " + column + " FROM audio WHERE " + where + " LIMIT 1", new String[]{name})) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        try (Cursor c = db.rawQuery("SELECT IFNULL(MAX(" + column + "), 0) + 1 FROM audio", null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** Adds one song, as the media scanner would after finding the file. */
    public static Uri addSong(String path, String title, String artist, String album, int durationMs, long size) {
        ContentValues values = new ContentValues();
        values.put(Media.DATA, path);
        values.put(Media.TITLE, title);
        values.put(Media.ARTIST, artist);
        values.put(Media.ALBUM, album);
        values.put(Media.DURATION, durationMs);
        values.put(Media.SIZE, size);
        values.put(Media.YEAR, 0);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Adds every WAV (or other audio file Java can read) under dir, laid out as Artist/Album/Title.wav. */
    public static int addFolder(File dir) throws Exception {
        int count = 0;
        File[] artists = dir.listFiles(File::isDirectory);
        if (artists == null) {
            return 0;
        }
        Arrays.sort(artists);
        for (File artist : artists) {
            File[] albums = artist.listFiles(File::isDirectory);
            Arrays.sort(albums);
            for (File album : albums) {
                File[] songs = album.listFiles(File::isFile);
                Arrays.sort(songs);
                for (File song : songs) {
                    AudioFileFormat format = AudioSystem.getAudioFileFormat(song);
                    int duration = (int) (1000L * format.getFrameLength() / (long) format.getFormat().getFrameRate());
                    String name = song.getName();
                    String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
                    addSong(song.getAbsolutePath(), title, artist.getName(), album.getName(), duration, song.length());
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
