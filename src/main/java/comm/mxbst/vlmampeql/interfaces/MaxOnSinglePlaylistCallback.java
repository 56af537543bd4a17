/*
 * Callbacks for delete, rename, share and edit actions on a single playlist. Each passes an int
 * position together with the MaxPlaylistModel it concerns.
 */
package comm.mxbst.vlmampeql.interfaces;

import comm.mxbst.vlmampeql.model.MaxPlaylistModel;

public interface MaxOnSinglePlaylistCallback {
    void OnDeletePressed(int pos, MaxPlaylistModel maxPlaylistModel);

    void OnRenamePressed(int pos, MaxPlaylistModel maxPlaylistModel);

    void OnSharePressed(int pos, MaxPlaylistModel maxPlaylistModel);

    void OnEditPressed(int pos, MaxPlaylistModel maxPlaylistModel);
}
