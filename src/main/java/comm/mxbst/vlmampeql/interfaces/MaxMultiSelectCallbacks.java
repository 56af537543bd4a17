/*
 * Callbacks for song multi-selection: show or hide options, and add or remove one MaxSongModel
 * from the selection.
 */
package comm.mxbst.vlmampeql.interfaces;

import comm.mxbst.vlmampeql.model.MaxSongModel;

public interface MaxMultiSelectCallbacks {
    void hideOptions();
    void showOptions();
    /**
     * MaxSongModel equality uses only its data field, so an equals-based selection counts two
     * songs with the same data as one.
     */
    void addToSelect(MaxSongModel songModel);
    void removeFromSelect(MaxSongModel songModel);
}
