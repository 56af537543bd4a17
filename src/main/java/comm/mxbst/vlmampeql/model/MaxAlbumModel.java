package comm.mxbst.vlmampeql.model;

/**
 * One album of the Albums tab. Two models are equal when their names are equal, so the rows of
 * one album merge into one entry, and its count matches the songs that the album screen (which
 * matches songs by album name) shows.
 */
public class MaxAlbumModel {

    private String name;
    private String albumId;
    private String artist;
    private int numberOfSongs = 1;

    public MaxAlbumModel(String name, String albumId, String artist) {
        this.name = name;
        this.albumId = albumId;
        this.artist = artist;
    }

    public String getName() {
        return name;
    }

    public String getAlbumId() {
        return albumId;
    }

    public int getNumberOfSongs() {
        return numberOfSongs;
    }

    public void increaseNoOfSongs() {
        numberOfSongs++;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MaxAlbumModel) {
            String other = ((MaxAlbumModel) obj).getName();
            return name == null ? other == null : name.equals(other);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
