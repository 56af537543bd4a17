/*
 * Static helpers used across the screens: hiding the soft keyboard, formatting play times,
 * converting dp to pixels, querying an artist's albums, and sharing song files. Both share methods
 * turn each song's file path into a FileProvider content uri through getSongUri, then hand the
 * intent to startChooser, which grants read access and opens the system chooser.
 */
package comm.mxbst.vlmampeql.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;

import comm.mxbst.vlmampeql.BuildConfig;
import comm.mxbst.vlmampeql.model.MaxSongModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Static helpers shared by the screens. Song files are shared as content uris of the app's
 * FileProvider (authority BuildConfig.CONTENT_PROVIDER_AUTHORITY).
 */
public class MaxUtil {

    /**
     * Album-art base uri; an album's art is ContentUris.withAppendedId(sArtworkUri, albumId).
     */
    public static Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * m:ss, for example 185000 ms gives "3:05".
     */
    public static String getStringTime(long millis) {
        long seconds = millis / 1000;
        // Minutes are not wrapped into hours, so 3725000 ms gives "62:05"; Locale.US keeps the
        // digits ASCII whatever the device locale.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static float convertDpToPixel(float dp, Context context) {
        // The float cast avoids integer division: at 240 dpi the factor is 240 / 160 = 1.5, so 10
        // dp gives 15 px, where integer division would give 1 and 10 px.
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * The albums of one artist; its row count is the artist's album number.
     */
    public static Cursor makeAlbumForArtistCursor(Context context, String artistId) {
        String[] projection = {MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST};
        // artistId must be a decimal number or Long.parseLong throws NumberFormatException; the
        // query itself may return null.
        return context.getContentResolver().query(
                MediaStore.Audio.Artists.Albums.getContentUri("external", Long.parseLong(artistId)),
                projection, null, null, MediaStore.Audio.Albums.ALBUM + " ASC");
    }

    public static void shareSong(Context context, MaxSongModel song) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, getSongUri(context, song));
        startChooser(context, intent);
    }

    public static void shareMultipleSongs(Context context, ArrayList<MaxSongModel> songs) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (MaxSongModel song : songs) {
            uris.add(getSongUri(context, song));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("audio/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startChooser(context, intent);
    }

    private static Uri getSongUri(Context context, MaxSongModel song) {
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths the
        // provider is configured to serve.
        return FileProvider.getUriForFile(context, BuildConfig.CONTENT_PROVIDER_AUTHORITY, new File(song.getData()));
    }

    private static void startChooser(Context context, Intent intent) {
        // Without the read grant, the receiving app could not open the content uris.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, "Share via");
        // Starting an activity from a non-Activity context, such as a service, requires
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
