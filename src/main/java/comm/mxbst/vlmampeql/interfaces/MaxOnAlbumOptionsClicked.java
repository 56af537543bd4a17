/*
 * Callbacks that pass a whole list of MaxSongModel items, either to add to a queue or to play
 * together.
 */
package comm.mxbst.vlmampeql.interfaces;

import comm.mxbst.vlmampeql.model.MaxSongModel;

import java.util.ArrayList;

public interface MaxOnAlbumOptionsClicked {
    void onAddtoQueue(ArrayList<MaxSongModel> songModels);
    void onPlayAll(ArrayList<MaxSongModel> songModels);
}
