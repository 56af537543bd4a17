/*
 * Parcelable and Comparable record for one song: string fields for title, data, name, duration,
 * album id, year, artist and album, plus a long size, a long date and a selection flag. Equality,
 * hashing and ordering all use data alone, so hash sets and sorted collections treat two songs
 * with the same data as one. The three public constructors differ in whether they set isSelected
 * and date. isSelected is never parceled, so a song rebuilt from a Parcel always comes back
 * unselected.
 */
package comm.mxbst.vlmampeql.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MaxSongModel implements Parcelable, Comparable<MaxSongModel> {

    private String title;
    private String data;
    private String name;
    private String duration;
    private String albumid;
    private String year;
    private String artist;
    private String album;
    private long size;
    private boolean isSelected;
    /**
     * Written and read by the parcel code, so a non-zero date survives a Parcel round trip.
     */
    private long date;

    /**
     * Parameter order puts album before albumid, the reverse of the field and parcel order, so
     * callers must pass them in this order. Delegates with isSelected set to false.
     */
    public MaxSongModel(String title, String data, String name, String duration, String album, String albumid, String year, String artist, long size) {
        this(title, data, name, duration, album, albumid, year, artist, size, false);
    }

    public MaxSongModel(String title, String data, String name, String duration, String album, String albumid, String year, String artist, long size, boolean isSelected) {
        this.title = title;
        this.data = data;
        this.name = name;
        this.duration = duration;
        this.albumid = albumid;
        this.year = year;
        this.artist = artist;
        this.album = album;
        this.size = size;
        this.isSelected = isSelected;
    }

    /**
     * Assigns every field directly instead of delegating, so a new field must be added here as
     * well as in the ten-argument constructor.
     */
    public MaxSongModel(String title, String data, String name, String duration, String album, String albumid, String year, String artist, long size, long dateAdded, boolean isSelected) {
        // This is the only public constructor that sets date; the other two leave it at 0.
        this.title = title;
        this.data = data;
        this.name = name;
        this.duration = duration;
        this.albumid = albumid;
        this.year = year;
        this.artist = artist;
        this.album = album;
        this.size = size;
        this.date = dateAdded;
        this.isSelected = isSelected;
    }

    /**
     * Reads eight strings and then size and date, in the order writeToParcel writes them; a change
     * to either side shifts every later field. isSelected is not read, so it stays false.
     */
    protected MaxSongModel(Parcel in) {
        title = in.readString();
        data = in.readString();
        name = in.readString();
        duration = in.readString();
        albumid = in.readString();
        year = in.readString();
        artist = in.readString();
        album = in.readString();
        size = in.readLong();
        date = in.readLong();
    }

    /**
     * Delegates to the Parcel constructor; newArray returns an array whose slots are all null.
     */
    public static final Creator<MaxSongModel> CREATOR = new Creator<MaxSongModel>() {
        @Override
        public MaxSongModel createFromParcel(Parcel in) {
            return new MaxSongModel(in);
        }

        @Override
        public MaxSongModel[] newArray(int size) {
            return new MaxSongModel[size];
        }
    };

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getAlbumid() {
        return albumid;
    }

    public void setAlbumid(String albumid) {
        this.albumid = albumid;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof MaxSongModel) {
            // Only data is compared, and the other song's data must be non-null because equals is
            // called on it. For example, songs titled A and B with the same data string are equal.
            return ((MaxSongModel)obj).getData().equals(data);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // A null data hashes to 0, which keeps hashCode consistent with equals.
        return data == null ? 0 : data.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(data);
        dest.writeString(name);
        dest.writeString(duration);
        dest.writeString(albumid);
        dest.writeString(year);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeLong(size);
        dest.writeLong(date);
    }

    @Override
    public int compareTo(MaxSongModel another) {
        // Orders by data using String.compareTo, which compares char values, so this.data must be
        // non-null. For example, "B" sorts before "a" because uppercase letters have lower values.
        // It returns 0 exactly when equals would be true.
        return this.data.compareTo(another.getData());
    }
}
