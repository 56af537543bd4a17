/*
 * Broad callback contract through which UI code reports song, album, artist, folder and playlist
 * actions, playback controls, navigation and sharing. Methods that take a MaxSongModel act on one
 * song, the ones that take an ArrayList act on many, and the ones with no arguments only signal an
 * event. The interface holds no state and sets no order of calls, so any sequencing is left to
 * whoever implements and calls it.
 */
package comm.mxbst.vlmampeql.interfaces;

import comm.mxbst.vlmampeql.model.MaxAlbumModel;
import comm.mxbst.vlmampeql.model.MaxArtistModel;
import comm.mxbst.vlmampeql.model.MaxFolderModel;
import comm.mxbst.vlmampeql.model.MaxPlaylistModel;
import comm.mxbst.vlmampeql.model.MaxSongModel;

import java.util.ArrayList;

public interface MaxOnSingleSongClicked {
    void OnSingleSongClicked(MaxSongModel songModel);

    /**
     * No loadType constants are declared here, so callers and implementer must agree on the
     * values; showPlayer is a separate flag sent with the same call.
     */
    void onLoaded(int loadType, boolean showPlayer);

    void onAddtoQueue(MaxSongModel songModel);

    void onArtistClicked(MaxArtistModel artistModel);

    void OnSingleAlbumClick(MaxAlbumModel albumModel);

    void goNext();

    void goPrev();

    void openSongs();

    void launchThemeSelector();

    void launchFolderFragment();

    void performPlayPause();

    void onFolderClicked(MaxFolderModel folderModel);

    void launchFolderSearch();

    void onFavClicked();

    void onMoreClicked(MaxSongModel songModel);

    void onCreatePlaylistClicked();

    void openDrawer();

    void onPlaylistClicked(MaxPlaylistModel maxPlaylistModel);

    void onRecentlyAddedClicked();

    void onRecentlyPlayedClicked();

    void shareMultipleSongs(ArrayList<MaxSongModel> selectedSongs);

    void shareSingleSong(MaxSongModel songModel);

    void onAddtoPlaylist(MaxSongModel songModel);

    void onPlaylistCreated();

    void onPrivacyClicked();

    void onPlaylistEdit(MaxPlaylistModel maxPlaylistModel);

    /**
     * Both playlistId and position are plain ints, and their meaning depends on the caller.
     */
    void removeFromPlaylist(MaxSongModel songModel, int playlistId, int position);

    void onMultiSongsClear();

    void onPlayNextClicked(MaxSongModel songModel);

    /**
     * Like loadType, position here is an int set by the caller.
     */
    void onFavouriteToggle(int position, MaxSongModel songModel);
    /**
     * Unlike onFavouriteToggle, this call carries only the song and no position.
     */
    void onFavRemoved(MaxSongModel maxSongModel);
}
