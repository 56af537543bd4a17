/*
 * Carries one playlist between the database helper, which builds it from its tables, and the
 * screens, which receive it through a Bundle as a Parcelable. writeToParcel and the Parcel
 * constructor must write and read the six fields in the same order.
 */
package comm.mxbst.vlmampeql.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A playlist with its songs. id is the one the database gives it, -1 before it is stored. path and
 * albumId come from the first song and serve as the playlist's artwork source.
 */
public class MaxPlaylistModel implements Parcelable {

    private int id;
    private String name;
    /**
     * Stored apart from songModels. The database helper's saveSongs sets it to the list size
     * before saving.
     */
    private int no_of_songs;
    private ArrayList<MaxSongModel> songModels;
    private String path;
    private String albumId;

    public MaxPlaylistModel(int id, String name, int no_of_songs, ArrayList<MaxSongModel> songModels, String path, String albumId) {
        this.id = id;
        this.name = name;
        this.no_of_songs = no_of_songs;
        // The list is kept as given, so changes made through getSongModels change this model.
        this.songModels = songModels;
        this.path = path;
        this.albumId = albumId;
    }

    protected MaxPlaylistModel(Parcel in) {
        id = in.readInt();
        name = in.readString();
        no_of_songs = in.readInt();
        // Rebuilt with MaxSongModel's CREATOR, matching the writeTypedList call in writeToParcel.
        songModels = in.createTypedArrayList(MaxSongModel.CREATOR);
        path = in.readString();
        albumId = in.readString();
    }

    public static final Creator<MaxPlaylistModel> CREATOR = new Creator<MaxPlaylistModel>() {
        @Override
        public MaxPlaylistModel createFromParcel(Parcel in) {
            return new MaxPlaylistModel(in);
        }

        @Override
        public MaxPlaylistModel[] newArray(int size) {
            return new MaxPlaylistModel[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNo_of_songs() {
        return no_of_songs;
    }

    public void setNo_of_songs(int no_of_songs) {
        this.no_of_songs = no_of_songs;
    }

    public ArrayList<MaxSongModel> getSongModels() {
        return songModels;
    }

    public void setSongModels(ArrayList<MaxSongModel> songModels) {
        this.songModels = songModels;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor field by field.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(no_of_songs);
        dest.writeTypedList(songModels);
        dest.writeString(path);
        dest.writeString(albumId);
    }
}
