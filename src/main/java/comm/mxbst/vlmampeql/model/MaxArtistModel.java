/*
 * Parcelable holder for one artist's name, album id, artist id and two int counts, so instances
 * can travel in Android Parcels. Identity rests on artist_id alone, because equals and hashCode
 * both use only that field. For example, two instances with different names but artist_id "7" are
 * equal and hash the same.
 */
package comm.mxbst.vlmampeql.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MaxArtistModel implements Parcelable {
    private String artistName;
    private String album_id;
    private int number;
    private String artist_id;
    private int albumNumber;

    /**
     * Leaves albumNumber at 0. It gets another value only through setAlbumNumber or the Parcel
     * constructor.
     */
    public MaxArtistModel(String artistName, String albumId, int number, String artist_id) {
        this.artistName = artistName;
        this.album_id = albumId;
        this.number = number;
        this.artist_id = artist_id;
    }

    /**
     * Reads in the same order writeToParcel writes: artistName, album_id, artist_id, number,
     * albumNumber.
     * Change both together, or every later field shifts.
     */
    protected MaxArtistModel(Parcel in) {
        artistName = in.readString();
        album_id = in.readString();
        artist_id = in.readString();
        number = in.readInt();
        albumNumber = in.readInt();
    }

    /**
     * Android finds this static CREATOR field to rebuild instances. createFromParcel delegates to
     * the Parcel constructor, and newArray returns an array of the requested size whose slots are
     * all null.
     */
    public static final Creator<MaxArtistModel> CREATOR = new Creator<MaxArtistModel>() {
        @Override
        public MaxArtistModel createFromParcel(Parcel in) {
            return new MaxArtistModel(in);
        }

        @Override
        public MaxArtistModel[] newArray(int size) {
            return new MaxArtistModel[size];
        }
    };

    public String getAlbum_id() {
        return album_id;
    }

    public void setAlbum_id(String album_id) {
        this.album_id = album_id;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getArtist_id() {
        return artist_id;
    }

    public void setArtist_id(String artist_id) {
        this.artist_id = artist_id;
    }

    public int getAlbumNumber() {
        return albumNumber;
    }

    public void setAlbumNumber(int albumNumber) {
        this.albumNumber = albumNumber;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MaxArtistModel) {
            // Only artist_id is compared. The other object's artist_id must be non-null, because
            // equals is called on it; a null artist_id on this side simply gives false.
            return ((MaxArtistModel) obj).getArtist_id().equals(artist_id);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // A null artist_id hashes to 0, which stays consistent with equals.
        return artist_id == null ? 0 : artist_id.hashCode();
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(artistName);
        dest.writeString(album_id);
        dest.writeString(artist_id);
        dest.writeInt(number);
        dest.writeInt(albumNumber);
    }
}
