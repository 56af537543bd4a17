/*
 * Callback for removing one favourite song, passed with its int position.
 */
package comm.mxbst.vlmampeql.interfaces;

import comm.mxbst.vlmampeql.model.MaxSongModel;

public interface MaxFavCallbacks {
    void onFavRemove(MaxSongModel songModel, int position);
}
